package es.evsabex.ism.gui;

import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.gui.model.GUIText;
import es.evsabex.ism.gui.model.PropertyTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Class CertificatesDialog<br>
 * Dialog for choosing the signer Certificate.
 * 
 */
public class CertificatesDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/** Lista de certificados mostrados a traves del CombodBox. */
	private final ComboBoxModel m_aCertList;
	/**
	 * Tabla de propiedades del certificado seleccionado en el combo box.
	 */
	private final PropertyTableModel m_aPropTable;
	/** Indica cual ha sido la acci&oacute;n del usuario. */
	private boolean m_zAction;
	/** &Iacute;ndice del certificado seleccionado en el combo box. */
	private int m_iSelectedCertIndex;
	private JButton btnCancel;
	private JButton btnOk;
	private JComboBox cbxCertificates;
	private JLabel lblText;
	private JPanel m_pnlButtons;
	private JPanel pnlCenter;
	private JPanel pnlCertificates;
	private JPanel pnlEast;
	private JPanel pnlNorth;
	private JPanel pnlWest;
	private JScrollPane scrCertData;
	private JTable tblCertProperties;

	/**
	 * Constructor.
	 * 
	 * @param aCertList
	 *            Lista de certificagos a mostrar.
	 * @param aParent
	 *            Componente Parent.
	 */
	public CertificatesDialog(ComboBoxModel aCertList, JFrame aParent) {
		super(aParent, true);
		GuiCommons.initGui("Certificate selection");

		this.m_iSelectedCertIndex = -1;
		this.m_zAction = false;
		this.m_aCertList = aCertList;
		this.m_aPropTable = new PropertyTableModel();

		initComponents();

		this.tblCertProperties.setModel(this.m_aPropTable);
		this.getRootPane().setDefaultButton(this.btnOk);
	}

	/**
	 * Muestra el dialogo para la elecci&oacute;n del &iacute;ndice.
	 * 
	 * @param aCertList
	 *            Lista de certificados a mostrar en el CombBox.
	 * @param zShowCancel
	 *            Indica si debe presentarse el bot&oacute;n cancelar del
	 *            dialogo.
	 * @return Si se ha cancelado la operaci&oacute;n, devuelve
	 *         <code>-1</code>; en otro caso, el el &iacute;ndice del
	 *         certificado elegido.
	 */
	public static int display(ComboBoxModel aCertList, boolean zShowCancel) {
		JFrame aParent = new JFrame();
		aParent.setBounds(-1000, -1000, 0, 0);
		aParent.setTitle(GUIText.SELECT_CERTIFICATE);
		aParent.setVisible(true);

		CertificatesDialog aDialog = new CertificatesDialog(aCertList, aParent);
		aDialog.cbxCertificates.setSelectedIndex(0);

		aDialog.pack();
		aDialog.btnCancel.setVisible(zShowCancel);
		aDialog.tblCertProperties.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		GuiCommons.center(aDialog);
		aDialog.setVisible(true);

		aParent.setVisible(false);
		aParent.dispose();
		System.gc();

		return aDialog.getCertificate();
	}

	/**
	 * Crea y coloca los componentes del dialogo.
	 */
	private void initComponents() {

		pnlNorth = new JPanel();
		lblText = new JLabel();
		pnlEast = new JPanel();
		pnlCenter = new JPanel();
		pnlCertificates = new JPanel();
		cbxCertificates = new JComboBox(m_aCertList);
		scrCertData = new JScrollPane();
		tblCertProperties = new JTable();
		pnlWest = new JPanel();
		m_pnlButtons = new JPanel();
		btnOk = new JButton();
		btnCancel = new JButton();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Certificate(s)");
		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		pnlNorth.setLayout(new FlowLayout(FlowLayout.LEFT,
				10, 5));

		lblText.setText(GUIText.SELECT_CERTIFICATE);
		pnlNorth.add(lblText);

		getContentPane().add(pnlNorth, BorderLayout.NORTH);
		getContentPane().add(pnlEast, BorderLayout.WEST);
		pnlCenter.setLayout(new BorderLayout());

		pnlCertificates.setLayout(new BorderLayout(10, 10));

		cbxCertificates.setMaximumSize(new Dimension(200, 25));
		cbxCertificates.setMinimumSize(new Dimension(200, 25));
		cbxCertificates.setPreferredSize(new Dimension(200, 25));
		cbxCertificates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				comboActionPerformed(evt);
			}
		});

		pnlCertificates.add(cbxCertificates, BorderLayout.PAGE_START);

		scrCertData.setAutoscrolls(true);

		tblCertProperties.setBorder(BorderFactory
				.createEtchedBorder());
		tblCertProperties.setModel(m_aPropTable);
		tblCertProperties
				.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tblCertProperties.setAutoscrolls(false);
		tblCertProperties.setMaximumSize(new Dimension(60000,
				60000));
		tblCertProperties.setMinimumSize(new Dimension(200, 200));
		tblCertProperties.setName("CertificatePropertiesTable");
		tblCertProperties
				.setPreferredSize(new Dimension(400, 400));
		tblCertProperties.setShowVerticalLines(false);
		scrCertData.setViewportView(tblCertProperties);

		pnlCertificates.add(scrCertData, BorderLayout.CENTER);

		pnlCenter.add(pnlCertificates, BorderLayout.NORTH);

		getContentPane().add(pnlCenter, BorderLayout.CENTER);
		getContentPane().add(pnlWest, BorderLayout.EAST);

		btnOk.setText(GUIText.OK);
		btnOk.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				okMousePressed(evt);
			}
		});

		m_pnlButtons.add(btnOk);

		btnCancel.setText(GUIText.CANCEL);
		btnCancel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				cancelMousePressed(evt);
			}
		});

		m_pnlButtons.add(btnCancel);

		getContentPane().add(m_pnlButtons, BorderLayout.SOUTH);

	}

	/** Al cambiar el valor del combobox, cambiamos la tabla. */
	private void comboActionPerformed(ActionEvent evt)
	{

		CertificateWrapper aCertH;

		aCertH = (CertificateWrapper) this.cbxCertificates
				.getSelectedItem();
		this.m_aPropTable.setProperties(aCertH.parseAsSortedMap());
		this.tblCertProperties.repaint();

	}

	/** Notifica acci&oacute;n de pulsaci&oacute;n de <code>Cancel</code>. */
	private void cancelMousePressed(MouseEvent evt)
	{

		if (evt.getButton() == MouseEvent.BUTTON1) {
			this.m_iSelectedCertIndex = -1;
			this.m_zAction = true;
			this.setVisible(false);
			this.dispose();

		}
	}

	/** Notifica acci&oacute;n de pulsaci&oacute;n de <code>OK</code>. */
	private void okMousePressed(MouseEvent evt)
	{

		if (evt.getButton() == MouseEvent.BUTTON1) {
			this.m_iSelectedCertIndex = this.cbxCertificates
					.getSelectedIndex();

			if (this.m_iSelectedCertIndex != -1) {
				this.m_zAction = true;
				this.setVisible(false);
				this.dispose();
			}
		}
	}

	/** Cierra el dialogo como si se hubiera cancelado. */
	private void closeDialog(WindowEvent evt)
	{
		this.m_iSelectedCertIndex = -1;
		this.m_zAction = true;
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Para conocer si el usuario ha realizado alguna acci&oacute;n v&aacute;lida
	 * sobre el dialogo.
	 * 
	 * @return Si el usuario realiz&oacute; alguna acci&oacute;n v&aacute;lida sobre el dialogo.
	 */
	public boolean getAction() {
		return this.m_zAction;
	}

	/**
	 * Devuelve el indice del certificado seleccionado. Si se ha cancelado o
	 * cerrado la aplicaci&oacute;n, devolver&aacute;-1.
	 * 
	 * @return Indice del certificado seleccionado.
	 */
	public int getCertificate() {
		return this.m_iSelectedCertIndex;
	}

}

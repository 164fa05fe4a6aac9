package es.evsabex.ism.winmenu;

import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.awt.event.MouseEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JFrame;

/**
 * This class implements the dialog that allows the user to choose a signature field in a PDF file
 */
public class SignatureFieldsDialog extends javax.swing.JDialog {
	/**
	 * Checking serial
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * List of fields to be shown in the combo box
	 */
	private final ComboBoxModel m_aFieldList;

	/**
	 * Signal if the user has closed the dialog through any of its actions (true) or not yet (false)
	 */
	private boolean m_zAction;

	/**
	 * Index of the signature field selected by the user
	 */
	private int m_iSelectedFieldIndex;

	/**
	 * Button for dialog cancel events
	 */
	private javax.swing.JButton m_abtnCancel;
	/**
	 * Button for dialog acceptance events
	 */
	private javax.swing.JButton m_abtnOk;
	/**
	 * Available fields combo box
	 */
	private javax.swing.JComboBox m_cbxFields;
	/**
	 * Dialog text label.
	 */
	private javax.swing.JLabel m_lblText;
	/**
	 * Button panel.
	 */
	private javax.swing.JPanel m_pnlButtons;
	/**
	 * Center panel. Used only as a container.
	 */
	private javax.swing.JPanel m_pnlCenter;
	/**
	 * Signature fields combo box panel.
	 */
	private javax.swing.JPanel m_pnlFields;
	/**
	 * East panel. Used only as a container.
	 */
	private javax.swing.JPanel m_pnlEast;
	/**
	 * North panel. Used only as a container.
	 */
	private javax.swing.JPanel m_pnlNorth;
	/**
	 * West panel. Used only as a container.
	 */
	private javax.swing.JPanel m_pnlWest;
	/*
	 * Scroll panel. Currently empty.
	 */
	private javax.swing.JScrollPane m_scrFieldData;

	/**
	 * Signature fields selection dialog constructor
	 * 
	 * @param aFieldList List of available signature fields in the PDF file
	 * @param aParent Window parent of the dialog to be shown
	 */
	public SignatureFieldsDialog(ComboBoxModel aFieldList, JFrame aParent) {
		super(aParent, true);
		GuiCommons.initGui("Signature field selection");
		m_iSelectedFieldIndex = -1;
		m_zAction = false;
		m_aFieldList = aFieldList;

		initComponents();
	}

	/**
	 * Dialog initialization. This is the method to be called in order to start the signature field
	 * selection process.
	 * 
	 * @param aFieldList List of available signature fields in the PDF file
	 * @param zShowCancel If the cancel button is to be shown
	 * @return The index of the selected field from the list if success; -1 otherwise
	 */
	public static int display(ComboBoxModel aFieldList, boolean zShowCancel) {
		JFrame aParent = new JFrame();
		aParent.setBounds(-1000, -1000, 0, 0);
		aParent.setTitle(Messages.getString("CLICK.SELECT_FIELD"));
		aParent.setVisible(true);

		SignatureFieldsDialog aDialog = new SignatureFieldsDialog(aFieldList, aParent);
		aDialog.m_cbxFields.setSelectedIndex(0);
		aDialog.pack();
		aDialog.m_abtnCancel.setVisible(zShowCancel);
		GuiCommons.center(aDialog);

		aDialog.setVisible(true);
		aParent.setVisible(false);
		aParent.dispose();
		System.gc();

		return aDialog.getSelectedFieldIndex();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		m_pnlNorth = new javax.swing.JPanel();
		m_lblText = new javax.swing.JLabel();
		m_pnlEast = new javax.swing.JPanel();
		m_pnlCenter = new javax.swing.JPanel();
		m_pnlFields = new javax.swing.JPanel();
		m_cbxFields = new javax.swing.JComboBox(m_aFieldList);
		m_scrFieldData = new javax.swing.JScrollPane();
		m_pnlWest = new javax.swing.JPanel();
		m_pnlButtons = new javax.swing.JPanel();
		m_abtnOk = new javax.swing.JButton();
		m_abtnCancel = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Messages.getString("CLICK.SELECT_FIELD_TITLE"));
		addWindowListener(new java.awt.event.WindowAdapter() {

			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		m_pnlNorth.setLayout(new java.awt.FlowLayout(
				java.awt.FlowLayout.LEFT, 10, 5));
		m_lblText.setText(Messages.getString("CLICK.SELECT_FIELD"));
		m_pnlNorth.add(m_lblText);

		getContentPane().add(m_pnlNorth, java.awt.BorderLayout.NORTH);

		getContentPane().add(m_pnlEast, java.awt.BorderLayout.WEST);

		m_pnlCenter.setLayout(new java.awt.BorderLayout());

		m_pnlFields.setLayout(new java.awt.BorderLayout(10, 10));

		m_cbxFields.setMaximumSize(new java.awt.Dimension(200, 25));
		m_cbxFields.setMinimumSize(new java.awt.Dimension(200, 25));
		m_cbxFields.setPreferredSize(new java.awt.Dimension(200, 25));
		m_cbxFields.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				comboActionPerformed(evt);
			}
		});

		m_pnlFields.add(m_cbxFields, java.awt.BorderLayout.PAGE_START);

		m_scrFieldData.setAutoscrolls(true);
		m_pnlFields.add(m_scrFieldData, java.awt.BorderLayout.CENTER);

		m_pnlCenter.add(m_pnlFields, java.awt.BorderLayout.NORTH);

		getContentPane().add(m_pnlCenter, java.awt.BorderLayout.CENTER);

		getContentPane().add(m_pnlWest, java.awt.BorderLayout.EAST);

		m_abtnOk.setText(Messages.getString("CLICK.OK"));
		m_abtnOk.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				okMousePressed(evt);
			}
		});

		m_pnlButtons.add(m_abtnOk);

		m_abtnCancel.setText(Messages.getString("CLICK.CANCEL"));
		m_abtnCancel.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				cancelMousePressed(evt);
			}
		});

		m_pnlButtons.add(m_abtnCancel);

		getContentPane().add(m_pnlButtons, java.awt.BorderLayout.SOUTH);

	}

	/**
	 * Do nothing method called always when the combo box selected item changes
	 * 
	 * @param evt Fired event
	 */
	private void comboActionPerformed(java.awt.event.ActionEvent evt) {
	}

	/**
	 * Cancel button activation method.
	 * 
	 * @param evt Fired event
	 */
	private void cancelMousePressed(java.awt.event.MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON1) {
			m_iSelectedFieldIndex = -1;
			m_zAction = true;
			setVisible(false);
			dispose();
		}
	}

	/**
	 * "OK" button activation method.
	 * 
	 * @param evt Fired event
	 */
	private void okMousePressed(java.awt.event.MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON1) {
			// Get index of the selected item --- the class will serve it to the user
			m_iSelectedFieldIndex = m_cbxFields.getSelectedIndex();

			// If one item is selected, indicate action and return
			if (m_iSelectedFieldIndex != -1) {
				m_zAction = true;
				setVisible(false);
				dispose();
			}
		}
	}

	/**
	 * Window close button pressing method
	 * 
	 * @param evt Fired event
	 */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		m_iSelectedFieldIndex = -1;
		m_zAction = true;
		setVisible(false);
		dispose();
	}

	/**
	 * This method informs that the user pressed an action button.
	 * 
	 * @return true if any of the available buttons was pressed or the window was closed; false in other case.
	 */
	public boolean getAction() {
		return m_zAction;
	}

	/**
	 * Method to access to the index of the selected signature field for the output data
	 * 
	 * @return The index of the signature field selected by the user
	 */
	public int getSelectedFieldIndex() {
		return m_iSelectedFieldIndex;
	}

}

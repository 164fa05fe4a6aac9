/*
 * Builds a dialog from an IVerificationData: a bold header naming the verified item, a two-column
 * grid of labelled values, a verdict line and two buttons. All components are laid out and packed
 * in the constructor, but the dialog is not shown there; the caller makes it visible. The
 * certificates button wraps the signer certificate and hands it to the certificates dialog.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.gui.model.ComboModelList;
import es.evsabex.ism.gui.model.GUIText;
import es.evsabex.ism.gui.model.IVerificationData;
import es.evsabex.ism.i18n.GetText;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The result of the verification of a signature or a time stamp: who signed,
 * when, the certificate's validity and the verdict.
 */
public class VerificationUI extends JDialog {

	private static final long serialVersionUID = 1L;

	private final IVerificationData m_aData;

	public VerificationUI(Frame aParent, boolean zModal, IVerificationData aData) {
		super(aParent, zModal);
		m_aData = aData;
		initComponents();
	}

	private void addRow(JPanel aPanel, String aLabel, Object aValue) {
		// Each call adds two cells, the bold label and its value, which fill one row of the
		// two-column grid; a null value shows as empty.
		aPanel.add(new JLabel("<html><b>" + aLabel + "</b></html>"));
		aPanel.add(new JLabel(aValue == null ? "" : aValue.toString()));
	}

	private void initComponents() {
		setTitle(GUIText.SIGNATURE_VERIFICATION_RESULTS);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JLabel lblHeader = new JLabel("<html><b>" + GUIText.RESULT_OF_SIGNATURE_VERIFICATION + " "
				+ m_aData.getVerifiedItemName() + "</b></html>");
		lblHeader.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(lblHeader, BorderLayout.NORTH);

		// Zero rows lets the grid grow with each pair that is added.
		JPanel pnlData = new JPanel(new GridLayout(0, 2, 8, 4));
		pnlData.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
		addRow(pnlData, GUIText.SIGNED_BY, m_aData.getSubjectCN());
		addRow(pnlData, GUIText.EMAIL_ADDRESS, m_aData.getSubjectEmail());
		addRow(pnlData, GUIText.CERTIFICATE_ISSUER, m_aData.getIssuerCN());
		addRow(pnlData, GUIText.SIGNED_ON, m_aData.getSigningTime());
		// The validity is shown under an empty label, looked up by the key PKI. followed by the
		// validity's text; GetText returns that key itself when no text is found.
		addRow(pnlData, "", GetText.getString("PKI." + m_aData.getCertificateValidity()));
		// The verdict uses only signature validity and integrity; the certificate's validity
		// appears only in the row above.
		boolean zCorrect = m_aData.isSignatureValid() && m_aData.hasIntegrity();
		JLabel lblVerdict = new JLabel("<html>" + (zCorrect ? GUIText.VERIFICATION_OK : GUIText.VERIFICATION_KO) + "</html>");
		JPanel pnlCenter = new JPanel(new BorderLayout());
		pnlCenter.add(pnlData, BorderLayout.NORTH);
		pnlCenter.add(lblVerdict, BorderLayout.CENTER);
		pnlCenter.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		getContentPane().add(pnlCenter, BorderLayout.CENTER);

		JButton btnCertificates = new JButton(GUIText.VIEW_CERTIFICATES);
		btnCertificates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aEvent) {
				showCertificate();
			}
		});
		JButton btnOk = new JButton(GUIText.OK);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aEvent) {
				dispose();
			}
		});
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		pnlButtons.add(btnCertificates);
		pnlButtons.add(btnOk);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		// Pressing Enter triggers OK, which disposes the dialog.
		getRootPane().setDefaultButton(btnOk);
		pack();
	}

	private void showCertificate() {
		ComboModelList aList = new ComboModelList();
		try {
			aList.add(new CertificateWrapper(m_aData.getSignerCertificate()));
		} catch (ISMSystemException e) {
			GuiCommons.showInfoMessage(this, e.getMessage(), getTitle());
			return;
		}
		CertificatesDialog.display(aList, false);
	}

}

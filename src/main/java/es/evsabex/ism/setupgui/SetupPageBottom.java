package es.evsabex.ism.setupgui;

import es.evsabex.ism.gui.model.GUIText;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Bottom bar of a setup page: an information text and the OK, Apply and
 * Cancel buttons, whose events carry the commands OK, APPLY and CANCEL.
 */
public class SetupPageBottom extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final String OK = "ok", APPLY = "apply", CANCEL = "cancel";

	private final JLabel lblInfo = new JLabel();

	private final JButton btnOk = new JButton(GUIText.OK);

	private final JButton btnApply = new JButton("Apply");

	private final JButton btnCancel = new JButton(GUIText.CANCEL);

	public SetupPageBottom() {
		setLayout(new BorderLayout());
		lblInfo.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		add(lblInfo, BorderLayout.CENTER);
		btnOk.setActionCommand(OK);
		btnApply.setActionCommand(APPLY);
		btnCancel.setActionCommand(CANCEL);
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.add(btnOk);
		pnlButtons.add(btnApply);
		pnlButtons.add(btnCancel);
		add(pnlButtons, BorderLayout.SOUTH);
	}

	public void setInfoText(String text) {
		lblInfo.setText("<html>" + text + "</html>");
	}

	/**
	 * Listens to the three buttons.
	 */
	public void addActionListener(ActionListener l) {
		btnOk.addActionListener(l);
		btnApply.addActionListener(l);
		btnCancel.addActionListener(l);
	}

}

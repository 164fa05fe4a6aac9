package es.evsabex.ism.gui;

import javax.swing.JOptionPane;

/**
 * A message for the user, who confirms it or, where allowed, cancels.
 */
public class MessageBox {

	/**
	 * @return true if the user confirms
	 */
	public static boolean display(String aCategory, String aMessage, boolean zMayCancel) {
		if (zMayCancel) {
			return JOptionPane.showConfirmDialog(null, aMessage, aCategory, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
		}
		JOptionPane.showMessageDialog(null, aMessage, aCategory, JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

}

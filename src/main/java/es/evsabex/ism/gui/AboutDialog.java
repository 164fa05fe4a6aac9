/*
 * Shows an About box whose title, info text and version come from the AboutData given to the
 * constructor; the info text and the version go into an InfoPanel. The constructor stores the data
 * before building the components, because initComponents reads it. main shows the dialog with
 * sample HTML info text, run on the Swing event thread.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.AboutData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class AboutDialog extends JDialog{

	private static final long serialVersionUID = 1L;

	private final AboutData aboutData;

	private InfoPanel infoPanel;
	
	public AboutDialog(Frame parent, boolean modal, AboutData data) {
		super(parent, modal);
		this.aboutData = data;
		// A null data argument fails here with a NullPointerException, once initComponents calls
		// getAppName on it.
		initComponents();
	}

	private void initComponents() {

		infoPanel = new InfoPanel();

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// The localized label and the app name are joined with no separator added.
		setTitle(Messages.getString("GUI.ABOUT") + aboutData.getAppName());
		setAlwaysOnTop(true);
		setBackground(Color.white);
		setForeground(new Color(2, 60, 89));
		setMinimumSize(new Dimension(400, 326));
		// The dialog is made modal whatever the constructor's modal argument was.
		setModal(true);
		setResizable(false);

		infoPanel.setInfoText(aboutData.getInfo());
		// For example, version "10.0b1" is shown as "v10.0b1".
		infoPanel.setVersion("v" + aboutData.getVersion());
		getContentPane().add(infoPanel, BorderLayout.CENTER);

		// pack sizes the dialog to its content, but not below the 400x326 minimum set above.
		pack();

	}

	public static void main(String[] args) {

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				String clicksignInfo = 
					"<b>&copy; examplevendor 2006-2010</b><br><br>"
					+ "<a href='http://www.vendor.example'>Llic&egrave;ncia</a><br>"
					+ "<a href='http://support.vendor.example/index.php/es/soporte.html'>Suport</a><br>"
					+ "<a href='http://www.vendor.example/es/productos'>Altres productes</a><br>";

				final AboutData aboutData = new AboutData("clicksignpro", "10.0b1", clicksignInfo);
				final AboutDialog dialog = new AboutDialog(new JFrame(), true, aboutData);
				GuiCommons.center(dialog);
				GuiCommons.showTerminalDialog(dialog);
			}
		});
	}

}

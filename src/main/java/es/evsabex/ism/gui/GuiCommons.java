package es.evsabex.ism.gui;

import es.evsabex.ism.gui.model.GUIText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * What the Swing programs share: the look and feel, the hidden frame that
 * parents their dialogs, and the common dialogs.
 */
public class GuiCommons {

	private static JFrame s_aRootFrame = null;

	private static boolean s_zInitialised = false;

	/**
	 * Prepares Swing for the programs: the native look and feel.
	 */
	public static void initGui() {
		if (!s_zInitialised) {
			setNativeLookAndFeel();
			s_zInitialised = true;
		}
	}

	/**
	 * Prepares Swing, naming the programs' hidden frame.
	 */
	public static void initGui(String aTitle) {
		initGui();
		getIsmRootFrame().setTitle(aTitle);
	}

	/**
	 * Releases the hidden frame.
	 */
	public static void endGui() {
		if (s_aRootFrame != null) {
			s_aRootFrame.dispose();
			s_aRootFrame = null;
		}
	}

	/**
	 * The hidden frame that parents the programs' dialogs.
	 */
	public static JFrame getIsmRootFrame() {
		if (s_aRootFrame == null) {
			s_aRootFrame = new JFrame();
			s_aRootFrame.setBounds(-1000, -1000, 0, 0);
		}
		return s_aRootFrame;
	}

	public static void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// the default look and feel stays
		}
	}

	public static void center(Window aWindow) {
		aWindow.setLocationRelativeTo(null);
	}

	/**
	 * The frame that holds the component, or null.
	 */
	public static Frame findParentFrame(Component aComponent) {
		return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, aComponent);
	}

	/**
	 * An information message, in HTML.
	 */
	public static void showInfoMessage(Component aParent, String aHtml, String aTitle) {
		JOptionPane.showMessageDialog(aParent, aHtml, aTitle, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * A dialog with an HTML text whose links open in the browser. It answers
	 * even while a modal dialog blocks its parent, e.g. the hidden frame.
	 */
	public static void showInfoDialog(Frame aParent, String aHtml, final String aTitle, boolean zModal) {
		final JDialog aDialog = new JDialog(aParent, aTitle, zModal);
		aDialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		JEditorPane aText = new JEditorPane("text/html", aHtml.startsWith("<html>") ? aHtml : "<html>" + aHtml);
		aText.setEditable(false);
		aText.setOpaque(false);
		aText.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent aEvent) {
				if (aEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						DesktopIntegration.openBrowser(aEvent.getURL().toString());
					} catch (Exception e) {
						JOptionPane.showMessageDialog(aDialog, e.getMessage(), aTitle, JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		JButton aOk = new JButton(GUIText.OK);
		aOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aEvent) {
				aDialog.dispose();
			}
		});
		JPanel aButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		aButtons.add(aOk);
		aDialog.getContentPane().add(aText, BorderLayout.CENTER);
		aDialog.getContentPane().add(aButtons, BorderLayout.SOUTH);
		aDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		aDialog.pack();
		center(aDialog);
		aDialog.setVisible(true);
	}

	/**
	 * Shows the dialog; the program ends when it is closed.
	 */
	public static void showTerminalDialog(JDialog aDialog) {
		aDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}

			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		aDialog.setVisible(true);
	}

}

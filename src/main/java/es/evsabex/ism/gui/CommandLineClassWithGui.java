/*
 * Adds a Swing front end to the command-line base class. Construction reloads translations; in GUI
 * mode it also initializes GuiCommons, registers the Swing callbacks and shows a small startup
 * banner. error records whether the failure was a RestrictionError, and showMessage uses that flag
 * to choose an info dialog over an option pane; without a dialog, messages go to the base class.
 * In silent mode errors are rethrown as RuntimeException instead of being reported. The banner is
 * held in static fields shared by all instances, and exit removes it before ending the GUI and the
 * JVM.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * CommandLineClassWithGui.java Superclase para elementos de l&iacute;nea de comandos
 * con interfaz gr&aacute;fica. Define algunos m&eacute;todos comunes.
 *
 */
public class CommandLineClassWithGui extends CommandLineClass {

	/**
	 * Set in the static block before any constructor runs, since the first constructor needs the
	 * application name for its super call.
	 */
	protected static Manufacturer manufacturer;
	protected boolean silent = false;
	/**
	 * Set by every error call and read by showMessage. It keeps its value until the next error.
	 */
	private boolean useInfoDialog = false;

	private static JFrame startupWindow;
	private static JLabel startupWindowText;

	static {
		manufacturer = ManufacturerFactory.getInstance();
	}

	/**
	 * Here silent stays false, so errors are reported rather than rethrown, even when isGui is
	 * false.
	 */
	protected CommandLineClassWithGui(boolean isGui) {
		super(manufacturer.getApplicationName());
		initialize(manufacturer.getApplicationName(), isGui);
	}

	/**
	 *
	 * @param name - internationalized name of this application
	 * @param isSilent - indicates that this application should be silent
	 */

	protected CommandLineClassWithGui(String name, boolean isSilent) {
		super(name);
		setSilentMode(isSilent);
		initialize(name, !isSilent); // silent == no GUI
	}

	private void initialize(String aName, boolean isGui) {
		// GetText is reloaded first, before this method displays anything.
		GetText.reload();

		showDialog = isGui;

		if(isGui) {
			// GuiCommons is initialized before the banner window is created. The callbacks are
			// registered so that later PIN, confirmation and certificate requests open dialogs.
			GuiCommons.initGui(getApplicationName());
			GuiCallbackDefaultImpl.setAsDefault();
			showStartupWindow(aName, Messages.getString("GUI.STARTING") + " " + aName + "...");
		}
	}

	/**
	 * Returns true on success. A failure goes through error, which throws a RuntimeException in
	 * silent mode, so false is returned only when not silent.
	 */
	protected boolean writeDataToFile(String aFilename, byte[] abSignedData) {
		FileOutputStream aOutput = null;

		try {
			aOutput = new FileOutputStream(aFilename);
			aOutput.write(abSignedData);
			aOutput.close();
		} catch (FileNotFoundException fnfe) {
			error(Messages.getString("GUI.CANNOT_OPEN_OUT") + aFilename, fnfe);
			return false;
		} catch (IOException ioe) {
			// An IOException can only come from write or close, after the stream was opened, so
			// aOutput is set here. Closing again releases the file after a failed write.
			try {
				aOutput.close();
			} catch (IOException e) {
				// the write error is the one told
			}
			error(Messages.getString("GUI.CANNOT_WRITE_OUT") + aFilename, ioe);
			return false;
		}

		return true;
	}

	protected void exit() {
		hideStartupWindow();
		GuiCommons.endGui();
		// The exit status is always 0, whatever errors happened earlier.
		System.exit(0);
	}

	/**
	 * Each call creates a new banner and keeps only the latest in the static fields. The banner
	 * sits at the top-left corner, 400 by 26 pixels, above other windows.
	 */
	public static void showStartupWindow(String title, String text) {
		startupWindow = new JFrame(title);
		startupWindow.setAlwaysOnTop(true);
		startupWindow.getContentPane().setBackground(
				new Color(0xffeea0));

		startupWindowText = new JLabel(" " + text);
		startupWindowText.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		startupWindow.add(startupWindowText);

		startupWindow.setLocation(0, 0);
		startupWindow.setSize(400, 26);
		// setUndecorated must run before setVisible, because a frame that is already displayable
		// rejects this change.
		startupWindow.setUndecorated(true);
		startupWindow.setVisible(true);
		startupWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	public void setStartupWindowText(String text) {
		// showStartupWindow must have run first, or startupWindowText is null. For an application
		// named Demo and the text loading, the label becomes <html>  <b>Demo:</b> loading.
		startupWindowText.setText(String.format("<html>  <b>%1$s:</b> %2$s", manufacturer.getApplicationName(), text));
	}

	public void setSilentMode(boolean silent) {
		this.silent = silent;
	}

	public static void hideStartupWindow() {
		if (startupWindow != null) {
			startupWindow.setVisible(false);
			startupWindow.dispose();
			// Clearing the reference makes further calls do nothing until a new banner is shown.
			startupWindow = null;
		}
	}

	@Override
	protected void error(String s, Throwable e) {
		useInfoDialog = e instanceof RestrictionError;
		if(silent) {
			// The message s is dropped; only the cause travels inside the RuntimeException.
			throw new RuntimeException(e);
		} else {
			super.error(s, e);
		}
	}

	protected void notifyException(Throwable e) throws Error {
		// Uses the exception's toString as the message, so the text shows its class name as well
		// as its message.
		error(e.toString(), e);
	}

	@Override
	protected void showMessage(String text, boolean isError) {
		if (showDialog) {
			// The info dialog gets the text unchanged, without the html prefix added below.
			if(useInfoDialog) {
				GuiCommons.showInfoDialog(null, text, appName, true);
			} else {
				int dialogType = isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;

				// The prefix makes JOptionPane render markup in the text, so a<br>b shows as two
				// lines.
				if (!text.startsWith("<html>"))
					text = "<html>" + text;

				JOptionPane.showMessageDialog(null, text, appName, dialogType);
			}
		} else {
			super.showMessage(text, isError);
		}
	}

}

/*
 * Shared helpers for the menu tools: extension constants used to derive output names, mail subject
 * headers, expansion of a -l list file into file names, an HTML dialog listing generated files,
 * and two ways of showing a centered dialog with close handling.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;

public class MenuUtils {
	public static final String EXT_P7_DETACHED = ".p7d";
	public static final String EXT_P7_ATTACHED = ".p7a";
	/**
	 * Appended by EncryptFiles to build envelope names and cut off by DecryptFiles to recover the
	 * original name.
	 */
	public static final String EXT_P7_CIPHERED = ".p7x";
	public static final String EXT_PDF = ".pdf";
	public static final String EXT_PDF_SIGNED = ".signed.pdf";
	public static final String EXT_XML = ".xml";
	public static final String EXT_XML_SIGNED = ".signed.xml";
	public static final String EXT_TIMESTAMP = ".stamp";

	/**
	 * Both subject headers are read from the message bundle once, when the class is loaded.
	 */
	public static final String MAIL_SUBJECT_HEADER = Messages.getString("CLICK.SIGNED_DOCS");
	public static final String MAIL_SUBJECT_HEADER_ENCRYPT = Messages.getString("CLICK.CIPHERED_DOCS");

	/**
	 * Property key handed to CertificateSet by EncryptFiles; package-private, so visible only
	 * inside this package.
	 */
	static final String PROP_USER_CERT_LOCATION = "menu.encrypt.UserCertificates";
	
	/**
	 * Re-assembles the arguments into a list of filenames.
	 * 
	 * @param args the command line arguments
	 * @return the list of filenames to process
	 * @throws IOException in case of a parameter file cannot be read
	 */
	public static ArrayList<String> expandFileList(String[] args) throws IOException {
		ArrayList<String> aArgList = new ArrayList<String>(Arrays.asList(args));
		
		// Only the first -l is expanded: the token after it names the list file, and its lines
		// take the place of both tokens, e.g. a -l list.txt b with list.txt holding x and y
		// becomes a x y b.
		int iPos = aArgList.indexOf("-l");
		if (iPos != -1) {
			aArgList.remove(iPos);
			
			String filelist = aArgList.remove(iPos);
			FileReader aFile = new FileReader(filelist);
			BufferedReader aReader = new BufferedReader(aFile);
			
			// Reading goes on while the reader reports ready; each line, empty ones included,
			// becomes a file name in order.
			while (aReader.ready()) {
				String aFileName = aReader.readLine();
				aArgList.add(iPos++, aFileName);
			}
			aReader.close();
			
			return aArgList;
			
		} else {
			return aArgList;
		}
		
	}

	/**
	 * Display a list of the files which have been stamped or generated.
	 * @param stamps The list of stamped/signed/encrypted files.
	 */
	public static void displayResultList( List<String> stamps, String what ) {
		Manufacturer m = ManufacturerFactory.getInstance();
		
		// Builds a single HTML string: the header with what inserted, then one arrowed, bold line
		// per file.
		String nameList = "<html>" + Messages.getString("CLICK.THE_FOLLOWING") + what + Messages.getString("CLICK.GENERATED");
		for (String file: stamps) {
			nameList += "<br>&rarr; <b>" + file + "</b>";
		}
		GuiCommons.showInfoMessage(null, nameList, m.getApplicationName());
	}

	/**
	 * Closing this dialog ends the GUI and then stops the JVM with status 0.
	 */
	static void showFinalDialog(JDialog dialog) {
		GuiCommons.center(dialog);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				GuiCommons.endGui();
				System.exit(0);
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * Closing this dialog ends the GUI but leaves the JVM running, unlike showFinalDialog.
	 */
	static void showDialog(JDialog dialog) {
		GuiCommons.center(dialog);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				GuiCommons.endGui();
			}
		});
		dialog.setVisible(true);
		dialog.setModal(true);
	}
}

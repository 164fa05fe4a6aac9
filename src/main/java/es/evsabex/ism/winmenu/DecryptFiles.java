/*
 * Decrypts PKCS7 enveloped files named on the command line: main builds the tool, run expands the
 * arguments into file names and hands them to decryptFiles, and exit ends it. decryptFiles opens
 * one authenticated signature session, then for each name ending in the ciphered extension cuts
 * that extension off to get the output name, asks checkOverwrite whether it may write there,
 * decrypts for the envelope's first recipient and writes the plain bytes. checkOverwrite answers
 * directly when no file exists, otherwise delegates to an injected OverwriteCallback or asks the
 * user in a dialog. All written files are listed in one dialog at the end.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.crypt.local.CipheredDataPKCS7;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.sig.Sig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;

/**
 * Decrypts files using the PKCS7 logical cipher.
 */
public class DecryptFiles extends CommandLineClassWithGui implements OverwriteCallback {
	/**
	 * Starts as this object, so checkOverwrite shows its own dialog; setOverwriteCallback can
	 * replace it, and checkOverwrite then hands existing-file decisions to the replacement.
	 */
	OverwriteCallback overwriteCallback = this;
	/**
	 * Main method.
	 * @param args The command line arguments
	 */
	public static void main(String[] args) {
		DecryptFiles app = new DecryptFiles();
		app.run(args);
		app.exit();
	}
	
	public DecryptFiles() {
		super(true);
	}
	
	public void setOverwriteCallback( OverwriteCallback cbk ) {
		overwriteCallback = cbk;
	}
	
	public void run(String[] args) {
		// Running with no arguments at all is a usage error.
		if (args == null || args.length <= 0) {
			parameterError();
		} else {
			ArrayList<String> argList = null;
			try {
				// Replaces any -l list file by the names it contains, so argList holds plain file
				// names; an unreadable list file is reported as a usage error.
				argList = MenuUtils.expandFileList(args);
			} catch (IOException e) {
				parameterError();
			}
			// An empty expanded list, for example -l pointing to an empty file, is also a usage
			// error.
			if (argList.size() > 0) {
				try {
					decryptFiles(argList);
				} catch (ISMException e) {
					String errorText = ("ISM exception: " + e.getMessage());
					if (e instanceof ISMSystemException) {
						// A PKCS11 module failure gets an HTML message asking the user to check
						// the device and card; other system exceptions keep the generic text.
						if (e.getErrorKey().equals("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE")) {					
							errorText = "Could not access signature device. <br>Make sure a device is available and a card or token is inserted";
						}
					}
					error(errorText, e);
					
				} catch (Throwable e) {
					// Any other failure, unchecked ones included, is reported with its own
					// message.
					error(e.getMessage(), e);
				}
			} else {
				parameterError();
			}
		}
	}
	
	private void parameterError() {
		String errorText = "ERROR usage: DecryptFiles [-l list] [file_1 ... file_n]" +
				CommandLineClass.NEWLINE +
				"\t-l list\tparameter is a text file where each line is a file name";
		abort(errorText, null);
	}

	/**
	 * Returns only the names of files actually written; skipped files and failed writes are left
	 * out.
	 */
	private ArrayList<String> decryptFiles( List<String> aFileList ) throws ISMException {
		ArrayList<String> resultFiles = new ArrayList<String>();
	
		Sig aSigClient = Sig.getInstance();
		
		// The session is opened once, before the loop, and outside the try below, so an
		// ISMException from it propagates to run, where the PKCS11 message mapping applies.
		setStartupWindowText("accessing cryptographic device...");
		// log on to Security Manager
		aSigClient.beginAuthenticatedSession();
		setStartupWindowText("decrypting file(s)...");
		
		try {
			for(String aFileName : aFileList) {
				// Names without the ciphered extension are skipped without any message.
				if (!aFileName.endsWith(MenuUtils.EXT_P7_CIPHERED)) {					
					continue;
				}
				try {
					// decrypt input file
					String aDecryptedDocName = aFileName.substring( 0, aFileName.length() - MenuUtils.EXT_P7_CIPHERED.length() );
	
					// The output name is the input minus the extension, e.g. report.pdf.p7x gives
					// report.pdf; only OVERWRITE lets the file be processed, any other answer
					// moves on to the next file.
					OverwriteOptions choice = checkOverwrite(aDecryptedDocName);
					switch (choice) {
					case OVERWRITE:
						break;
					default:
						// next file
						continue;
					}
	
					//open the p7 file
					InputStream aDoc = new FileInputStream(aFileName);
					CipheredDataPKCS7 ciphData = new CipheredDataPKCS7(aDoc);
					
					// An envelope with no recipients makes get(0) throw IndexOutOfBoundsException,
					// which is not caught in this method and reaches run's Throwable handler.
					List<IssuerAndSerialNumber> aRecipientList = ciphData.getIssuerAndSerialNumbers();
					
					//use the first recipient
					IssuerAndSerialNumber recipient = aRecipientList.get(0);
	
					// decrypt
					byte[] abDecData = ciphData.decrypt(recipient);
	
					// writeDataToFile reports success as a boolean; a failed write is only logged
					// and does not stop the loop.
					if (writeDataToFile(aDecryptedDocName, abDecData)) {
						resultFiles.add(aDecryptedDocName);
						log("File " + aFileName + " has been decrypted as " + aDecryptedDocName);
					} else {
						log("File " + aFileName + " could not be decrypted as " + aDecryptedDocName);
					}
				} catch (FileNotFoundException e) {
					// The startup window is hidden before the error for the missing input file is
					// reported.
					hideStartupWindow();
					error("Cannot open input file " + aFileName, e);
				}
			}
		} catch (ISMException e) {
			// An ISMException from parsing or decrypting ends the whole loop and is reported here
			// instead of being rethrown, so files already written still reach the result dialog
			// below.
			String errorText = ("ISM exception: " + e.getMessage());
			error(errorText, e);
			
		} finally {
			// Runs on every path out of the try block, unchecked exceptions included, so the
			// startup window is taken down.
			hideStartupWindow();
		}
		
		// The result dialog appears only when at least one file was written.
		if (resultFiles.size() > 0) {
			MenuUtils.displayResultList(resultFiles, "decrypted files");
		}
		return resultFiles;
	}
	
	public OverwriteOptions checkOverwrite( String docName ) {
		File file = new File(docName);
		if (!file.exists()) {
			return OverwriteOptions.OVERWRITE;
		} else {
			// Compared by identity: only a different callback object is consulted, which also
			// keeps this method from calling itself.
			if( overwriteCallback != this )
				return overwriteCallback.checkOverwrite( docName );
			
			int iOption = JOptionPane.showOptionDialog(null,
					"<html>A file named <b>" + docName + "</b> already exists",
					manufacturer.getApplicationName(),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					OverwriteOptions.OPTION_NAMES_SIMPLE,
					OverwriteOptions.OVERWRITE);
			// parseInt maps the chosen button index back to an option; closing the dialog gives
			// JOptionPane.CLOSED_OPTION, and how that maps is decided by parseInt.
			return OverwriteOptions.parseInt(iOption);
		}
	}
}

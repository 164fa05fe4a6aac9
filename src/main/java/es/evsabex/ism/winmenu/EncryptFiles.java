/*
 * Encrypts the named files as PKCS7 envelopes for one certificate the user picks. run expands the
 * arguments, reads the -manufacturer flag, calls encryptFiles and, when the flag is set and files
 * were produced, passes them to DesktopIntegration.sendFiles with a subject built from the file
 * list. encryptFiles loads user certificates from the location named by
 * MenuUtils.PROP_USER_CERT_LOCATION into certificateSet, asks for one certificate, then appends
 * the ciphered extension to each name, checks overwriting and writes the encrypted bytes.
 * checkOverwrite reads certificateSet to describe whom an existing target was encrypted for, so
 * the set must be loaded before it runs.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateSet;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.crypt.Crypt;
import es.evsabex.ism.crypt.local.CipheredDataPKCS7;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.gui.DesktopIntegration;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;

/**
 * Encrypts files.
 */
public class EncryptFiles extends CommandLineClassWithGui implements OverwriteCallback{
	OverwriteCallback overwriteCallback = this;
	/**
	 * Filled by encryptFiles before the file loop and read by checkOverwrite to name the
	 * recipients of an existing envelope.
	 */
	private CertificateSet certificateSet;
	/**
	 * Main method.
	 * @param args The command line arguments
	 */
	public static void main(String[] args) {
		EncryptFiles app = new EncryptFiles();
		app.run(args);
		app.exit();
	}
	
	public EncryptFiles() {
		super(true);
	}
	public void setOverwriteCallback( OverwriteCallback cbk ) {
		overwriteCallback = cbk;
	}
	
	public void run(String[] args) {
		if (args == null || args.length <= 0) {
			parameterError();
		} else {
			ArrayList<String> argList = null;
			try {
				argList = MenuUtils.expandFileList(args);
			} catch (IOException e) {
				parameterError();
			}
			// The returned flag decides whether the encrypted files are mailed after encryption.
			boolean zMail = processOption(argList, "-manufacturer");
			if (argList.size() > 0) {
				try {
					ArrayList<String> resultFiles = encryptFiles(argList);
					// resultFiles.toString() gives the bracketed form, e.g. [a.txt.p7x,
					// b.txt.p7x], which is appended to the subject header.
					if (zMail && (resultFiles != null) && (resultFiles.size() > 0)) {
						String aSubject = MenuUtils.MAIL_SUBJECT_HEADER_ENCRYPT + resultFiles.toString();
						DesktopIntegration.sendFiles(aSubject, manufacturer.getMailBody(), resultFiles);
					}
				} catch (ISMException e) {
					String errorText = e.getMessage();
					if (e instanceof ISMSystemException) {
						// A PKCS11 module failure gets an HTML hint to check the device and card;
						// other errors keep their own message.
						if (e.getErrorKey().equals("SYSTEM.SIGDEVICE_ERROR_PKCS11MODULE")) {					
							errorText = "Could not access signature device. <br>Make sure a device is available and a card or token is inserted";
						}
					}					
					error(errorText, e);
					
				} catch (IOException e) {
					// This IOException can only come from sending the mail, since encryptFiles
					// declares only ISMException.
					error("Unable to send files: " + e.getMessage(), e);
				} catch (Throwable e) {
					error(e.getMessage(), e);
				}
			} else {
				parameterError();
			}
		}
	}
	
	private void parameterError() {
		String errorText = "ERROR usage: EncryptFiles [-manufacturer] [-l list] [file_1 ... file_n]" +
		CommandLineClass.NEWLINE +
		"\t-manufacturer\tgenerate e-mail with encrypted files as attachment" +
		CommandLineClass.NEWLINE +
		"\t-l list\tparameter is a text file where each line is a file name";
		abort(errorText, null);
	}
	
	/**
	 * Returns the names of envelopes written; if no certificate is chosen the list stays empty and
	 * no result dialog is shown.
	 */
	private ArrayList<String> encryptFiles(List<String> aFileList) throws ISMException {
		ArrayList<String> resultFiles = new ArrayList<String>();
		
		setStartupWindowText("encrypting file(s)...");
		try {
			// initialise encryption client
			Crypt aClient = Crypt.getInstance();
			
			// Kept in the field rather than a local so that checkOverwrite can look recipients up
			// in it.
			certificateSet = new CertificateSet(MenuUtils.PROP_USER_CERT_LOCATION);
			List<X509Certificate> aCertsList = certificateSet.getCertificates();
			
			// A missing or empty certificate list aborts with the property key and the resolved
			// location in the message.
			if (aCertsList == null || aCertsList.size() == 0) {
				String errorMessage =
						"No user certificates found. Incorrect settings (" + MenuUtils.PROP_USER_CERT_LOCATION + "=" + 
								certificateSet.getLocation() + ")";
				abort(errorMessage, null);
			}
			
			// selectCertificate returns an index into aCertsList; -1 skips the whole file loop.
			int iSelected = new GuiCallbackDefaultImpl().selectCertificate(aCertsList);
			if (iSelected != -1) {
				
				// Every file is encrypted for this single certificate, passed as a one-element
				// array.
				X509Certificate[] aCerts = new X509Certificate[1];
				aCerts[0] = aCertsList.get(iSelected);
				
				for(String aFileName : aFileList) {
					try {
						//encrypt the input file
						String aEncryptedDocName = aFileName + MenuUtils.EXT_P7_CIPHERED;
						
						// The target is the input plus the extension, e.g. notes.txt gives
						// notes.txt.p7x; any answer other than OVERWRITE skips to the next file.
						OverwriteOptions choice = checkOverwrite(aEncryptedDocName);
						switch (choice) {
						case OVERWRITE:
							break;
						default:
							// next file
							continue;
						}
						
						InputStream aDoc = new FileInputStream(aFileName);
						// The whole envelope is returned as a byte array and written in a single
						// call.
						byte[] abEncryptedDoc = aClient.encrypt(aDoc, aCerts);
						
						if (writeDataToFile(aEncryptedDocName, abEncryptedDoc)) {
							resultFiles.add(aEncryptedDocName);
							log("Encrypted file " + aEncryptedDocName + " has been generated");
						}
						else {
							log("Encrypted file " + aEncryptedDocName + " could not be generated");
						}
					} catch (FileNotFoundException fnfe) {
						hideStartupWindow();
						error("Cannot open input file " + aFileName, fnfe);
					}
				}
			}
		} catch (ISMException e) {
			// An ISMException while loading certificates or encrypting stops the loop and is
			// reported here; files already written still appear in the result dialog.
			String errorText = "ISM exception: " + e.getMessage();
			error(errorText, e);
			
		} finally {
			hideStartupWindow();
		}
		
		if (resultFiles.size() > 0) {
			MenuUtils.displayResultList(resultFiles, "encrypted files");
		}
		
		return resultFiles;
	}
	/**
	 * For an existing target, parses it as an envelope and, for each recipient, looks up the
	 * issuer and serial number in certificateSet and adds that certificate's CN to the message;
	 * any exception while reading or looking up replaces the whole text with a not-valid note.
	 */
	public OverwriteOptions checkOverwrite( String docName ) {
		File cipheredFile = new File(docName);
		// Starts with one line break; each recipient adds its own line and a closing break is
		// added afterwards, so two recipients give a break, two recipient lines, then a break.
		String encryptedFor = "<br>";
		if (!cipheredFile.exists()) {
			return OverwriteOptions.OVERWRITE;
		} else {
			//try to find out whom the existing file was encrypted for
			try {
				CipheredDataPKCS7 ciphData = new CipheredDataPKCS7(new FileInputStream(cipheredFile));
				for( IssuerAndSerialNumber item : ciphData.getIssuerAndSerialNumbers() ) {
					// getPositiveValue reads the serial number as an unsigned value for the
					// lookup.
					BigInteger serialNumber = item.getCertificateSerialNumber().getPositiveValue();
					X509Certificate foundCert = certificateSet.findCertificate(item.getName(), serialNumber);
					
					CertificateWrapper cert = new CertificateWrapper(foundCert);
					encryptedFor += ("<br><i>...encrypted for</i> <b>" + cert.getSubjectData("CN") + "</b>");
				}
			} catch (Exception e) {
				encryptedFor = "<br>(not a valid encrypted file)";
			}
			
			encryptedFor += "<br>";
			// The recipient text is built before this check, so it is computed even when a
			// replacement callback answers; only the dialog below uses it.
			if( overwriteCallback != this )
				return overwriteCallback.checkOverwrite( docName );
			int iOption = JOptionPane.showOptionDialog(null,
					"<html>An encrypted file named <b>" + docName + "</b> already exists" + encryptedFor,
					manufacturer.getApplicationName(),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					OverwriteOptions.OPTION_NAMES_SIMPLE,
					OverwriteOptions.OVERWRITE);
			
			// parseInt turns the chosen button index back into an option.
			return OverwriteOptions.parseInt(iOption);
		}
	}

}

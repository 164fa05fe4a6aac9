package es.evsabex.ism.winmenu;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.gui.VerificationUI;
import es.evsabex.ism.gui.model.IVerificationData;
import es.evsabex.ism.gui.model.SigVerificationData;
import es.evsabex.ism.gui.model.TimeStampVerificationData;
import es.evsabex.ism.sig.Sig;
import es.evsabex.ism.sig.formats.CertifiedSignaturePDF;
import es.evsabex.ism.sig.formats.CertifiedSignaturePKCS7;
import es.evsabex.ism.sig.formats.CertifiedSignatureXML;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This program allows to verify the authenticity and integrity of documents that contains signatures or
 * time stamps. It supports PKCS#7 Signatures (.p7a), PKCS#7 detached signatures (.p7d), PDF files
 * (.pdf and .pdf.p7a) for those formats that allow "attached signatures" and OOXML files (.xml) for
 * the ones that allow XML signatures. Time stamps are supported throught the signature of the stamp.
 * Two input files are needed in order to verify tiem stamps.
 */
public class Verify extends CommandLineClassWithGui {

	/**
	 * Aplication main method
	 * 
	 * @param args Command line arguments; document list or time stamps
	 */
	public static void main(String[] args) {
		Verify verifySignatures = new Verify();
		verifySignatures.run(args);
		verifySignatures.exit();
	}

	/**
	 * Creates a new GUI enabled instance of this class
	 */
	public Verify() {
		super(true);
	}

	/**
	 * Starts the main program flow
	 */
	public void run(String[] args) {
		if (args != null && args.length > 0) {
			ArrayList<String> aArgList = null;
			try {
				aArgList = MenuUtils.expandFileList(args);
			} catch (IOException e) {
				parameterError();
			}
			hideStartupWindow();
			verify(aArgList);
		} else {
			parameterError();
		}
	}

	/**
	 * Verifies every file of the list, either as a time stamp or as a signature
	 */
	private void verify(List<String> aArgList) {
		InputStream aFile;
		for (String aFileName : aArgList) {
			try {
				aFile = new FileInputStream(aFileName);

				// If it is a time stamp, it is processed as such. If not, processed as a signature
				if (!verifyAsTimeStamp(aFileName, aFile)) {
					aFileName = verifyAsSignature(aFileName, aFile);
				}

			} catch (ISMException e) {
				error(e.getMessage(), e);
			} catch (FileNotFoundException fnfe) {
				error(Messages.getString("CLICK.CANT_OPEN_INPUT") + aFileName, fnfe);
			} catch (Throwable e) {
				notifyException(e);
			}
		}
	}

	/**
	 * Signature verification method
	 * 
	 * @param aFileName Name of the input file
	 * @param aFile InputStream to the input file
	 * @return Name of the file that has been verified. The name can be different in case the signed
	 * document needed a detached signature to be retrieved (will end with ".p7d")
	 * @throws ISMParametersException
	 * @throws ISMSystemException
	 * @throws ISMException
	 * @throws FileNotFoundException
	 */
	private String verifyAsSignature(String aFileName, InputStream aFile)
					throws ISMParametersException, ISMSystemException, ISMException, FileNotFoundException {
		InputStream aFileData;
		VerificationReport aVerificationReport = null;
		CertifiedSignature aCertSig;

		// If we receive a ".pdf" we have to instantiate a PDF parser
		if (aFileName.toLowerCase().endsWith(MenuUtils.EXT_PDF)) {
			aCertSig = getPDFSignature();
		} else if (aFileName.toLowerCase().endsWith(MenuUtils.EXT_XML)) { // Otherwise, if it is a .xml we
																// have to consider it is
																// an OOXML
			aCertSig = getXMLSignature();
		} else {
			// by default, a PKCS#7 signature is selected
			aCertSig = getPKCS7Signature();
		}

		if (aFileName.toLowerCase().endsWith(MenuUtils.EXT_P7_ATTACHED) || aFileName.toLowerCase().endsWith(MenuUtils.EXT_PDF)
						|| aFileName.toLowerCase().endsWith(MenuUtils.EXT_XML)) {
			// Parse the signature form the resource (an "attached" format file)
			aCertSig.parse(aFile);
			// Verify the signature. No input stream is needed because the file "is" inside the
			// signature itself
			aVerificationReport = aCertSig.verify();
		} else if (aFileName.toLowerCase().endsWith(MenuUtils.EXT_P7_DETACHED)) { // If not, try the detached version
			// Open the original file
			String aOrigFileName = aFileName.substring(0, aFileName.length()
							- MenuUtils.EXT_P7_DETACHED.length());
			aFileData = new FileInputStream(aOrigFileName);
			// Parse the signature form the resource (a "detached" format file)
			aCertSig.parse(aFile);
			// Verify the signature. The input stream is the original file
			aVerificationReport = aCertSig.verify(aFileData);
		} else { // Otherwise, assume the input is the original document of a ".p7d" detached signature
			String aOrigFileName = aFileName;

			// Append the extension ".p7d" to the original filename
			aFileName = aOrigFileName + MenuUtils.EXT_P7_DETACHED;
			aFileData = aFile;
			aFile = new FileInputStream(aFileName);
			// Parse the signature form the resource (a ".p7d" file)
			aCertSig.parse(aFile);
			// Verify the signature. The input stream is the original file
			aVerificationReport = aCertSig.verify(aFileData);
		}

		// If a report was obtained, check or show it
		if (aVerificationReport != null) {
			if (silent) {
				if (!aVerificationReport.allSignaturesCorrect()) {
					throw new java.lang.Error("Verification failed: " + aVerificationReport.toString());
				}
			} else {
				SigVerificationData aVerifData = new SigVerificationData(aCertSig, aVerificationReport);

				showReport(aVerifData);
			}
		}

		return aFileName;
	}

	/**
	 * Method for PDF verification
	 * 
	 * @return The PDF parser
	 */
	@NeedLicense(feature = "sig.verify.pdf")
	private CertifiedSignaturePDF getPDFSignature() {
		CertifiedSignaturePDF certifiedSignaturePDF = new CertifiedSignaturePDF();
		certifiedSignaturePDF.setSignatureFieldSelectionCallback(new FieldCallbackImpl());
		return (certifiedSignaturePDF);
	}

	/**
	 * Method for a XML (OOXML) verification
	 * 
	 * @return The OOXML parser
	 */
	@NeedLicense(feature = "sig.verify.xml")
	private CertifiedSignatureXML getXMLSignature() {
		return (new CertifiedSignatureXML());
	}

	/**
	 * Method for a PKCS#7 signature verification
	 * 
	 * @return The PKCS#7 parser
	 * @throws ISMSystemException 
	 * @throws ISMParametersException 
	 */
	@NeedLicense(feature = "sig.verify.pkcs7")
	private CertifiedSignaturePKCS7 getPKCS7Signature() throws ISMParametersException, ISMSystemException {
		return (new CertifiedSignaturePKCS7());
	}

	/**
	 * Time stamp verification method
	 * 
	 * @param aFileName Name of the file to be verified
	 * @param aFile InputStream of the file to be verified
	 * @return true if the file was a time stamp, false in other case
	 * @throws FileNotFoundException
	 * @throws ISMSystemException
	 * @throws ISMException
	 */
	private boolean verifyAsTimeStamp(String aFileName, InputStream aFile)
					throws FileNotFoundException, ISMSystemException, ISMException {
		InputStream aOrigFile; // Para el resumen del fichero presuntamente original
		boolean zRetVal = false;

		if (aFileName.endsWith(MenuUtils.EXT_TIMESTAMP)) {
			// Abrir el fichero que se supone resumido
			String aOrigFileName = aFileName.substring(0, aFileName.length()
							- MenuUtils.EXT_TIMESTAMP.length());
			aOrigFile = new FileInputStream(aOrigFileName);

			Sig sig = Sig.getInstance();
			// Parsear el sello y cargarlo en memoria
			TimeStampInfo aTSInfo = sig.parseTimeStamp(aFile);
			String msg = String.format(Messages.getString("CLICK.CHECK_STAMP"), aFileName, aOrigFileName);
			log(msg);
			Date aDate = aTSInfo.getDate();
			X509Certificate tsaCert = aTSInfo.getTSACertificate();
			String aSubjectName = tsaCert.getSubjectX500Principal().getName();
			boolean authenticity = aTSInfo.isValid();
			boolean integrity = aTSInfo.verifyIntegrity(aOrigFile);

			log(Messages.getString("CLICK.AUTHORITY") + aSubjectName);
			log(Messages.getString("CLICK.STAMP_VALID") + authenticity);
			log(Messages.getString("CLICK.STAMP_DATE") + aDate.toString());
			log(Messages.getString("CLICK.INTEGRITY") + integrity);

			if (silent) {
				if (!(authenticity && integrity)) {
					throw new java.lang.Error("Verification failed: " + msg);
				}
			} else {
				TimeStampVerificationData aVerifData = new TimeStampVerificationData(aTSInfo, integrity);

				showReport(aVerifData);
			}

			zRetVal = true;
		}

		return zRetVal;
	}

	/**
	 * Verification report dialog display method
	 */
	private void showReport(IVerificationData aVerifData) {
		VerificationUI dialog = new VerificationUI(null, true, aVerifData);
		MenuUtils.showFinalDialog(dialog);
	}

	/**
	 * Error handling method for bad command line parameter calls
	 */
	private void parameterError() {
		abort(Messages.getString("CLICK.USAGE_ERROR_VERIFY"), null);
	}

}

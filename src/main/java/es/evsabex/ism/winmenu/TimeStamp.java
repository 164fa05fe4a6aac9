package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.sig.Sig;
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
 * This program allows to generate time stamps, using the TSA URL specified in the configuration file
 */
public class TimeStamp extends CommandLineClassWithGui {

	/**
	 * Aplication main method
	 * 
	 * @param args Command line arguments referring to the files the user wants to stamp
	 */
	public static void main(String[] args) {
		TimeStamp stamper = new TimeStamp();
		stamper.run(args);
		stamper.exit();
	}

	/**
	 * Creates a new GUI enabled instance of this class
	 */
	public TimeStamp() {
		super(true);
	}

	/**
	 * Starts the main program flow
	 */
	public void run(String[] args) {
		boolean zDetached = false;
		if (args != null && args.length > 0) {
			ArrayList<String> argList = null;
			try {
				argList = MenuUtils.expandFileList(args);
			} catch (IOException e) {
				parameterError();
			}
			if (argList.size() > 0) {
				try {
					stampFiles(argList, !zDetached);
				} catch (ISMException e) {
					String errorText = Messages.getString("CLICK.ISM_EXCEPTION") + e.getMessage();
					error(errorText, e);
				} catch (Throwable e) {
					error(e.getMessage(), e);
				}
			} else {
				parameterError();
			}
		} else {
			parameterError();
		}
		System.exit(0); // Asegurarnos de que salimos de la JVM
	}

	/**
	 * Error handling method for bad command line parameter calls
	 */
	private void parameterError() {
		abort(Messages.getString("CLICK.USAGE_TIMESTAMP") + CommandLineClass.NEWLINE + Messages.getString("CLICK.USAGE_LIST"), null);
	}

	/**
	 * Time stamper method.
	 * 
	 * @param aFileList List of the document file names to be stamped
	 * @param zAttached Inform if the time stamp has to be performed using "attached" (true) or "detached"
	 * (false) modes
	 * @return List of stamp file names generated from the list of document files names
	 * @throws ISMException 
	 */

	private ArrayList<String> stampFiles(List<String> aFileList, boolean zAttached) throws ISMException {
		InputStream aDoc;
		String aStampName;
		ArrayList<String> stamps = new ArrayList<String>();
		Sig sig = Sig.getInstance();
		try {
			String tsaUrl = ISMPreferences.getInstance().getStringProperty(
					"core.TSAUrl");
			setStartupWindowText(Messages.getString("CLICK.CONNECTING") + tsaUrl + "...");
			for (String aDocName : aFileList) {
				try {
					aDoc = new FileInputStream(aDocName);
					byte[] abTimeStamp = sig.generateTimeStamp(aDoc);
					aStampName = aDocName + MenuUtils.EXT_TIMESTAMP;
					if (writeDataToFile(aStampName, abTimeStamp)) {
						stamps.add(aStampName);
					}

					TimeStampInfo aTSInfo = sig.parseTimeStamp(abTimeStamp);
					Date aDate = aTSInfo.getDate();
					X509Certificate tsaCert = aTSInfo.getTSACertificate();
					String aSubjectName = tsaCert.getSubjectX500Principal().getName();
					log(Messages.getString("CLICK.TIMESTAMP") + aStampName + Messages.getString("CLICK.GENERATED"));
					log(Messages.getString("CLICK.TSA_URL") + tsaUrl);
					log(Messages.getString("CLICK.AUTHORITY") + aSubjectName);
					log(Messages.getString("CLICK.STAMP_VALID") + aTSInfo.isValid());
					log(Messages.getString("CLICK.STAMP_DATE") + aDate.toString());
				} catch (FileNotFoundException fnfe) {
					hideStartupWindow();
					error(Messages.getString("CLICK.CANT_OPEN_INPUT") + aDocName, fnfe);
				}
			}
		} catch (ISMException e) {
			String errorText = e.getMessage();
			error(errorText, e);
		} finally {
			hideStartupWindow();
		}

		if (stamps.size() > 0) {
			MenuUtils.displayResultList(stamps, Messages.getString("CLICK.TIME_STAMPS"));
		}

		sig.endAuthenticatedSession();

		return stamps;
	}

}

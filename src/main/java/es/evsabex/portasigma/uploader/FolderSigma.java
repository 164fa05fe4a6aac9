/*
 * Entry point that runs the uploader, the downloader or both, from a classpath properties file.
 * main first takes the uploader.lck lock, so a second instance stops with the lock message. The
 * constructor reads the arguments and properties, asks for the password on the console when none
 * is configured, and hands everything to run. run checks the login and builds the commands with
 * one shared or two separate web service clients. It then loops them in this thread until
 * interrupted.
 */
package es.evsabex.portasigma.uploader;

import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Properties;

public class FolderSigma extends BaseCommand {

	private static final String PROPERTIES = "uploader.properties";
	private static final String APPNAME = "PortaSigma Uploader";
	private static final String LOCKER_FILE_NAME = "uploader.lck";

	public static void main(String[] args) {
		try {
			new LockApp(LOCKER_FILE_NAME, APPNAME);
			new FolderSigma(args);
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public FolderSigma(String[] args) {
		String url = null;
		String user = null;
		String password = null;
		File inbox = null;
		File ok = null;
		File reject = null;
		File signed = null;
		String encoding = "UTF-8";
		boolean deleteOnDownload = false;
		boolean useSeparateClients = false;
		boolean doUpload = true;
		boolean doDownload = true;
		
		try {
			// Only the first argument is read: -u skips downloading, -d skips uploading, and
			// anything else throws so that the usage text is printed.
			if (args.length > 0) {
				if (args[0].equals("-u")) {
					doDownload = false;
				} else if (args[0].equals("-d")) { 
					doUpload = false;
				} else {
					throw new Exception("Invalid usage");
				}
			}
			Properties p = new Properties();
			// A missing resource makes load throw NullPointerException, and a missing url, user or
			// folder key fails at trim. Either way, control falls to the usage text below.
			p.load(getClass().getClassLoader().getResourceAsStream(PROPERTIES));
			url = p.getProperty("url").trim();
			user = p.getProperty("user").trim();
			String configuredPassword = p.getProperty("password");
			password = configuredPassword != null ? configuredPassword.trim() : null;
			// All four folders are required even when only one direction runs, and getFolder ends
			// the program when one does not exist.
			inbox = getFolder(p, "inbox");
			ok = getFolder(p, "ok");
			reject = getFolder(p, "reject");
			signed = getFolder(p, "signed");
			encoding = p.getProperty("encoding", encoding);
			deleteOnDownload = Boolean.parseBoolean(p.getProperty("deleteOnDownload", "false"));
			useSeparateClients = Boolean.parseBoolean(p.getProperty("useSeparateClients", "false"));

			// Without a password property, the console prompt reads one with masking on.
			if (password == null) {
				String prompt = String.format("Enter password for Portasigma [%1$s], user \"%2$s\": ", url, user);
				password = PasswordField.readPassword(prompt, true);
			}
			run(url, user, password, inbox, ok, reject, signed, encoding, deleteOnDownload, useSeparateClients, doUpload, doDownload);
		} catch (Exception e) {
			System.out.println(String.format("Usage: java %1$s [-u|-d]", Uploader.class.getName()));
			System.out.println("Where: ");
			System.out.println("  -u       - only upload files");
			System.out.println("  -d       - only download files");
			System.out.println(String.format("...and you must define a configuration file \"%1$s\"", PROPERTIES));
			System.out.println("With the following properties: ");
			System.out.println("  url      - address of the portasigma web service, e.g. http://api.docsign.example/v1");
			System.out.println("  user     - portasigma user account");
			System.out.println("  password - password for that account");
			System.out.println("  inbox    - the folder from which to upload the documents");
			System.out.println("  ok       - a folder where the correctly uploaded docs will be moved");
			System.out.println("  reject   - a folder where the docs with errors will be moved");
			System.out.println("  signed   - a folder where signed docs will be collected");
		}
	}
	
	private void run(String url, String user, String password, File inbox, File ok, File reject, File signed, String encoding, boolean deleteOnDownload, boolean useSeparateClients, boolean doUpload, boolean doDownload) {
		try {
			WebServiceClient clientup = new WebServiceClient(url, user, password);
			// Authentication is checked once, with the upload client, before any command is built,
			// and a failure ends the program.
			terminateIfCannotAuthenticate(clientup, user);
			
			// Only create an uploader if we are going to upload
			Uploader uploader = null;
			Downloader downloader = null;
			if (doUpload) {
				uploader = new Uploader(clientup, inbox, ok, reject, encoding);
			}
			if (doDownload) {
				WebServiceClient clientdown;
				// If we are uploading and downloading, do we want separate clients or should we share the same?
				if (useSeparateClients && doUpload) {
					clientdown = new WebServiceClient(url, user, password);
				} else {
					clientdown = clientup;
				}
				downloader = new Downloader(clientdown, signed, deleteOnDownload);
			}
			
			runSinglethreaded(uploader, downloader);
			
		} catch (MalformedURLException e) {
			System.err.println("Malformed URL: " + url);
		}
	}

	/** Executes periodically upload and/or download depending on settings */
	private void runSinglethreaded(Uploader uploader, Downloader downloader) {
		try {
			while (true) {
				// Each round uploads before it downloads, with one sleep of the interval after
				// both. The loop ends only on interruption or on an exception escaping a runOnce.
				if (uploader != null) uploader.runOnce();
				if (downloader != null) downloader.runOnce();
				Thread.sleep(getInterval());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Runs upload and download threads, both will run indefinitely */
	private void runMultithreaded(Uploader uploader, Downloader downloader) {
		uploader.setInterval(getInterval());
		Thread uploadThread = new Thread(uploader);
		uploadThread.start();
		try { Thread.sleep(5000); } catch (InterruptedException e) {}
		downloader.setInterval(getInterval());
		Thread downloadThread = new Thread(downloader);
		downloadThread.start();
	}

	private void startDownloader(File signed, boolean deleteOnDownload, WebServiceClient client) {
		Downloader downloader = new Downloader(client, signed, deleteOnDownload);
		downloader.setInterval(getInterval());
		Thread downloadThread = new Thread(downloader);
		downloadThread.start();
	}

	private void startUploader(File inbox, File ok, File reject, String encoding, WebServiceClient client) {
		Uploader uploader = new Uploader(client, inbox, ok, reject, encoding);
		uploader.setInterval(getInterval());
		Thread uploadThread = new Thread(uploader);
		uploadThread.start();
	}
	
	/**
	 * Any exception from checkUserAccess is reported and ends the program, whether the server is
	 * down or the credentials are wrong.
	 */
	private void terminateIfCannotAuthenticate(WebServiceClient client, String user) {
		try {
			client.checkUserAccess();
		} catch (Exception e) {
			error(e.getMessage());
			terminate(String.format("Error connecting as \"%1$s\", maybe the server is not available or the password is incorrect", user));
		}		
	}
	
	/**
	 * Relative names resolve against the working directory, and only existence is checked, not
	 * whether the path is a directory.
	 */
	File getFolder(Properties p, String key) {
		String folderName = p.getProperty(key).trim();
		File folder = new File(folderName);
		if (!folder.exists())
			terminate(String.format("Folder %1$s does not exist", folderName));
		return folder;
	}
	
}

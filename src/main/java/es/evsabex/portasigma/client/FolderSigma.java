/*
 * Starts the PortaSigma folder client. It reads the server address, the credentials and four
 * folders either from seven command-line arguments or from uploader.properties on the class path,
 * and checks the credentials. It then runs an Uploader thread on the inbox and, five seconds
 * later, a Downloader thread on the signed folder. Both threads get the same interval. Any failure
 * while reading the settings prints usage text instead.
 */
package es.evsabex.portasigma.client;

import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Properties;

public class FolderSigma extends BaseCommand {

	private static final String PROPERTIES = "uploader.properties";

	public static void main(String[] args) {
		new FolderSigma(args);
	}

	public FolderSigma(String[] args) {
		String url = null, user = null, password = null;
		File inbox = null, ok = null, reject = null, signed = null;
		String encoding = "UTF-8";
		boolean deleteOnDownload = false;

		boolean paramsOk = false;

		// Fewer than seven arguments throw ArrayIndexOutOfBoundsException, which switches to the
		// properties file; extra arguments are ignored. With arguments, the encoding stays UTF-8,
		// the interval 10 s and deleteOnDownload false.
		try {
			url = args[0];
			user = args[1];
			password = args[2];
			inbox = new File(args[3]);
			ok = new File(args[4]);
			reject = new File(args[5]);
			signed = new File(args[6]);
			paramsOk = true;
		} catch (ArrayIndexOutOfBoundsException e) {
			// Try to use a configuration file
			Properties p = new Properties();
			try {
				// A missing resource, a missing url, user or folder key, or a non-numeric interval
				// all throw here and lead to the usage text.
				p.load(getClass().getClassLoader().getResourceAsStream(PROPERTIES));
				url = p.getProperty("url").trim();
				user = p.getProperty("user").trim();
				String passwordProperty = p.getProperty("password");
				password = passwordProperty == null ? null : passwordProperty.trim();
				inbox = getFolder(p, "inbox");
				ok = getFolder(p, "ok");
				reject = getFolder(p, "reject");
				signed = getFolder(p, "signed");
				encoding = p.getProperty("encoding", encoding);
				// The file gives seconds, so the default 10 becomes 10000 ms.
				interval = (Integer.parseInt(p.getProperty("interval", "10")))*1000;
				deleteOnDownload = Boolean.parseBoolean(p.getProperty("deleteOnDownload", "false"));

				// If the password is missing, prompt for it
				if (password == null) {
					String prompt = String.format(
							"Enter password for Portasigma [%1$s], user \"%2$s\": ", url, user);
					// The user is asked only when the file has no password key, and the typed
					// characters are masked.
					password = PasswordField.readPassword(prompt, true);
				}
				paramsOk = true;
			} catch (Exception e2) {
				paramsOk = false;
			}
		}
		if (paramsOk) {
			run(url, user, password, inbox, ok, reject, signed, encoding, deleteOnDownload);
		} else {
			// Display usage information
			System.out.println(String.format("Usage: java %1$s <url> <user> <password> <in> <ok> <reject>", Uploader.class.getName()));
			System.out.println(String.format(
					"...or define a configuration file \"%1$s\"", PROPERTIES));
			System.out.println("Where: ");
			System.out.println("  url      - address of the portasigma web service, e.g. http://api.signing.example/v1");
			System.out.println("  user     - portasigma user account");
			System.out.println("  password - password for that account");
			System.out.println("  inbox    - the folder from which to upload the documents");
			System.out.println("  ok       - a folder where the correctly uploaded docs will be moved");
			System.out.println("  reject   - a folder where the docs with errors will be moved");
			System.out.println("  signed   - a folder where signed docs will be collected");
		}
	}

	private void run(String url, String user, String password, File inbox,
			File ok, File reject, File signed, String encoding, boolean deleteOnDownload) {
		// Try to make the connection
		try {
			// Only this client is checked, and a failed check ends the program before any thread
			// starts.
			WebServiceClient client = new WebServiceClient(url, user, password);
			terminateIfCannotAuthenticate(client, user);
			Uploader uploader = new Uploader(client, inbox, ok, reject, encoding);
			uploader.setInterval(interval);
			// The downloader gets a client of its own, so the two threads do not share one
			// instance.
			Downloader downloader = new Downloader(new WebServiceClient(url, user, password), signed, deleteOnDownload);
			downloader.setInterval(interval);

			Thread uploadThread = new Thread(uploader);
			Thread downloadThread = new Thread(downloader);

			uploadThread.start();

			// Give the uploader a head start before starting the downloader
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// Ignored
			}

			// The main thread returns after this, and the two non-daemon threads keep the program
			// running.
			downloadThread.start();

		} catch (MalformedURLException e) {
			System.err.println("Malformed URL: " + url);
		}
	}

	private void terminateIfCannotAuthenticate(WebServiceClient client,
			String user) {
		try {
			client.checkUserAccess();
		} catch (Exception e) {
			terminate(String.format("Error connecting as \"%1$s\", probably the password is incorrect", user));
		}
	}

	/**
	 * A folder that does not exist ends the program with status 1 through terminate, rather than
	 * with the usage text.
	 */
	File getFolder(Properties p, String key) {
		File folder;
		String folderName = p.getProperty(key).trim();
		folder = new File(folderName);
		if (!folder.exists()) {
			terminate(String.format("Folder %1$s does not exist", folderName));
		}
		return folder;
	}

}

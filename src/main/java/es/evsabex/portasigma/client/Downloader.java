/*
 * Polls the PortaSigma service for signed transactions and saves their files into a folder,
 * optionally deleting them from the server afterwards. The run loop calls downloadCompleted with
 * the last update date seen and writes any later date to the portasigma.lastrun file, so a restart
 * resumes from that date. With no readable file the date starts at the epoch, and every signed
 * transaction is fetched.
 */
package es.evsabex.portasigma.client;

import es.evsabex.portasigma.client.lib.ClientHttpStatusException;
import es.evsabex.portasigma.client.lib.SignatureTransaction;
import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class Downloader extends BaseCommand implements Runnable {

	/**
	 * Status value of a transaction that is fully signed.
	 */
	public static final int STATUS_SIGNED = 3;
	WebServiceClient client;
	File folder;
	boolean deleteOnDownload;
	Date lastDownloaded;
	TouchFile lastRunFile;

	public Downloader(WebServiceClient client, File folder, boolean deleteOnDownload) {
		super();
		this.client = client;
		this.folder = folder;
		this.deleteOnDownload = deleteOnDownload;
		lastRunFile = new TouchFile("portasigma.lastrun");
		lastDownloaded = lastRunFile.getDate();
	}

	public void run() {
		log("Starting Portasigma download client");
		log(" - Signed:   " + folder);
		log(" - Interval: " + (interval/1000) + "s");
		log(" - Last downloaded: " + lastDownloaded);

		try {
			while (true) {
				try {
					Date newLast = downloadCompleted(lastDownloaded);
					if (newLast.after(lastDownloaded)) {
						lastDownloaded = newLast;
						lastRunFile.setDate(lastDownloaded);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Thread.sleep(interval);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public Date downloadCompleted(Date since) throws XPathExpressionException,
			ClientHttpStatusException, IOException {

		Date latest = since;
		List<Long> allTransactions = client.getAllTransactions();

		for(Long id: allTransactions) {
			try {
				SignatureTransaction transaction = client.getTransaction(id);
				Date lastUpdate = transaction.getLastUpdate();
				// A transaction is fetched only when it is signed and was updated strictly after
				// the previous date, e.g. with since at 10:00 one last updated at 10:00 is
				// skipped.
				if (transaction.getStatus() == STATUS_SIGNED && lastUpdate.after(since)) {
					InputStream stream = client.getTransactionFile(id);
					if (stream != null) {
						String name = transaction.getFilename();
						saveToFile(folder, name, stream);
						if (this.deleteOnDownload) {
							client.deleteDocument(id);
						}
					}
					// past it only once it is saved
					if (lastUpdate.after(latest)) {
						latest = lastUpdate;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// this one is tried again next time, the others go on
				e.printStackTrace();
			}
		}
		return latest;
	}

	private void saveToFile(File folder, String name, InputStream stream) throws IOException {

		// Canonical paths resolve .. and links, so the prefix check below compares real locations.
		File base = folder.getAbsoluteFile().getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as /data/out2 from matching the base
		// /data/out.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getPath().startsWith(basePath)) {
			stream.close();
			throw new IOException("File name outside of folder " + base + ": " + name);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(target);
			byte[] abBuffer = new byte[1024];
			int len = stream.read(abBuffer);
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while (len > 0) {
				fos.write(abBuffer, 0, len);
				len = stream.read(abBuffer);
			}
		} finally {
			// Both streams are closed on every path, including a failed write.
			if (fos != null)
				fos.close();
			stream.close();
		}
	}
}

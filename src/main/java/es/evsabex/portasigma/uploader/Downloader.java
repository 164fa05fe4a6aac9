/*
 * Polls the server for transactions in status 3 or 9 that were updated after a saved watermark,
 * saves each one's file into a folder, and can then delete it from the server. The watermark
 * starts from the portasigma.lastrun file, which reads as the epoch when it is missing or
 * unreadable. runOnce writes the watermark back only when a round finds a newer update time. run
 * loops runOnce with a sleep between rounds, and FolderSigma calls runOnce from its own loop
 * instead.
 */
package es.evsabex.portasigma.uploader;

import es.evsabex.portasigma.client.lib.SignatureTransaction;
import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class Downloader extends BaseCommand implements Runnable {
	
	public static final int STATUS_SIGNED = 3;
	public static final int STATUS_APPROVED = 9;
	
	WebServiceClient client;
	File folder;
	boolean deleteOnDownload;
	Date lastDownloaded;
	TouchFile lastRunFile;
	
	public Downloader(WebServiceClient client, File folder, boolean deleteOnDownload) {
		this.client = client;
		this.folder = folder;
		this.deleteOnDownload = deleteOnDownload;
		this.lastRunFile = new TouchFile("portasigma.lastrun");
		lastDownloaded = lastRunFile.getDate();
	}
	
	public void run() {
		log("Starting Portasigma download client");
		log(" - Signed:   " + folder);
		log(" - Interval: " + getInterval()/1000 + "s");
		log(" - Last downloaded: " + lastDownloaded);
		try {
			while (true) {
				runOnce();
				Thread.sleep(getInterval());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void runOnce() throws InterruptedException {
		try {
			Date newLast = downloadCompleted(lastDownloaded);
			if (newLast.after(lastDownloaded)) {
				lastDownloaded = newLast;
				lastRunFile.setDate(lastDownloaded);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the latest lastUpdate among matching transactions that went through without an
	 * exception, or since itself when none did. A failure on one id is printed and the loop moves
	 * on to the next id.
	 */
	public Date downloadCompleted(Date since) throws Exception {
		Date latest = since;
		
		List<Long> allTransactions = client.getAllTransactions();
		for(Long id : allTransactions) {
			try {
				SignatureTransaction transaction = client.getTransaction(id);
				Date lastUpdate = transaction.getLastUpdate();
				if ((transaction.getStatus() == STATUS_SIGNED || transaction.getStatus() == STATUS_APPROVED) && lastUpdate.after(since)) {
					InputStream data = client.getTransactionFile(id);
					if (data != null) {				
						String name = transaction.getFilename();
						saveToFile(folder, name, data);
						if (deleteOnDownload) {
							client.deleteDocument(id);
						}
					}
					// past it only once it is saved
					if (lastUpdate.after(latest)) latest = lastUpdate;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return latest;
	}
	
	/**
	 * Names that resolve outside the folder are refused, and the stream is closed either way. The
	 * copy loop stops when read returns -1 at the end of the stream.
	 */
	private void saveToFile(File folder, String name, InputStream data) throws IOException {
		if (!isInsideFolder(folder, name)) {
			data.close();
			throw new IOException("Invalid file name: " + name);
		}
		String filename = folder.getAbsolutePath() + File.separator + name;
		filename = FileUtils.generateFilenameNoOverwrite(filename);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			byte[] abBuffer = new byte[1024];
			int len = data.read(abBuffer);
			while (len > 0) {
				fos.write(abBuffer, 0, len);
				len = data.read(abBuffer);
			}
		} finally {
			if (fos != null)
				fos.close();
			data.close();
		}
	}

	/**
	 * Compares canonical paths with the folder plus a separator. With folder /data/signed, a.pdf
	 * gives /data/signed/a.pdf and passes. ../x.pdf gives /data/x.pdf and ../signed2/y.pdf gives a
	 * sibling folder, so both fail, and a name resolving to the folder itself fails the length
	 * check.
	 */
	private static boolean isInsideFolder(File folder, String name) throws IOException {
		if (name == null) return false;
		String base = folder.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = new File(folder.getAbsolutePath() + File.separator + name).getCanonicalPath();
		return target.startsWith(prefix) && target.length() > prefix.length();
	}
	
}

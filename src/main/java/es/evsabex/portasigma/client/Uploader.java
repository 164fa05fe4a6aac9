/*
 * Watches an inbox for descriptor files ending in .portasigma, each paired with a PDF of the same
 * base name. Each round parses the YAML descriptor, uploads the PDF with its title, comments and
 * reference, adds the listed signers, and moves both files to the ok folder. Failures move them to
 * the reject folder. The run loop repeats a round every interval until it is interrupted.
 */
package es.evsabex.portasigma.client;

import es.evsabex.portasigma.client.lib.ClientException;
import es.evsabex.portasigma.client.lib.ClientHttpStatusException;
import es.evsabex.portasigma.client.lib.SignatureRequest;
import es.evsabex.portasigma.client.lib.SignatureTransaction;
import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpStatus;

public class Uploader extends BaseCommand implements Runnable {

	private static final String DESCRIPTOR_EXTENSION = ".portasigma";

	YamlParser parser;
	WebServiceClient client;
	File inbox, ok, reject;
	String encoding;

	public Uploader(WebServiceClient client, File inbox, File ok,
			File reject, String encoding) {
		super();
		this.client = client;
		this.inbox = inbox;
		this.ok = ok;
		this.reject = reject;
		this.encoding = encoding.toUpperCase();
		this.parser = new YamlParser();
		parser.setEncoding(encoding);
	}

	public void run() {
		log("Starting Portasigma upload client");
		log(" - Inbox: " + inbox);
		log(" - Ok:    " + ok);
		log(" - Reject: " + reject);
		log(" - Encoding: " + encoding);
		log(" - Interval: " + (interval/1000) + "s");

		try {
			while (true) {
				this.uploadFolder(inbox, ok, reject);
				Thread.sleep(interval);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public List<Long> uploadFolder(File inbox, File ok, File reject) {
		List<Long> uploadedIds = new ArrayList<Long>();
		// Upload each description file
		File[] files = inbox.listFiles(new FilenameFilter() {
			// The extension check ignores case, so DOC.PORTASIGMA matches too.
			public boolean accept(File folder, String filename) {
				return filename.toLowerCase().endsWith(DESCRIPTOR_EXTENSION);
			}
		});
		for (File desc : files) {
			String descriptorName = desc.getAbsolutePath();
			// The PDF name is the descriptor path with the extension swapped, e.g.
			// /in/a.portasigma gives /in/a.pdf; on a case-sensitive file system a PDF named a.PDF
			// is not found.
			String pdfFileName = descriptorName.substring(0, descriptorName.length() -  DESCRIPTOR_EXTENSION.length()) + ".pdf";
			try {
				File pdfFile = new File(pdfFileName);
				// pdf file must exists
				if (pdfFile.exists()) {
					// YamlParser.parse closes this stream.
					FileInputStream stream = new FileInputStream(descriptorName);
					Long id = this.upload(stream, pdfFile);
					uploadedIds.add(id);
					// If the OK parameter is filled, we have succeeded (ok != null)
					if (ok != null) {
						moveToFolder(ok, descriptorName);
						moveToFolder(ok, pdfFileName);
					}
				} else {
					// A descriptor without its PDF is rejected alone.
					moveToFolder(reject, descriptorName);
				}
			} catch (ClientHttpStatusException e) {
				// HTTP 401 ends the program through terminate; other statuses reject only this
				// pair.
				if (e.getHttpStatus() == HttpStatus.SC_UNAUTHORIZED) {
					terminate("Cannot access server: " + e.getMessage());
				}
				System.err.println("Rejecting file: " + descriptorName + ", HTTP " + e.getHttpStatus());
				moveToFolder(reject, descriptorName);
				moveToFolder(reject, pdfFileName);
			} catch (ClientException e) {
				System.err.println("Rejecting file: " + descriptorName);
				e.printStackTrace();
				moveToFolder(reject, descriptorName);
				moveToFolder(reject, pdfFileName);
			} catch (Exception e) {
				// Any other exception leaves both files in the inbox, so the pair is tried again
				// in the next round.
				System.err.println("Errors: " + descriptorName);
				e.printStackTrace();
			}
		}
		return uploadedIds;
	}

	/**
	 * Moves the file by renaming it into the folder under the same name; an existing target is
	 * deleted first, with a warning.
	 */
	private void moveToFolder(File folder, String fromName) {
		boolean success = true;
		File from = new File(fromName);
		String toName = folder.getAbsolutePath() + File.separator
				+ from.getName();
		File to = new File(toName);
		// TODO Rename the dest file if it exists
		if (to.exists()) {
			success = to.delete();
			System.err.println("WARNING: overwriting " + toName);
		}

		// renameTo returns false when the move fails, and the failure is only reported.
		success &= from.renameTo(to);

		if (!success) {
			System.err.println("Cannot copy file to " + toName);
		}
	}
	
	/**
	 * Parses the descriptor, uploads the PDF and then adds the signers in the descriptor's order.
	 * An I/O or XPath failure, even after the upload succeeded, surfaces as ClientException, so
	 * the caller rejects the files.
	 */
	public Long upload(InputStream descriptorStream, File pdfFile) throws ClientException {
		SignatureTransaction transaction = parser.parse(descriptorStream);
		
		// Upload the PDF
		try {
			Long id = client.uploadDocument(pdfFile, transaction.getTitle(),
					transaction.getComments(), transaction.getReference());
			log(String.format("Uploaded document [id=%1$d]: %2$s", id, pdfFile.getName()));
			// Add any signer
			for (SignatureRequest signer : transaction.getSigners()) {
				client.addSigner(id, signer.getName(), signer.getEmail(),
						signer.getCountry(), signer.getIdentifier());
				log(" - Added signer: " + signer.getEmail());
			}
			return id;
		} catch (XPathExpressionException e) {
			throw new ClientException("Cannot parse results page", e);
		} catch (IOException e) {
			throw new ClientException("Cannot upload the provided file", e);
		}
	}

}

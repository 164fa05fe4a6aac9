/*
 * Scans the inbox in two ways each round. Descriptor files (.portasigma, then .por) are each
 * paired with the PDF of the same base name, and each subfolder holding config.por has all its
 * PDFs uploaded with that one descriptor. upload parses the descriptor through YamlParser, creates
 * the document, then adds signers and copy recipients by the new id. The result decides where
 * files go: ok on success, reject on a bad descriptor or HTTP 400 or 500, program end on 401, and
 * left in place otherwise for the next round.
 */
package es.evsabex.portasigma.uploader;

import es.evsabex.portasigma.client.lib.ClientException;
import es.evsabex.portasigma.client.lib.ClientHttpStatusException;
import es.evsabex.portasigma.client.lib.OnCopyRequest;
import es.evsabex.portasigma.client.lib.PdfUtils;
import es.evsabex.portasigma.client.lib.SignatureRequest;
import es.evsabex.portasigma.client.lib.SignatureTransaction;
import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpStatus;

/**
 * A command line program that uploads PDF documents together with descriptor files defining the signers
 * of this document.
 * 
 * It resumes in an interval of seconds, checking if there is any PDF file with the same name as a
 * descriptor file (".portasigma" or ".por") in the "inbox" folder. It uploads both and, if everything went
 * fine, moves them to the "ok" folder. If upload fails it keeps them in the "inbox" folder
 * so that another attempt will be performed in the following round. If descriptor is broken then
 * both files (PDF and descriptor) are moved to the "reject" folder.
 * 
 * Example descriptor file contents:
 * <p/>
 * <pre>
 * title: Contract XYZ
 * reference: ISI-00002
 * signers:
 *  - name: John Doe
 *  email: j.doe@example.com
 * - name: Jane Doe
 *  email: JaneDoe@example.net
 * </pre>
 * 
 */
public class Uploader extends BaseCommand implements Runnable {

	/**
	 * A file name ends with at most one of these, so no descriptor is processed twice in a round.
	 */
	private static final String[] DESCRIPTOR_EXTENSIONS = { ".portasigma", ".por" };
	YamlParser parser;
	WebServiceClient client;
	File inbox;
	File ok;
	File reject;
	String encoding;

	public Uploader(WebServiceClient client, File inbox, File ok, File reject, String encoding) {
		this.client = client;
		this.inbox = inbox;
		this.ok = ok;
		this.reject = reject;
		// The field keeps the upper-cased name, but the parser gets the name as given. setEncoding
		// changes a static Yaml setting, so it applies to every YamlParser.
		this.encoding = encoding.toUpperCase();
		this.parser = new YamlParser();
		parser.setEncoding(encoding);
		log("Starting Portasigma upload client");
		log(" - Inbox: " + inbox);
		log(" - Ok:    " + ok);
		log(" - Reject: "+ reject);
		log(" - Encoding: " + encoding);
		log(" - Interval: " + getInterval()/1000 + "s");
	}


	public void run() {
		try {
			while (true) {
				runOnce();
				Thread.sleep(getInterval());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void runOnce() {
		uploadFolder(inbox, ok, reject);
	}

	/**
	 * Returns the ids created in this round, and runOnce discards them.
	 */
	public List<Long> uploadFolder(File inbox, File ok, File reject) {
		List<Long> uploadedIds = new ArrayList<Long>();
		for (final String descriptorExtension : DESCRIPTOR_EXTENSIONS) {
			processFiles(ok, reject, uploadedIds, descriptorExtension);
		}
		processFolders(ok, reject, uploadedIds);
		return uploadedIds;
	}

	private void processFolders(File ok, File reject, List<Long> uploadedIds) {
		File[] folders = inbox.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (!pathname.isDirectory()) return false;
				// Only directories holding config.por qualify. That descriptor stays in place, so
				// PDFs dropped in later are uploaded with it too.
				File portasigmaFile = new File(pathname.getAbsolutePath()+"/config.por");
				return portasigmaFile.exists();
			}
		});
		
		log(String.format("Found %1$d usable folders containing config.por", folders.length));
		for (File folder: folders) {
			File desc = new File(folder.getAbsolutePath()+"/config.por");
			File[] files = folder.listFiles(new FilenameFilter() {
				public boolean accept(File folder, String filename) {
					// The match ignores case, so report.PDF is taken as well.
					return filename.toLowerCase().endsWith(".pdf");
				}
			});
			log(String.format("Found %1$d files (%2$s) in folder \"%3$s\"", files.length, "pdf", folder.getAbsolutePath()));
			for (File pdfFile: files) {
				try {
					boolean canRead = PdfUtils.isCompletePdfFile(pdfFile);
					if (canRead) {
						// A fresh stream is opened for each PDF because YamlParser.parse closes
						// the one it reads.
						FileInputStream stream = new FileInputStream(desc);
						Long id = upload(stream, pdfFile);
						uploadedIds.add(id);
						// The PDF goes to ok/<folder name>, which mkdir creates when it is
						// missing.
						moveToFolder(ok, folder.getName(), pdfFile, true);
					} else {
						log("Cannot read \""+pdfFile.getName()+"\"");
					}
				} catch (ClientHttpStatusException e) {
					// Statuses other than 401, 400 and 500 match no case and leave the PDF where
					// it is.
					switch (e.getHttpStatus()) {
					case HttpStatus.SC_UNAUTHORIZED	: terminate("Cannot access server: "+e.getMessage()); break;
					case HttpStatus.SC_BAD_REQUEST	: log("Error, bad request"); moveToFolder(reject, folder.getName(), pdfFile, true); break;
					case HttpStatus.SC_INTERNAL_SERVER_ERROR	: log("Error, internal server error"); moveToFolder(reject, folder.getName(), pdfFile, true); break;
					}
				} catch (DescriptorParseException e) {
					log("Wrong descriptor");
					moveToFolder(reject, folder.getName(), pdfFile, true);
				} catch (Exception e) {
					System.err.println("Unexpected exception");
					e.printStackTrace();
				}
			}
		}
	}


	private void processFiles(File ok, File reject, List<Long> uploadedIds, final String descriptorExtension) {
		File[] files = inbox.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File folder, String filename) {
				return filename.toLowerCase().endsWith(descriptorExtension);
			}
		});

		log(String.format("Found %1$d files (%2$s) in folder \"%3$s\"", files.length, descriptorExtension, inbox.getAbsolutePath()));
		for (File desc : files) {
			log("Checking file \""+desc.getAbsolutePath()+"\"");
			String descriptorName = desc.getAbsolutePath();
			// For /in/contract.por, the PDF is /in/contract.pdf, and the base name used for the
			// .err file is contract.
			String pdfFileName = descriptorName.substring(0, descriptorName.lastIndexOf(".")) + ".pdf";
			String descriptorNameNoExt = desc.getName();
			descriptorNameNoExt = descriptorNameNoExt.substring(0, descriptorNameNoExt.lastIndexOf("."));
			try {
				log("PDF file \""+pdfFileName+"\"");
				File pdfFile = new File(pdfFileName);
				// When PdfUtils.isCompletePdfFile says no, nothing moves and the pair is checked
				// again in the next round.
				boolean canRead = PdfUtils.isCompletePdfFile(pdfFile);
				if (canRead) {
					FileInputStream stream = new FileInputStream(descriptorName);
					Long id = upload(stream, pdfFile);
					uploadedIds.add(id);
					// With no ok folder, the uploaded pair stays in the inbox.
					if (ok != null) {
						moveToFolder(ok, new File(descriptorName), false);
						moveToFolder(ok, new File(pdfFileName), false);
					}
				} else {
					log("Cannot read \""+pdfFileName+"\"");
				}
			} catch (ClientHttpStatusException e) {
				switch (e.getHttpStatus()) {
				case HttpStatus.SC_UNAUTHORIZED: terminate("Cannot access server: "+e.getMessage()); break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR: rejectFile(reject, descriptorName, pdfFileName, descriptorNameNoExt, e); break;
				case HttpStatus.SC_BAD_REQUEST: rejectFile(reject, descriptorName, pdfFileName, descriptorNameNoExt, e); break;
				}
			} catch (DescriptorParseException e) {
				// A broken descriptor rejects the pair before anything has been sent to the
				// server.
				rejectFile(reject, descriptorName, pdfFileName, descriptorNameNoExt, e);
			} catch (Exception e) {
				System.err.println("Errors: " + descriptorName);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the stack trace next to the rejected files before moving them, so the reason stays
	 * with the pair.
	 */
	private void rejectFile(File reject, String descriptorName, String pdfFileName, String descriptorNameNoExt,
			Exception e) {
		System.err.println("Rejecting file: " + descriptorName);
		e.printStackTrace();
		logErrorToFile(reject, descriptorNameNoExt, e);
		moveToFolder(reject, new File(descriptorName), false);
		moveToFolder(reject, new File(pdfFileName), false);
	}


	private void logErrorToFile(File reject, String descriptorNameNoExt, Exception e) {
		try {
			// FileWriter replaces an existing .err file of the same name rather than appending to
			// it.
			String errorFilename = reject.getAbsolutePath()+File.separator+descriptorNameNoExt+".err";
			PrintWriter writer = new PrintWriter(new FileWriter(errorFilename));
			e.printStackTrace(writer);
			writer.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}



	private void moveToFolder(File dest, String subFolder, File from, boolean createIfNonExistant) {
		moveToFolder(new File(dest.getAbsoluteFile()+File.separator+subFolder), from, createIfNonExistant);
		
	}


	/**
	 * Only one directory level is created, and a failed mkdir skips the rename. renameTo reports
	 * failure by returning false, for instance across file systems; then only an error is printed
	 * and the file stays.
	 */
	private void moveToFolder(File dest, File from, boolean createIfNonExistant) {
		boolean success = true;
		String toName = dest.getAbsolutePath()+File.separator+from.getName();
		File to = new File(toName);
		if (!dest.exists() && createIfNonExistant) {
			log("subfolder doesn't exist, creating "+dest.getAbsolutePath());
			success = success && dest.mkdir();
			if (!success) log("Could not create folder "+dest.getAbsolutePath());
		}
		String filename = to.getAbsolutePath();
		filename = FileUtils.generateFilenameNoOverwrite(filename);
		success = success && from.renameTo(new File(filename));
		if (!success) System.err.println("Cannot copy file to " + toName);
	}

	public Long upload(InputStream is, File pdfFile) throws Exception {
		// Parsing closes the stream, also on failure, and a bad descriptor surfaces as
		// DescriptorParseException before anything is sent.
		SignatureTransaction t = parser.parse(is);
		// If the document title is wildcard
		if ("*".equals(t.getTitle())) {
			String name = pdfFile.getName();
			t.setTitle(name.substring(0, name.lastIndexOf(".")));
		}
		try {
			// The document is created first because signers and copy recipients are attached by
			// its id. If a later call throws, the document already exists on the server.
			Long id = client.uploadDocument(pdfFile, t.getTitle(), t.getComments(), t.getReference());
			log(String.format("Uploaded document [id=%1$d]: %2$s", id, pdfFile.getName()));
			
			// Add signers
			SignatureRequest[] signers = t.getSigners();
			if (signers != null) {
				for (SignatureRequest s : signers) {
					client.addSigner(id, s.getName(), s.getEmail(), s.getCountry(), s.getIdentifier(), s.getType());
					log(" - Added signer: " + s.getEmail());
				}
			}
			
			// Add oncopy users
			OnCopyRequest[] oncopyUsers = t.getOncopy();
			if (oncopyUsers != null) {
				for (OnCopyRequest ocu : oncopyUsers) {
					client.addOnCopy(id, ocu.getName(), ocu.getEmail());
					log(" - Added oncopy user: " + ocu.getEmail());
				}
			}

			return id;
		} catch (XPathExpressionException e) {
			throw new ClientException("Cannot parse results page", e);
		} catch (IOException e) {
			throw new ClientException("Cannot upload the provided file", e);
		}

	}

}

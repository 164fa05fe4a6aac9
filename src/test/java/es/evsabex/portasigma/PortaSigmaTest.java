/*
 * Tests the two FolderSigma generations, the newer uploader package and the older client package,
 * against an in-process PortaSigmaServer on a random local port. setUp gives each test a fresh
 * server with one account and four empty folders under a temporary root. Tests either call the
 * Uploader, Downloader and WebServiceClient classes directly or launch a FolderSigma main class in
 * a child JVM. They then check the results two ways: through the server's document map, which they
 * also edit to mark documents as signed, and through which folder each file ends up in.
 */
package es.evsabex.portasigma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.evsabex.portasigma.client.lib.ClientHttpStatusException;
import es.evsabex.portasigma.client.lib.WebServiceClient;
import portasigma.PortaSigmaServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Both FolderSigma clients against the PortaSigma stand-in.
 */
public class PortaSigmaTest {

	/**
	 * A minimal PDF-like body; tests compare the bytes stored by the server with this exact text,
	 * so any change here must stay plain UTF-8.
	 */
	private static final String PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n";
	/**
	 * Two signers, of which only the first has country, identifier and type, and one on-copy
	 * recipient; other tests derive variants by replacing the title or the first signer's email in
	 * this text.
	 */
	private static final String DESCRIPTOR = "title: Contract XYZ\nreference: ISI-00002\nsigners:\n"
			+ "  - name: John Doe\n    email: j.doe@example.com\n    country: ES\n    identifier: 12345678Z\n    type: sign\n  - name: Ann\n    email: ann@example.com\n"
			+ "oncopy:\n  - name: Jane Doe\n    email: jane@example.net\n";

	/**
	 * Each test gets a new root, which is also the working directory and first class path entry of
	 * child JVMs, so the relative folder names in uploader.properties resolve under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PortaSigmaServer server;
	private String url;
	private WebServiceClient client;
	private File inbox, ok, reject, signed;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; the URL can only be built from getPort after
		// start.
		server = new PortaSigmaServer(0);
		server.addUser("demo", "secret");
		server.start();
		url = "http://127.0.0.1:" + server.getPort() + "/portasigma";
		client = new WebServiceClient(url, "demo", "secret");
		inbox = tmp.newFolder("inbox");
		ok = tmp.newFolder("ok");
		reject = tmp.newFolder("reject");
		signed = tmp.newFolder("signed");
	}

	@After
	public void tearDown() {
		// Stopping per test frees the port and discards the document map, so no test sees
		// another's uploads.
		server.stop();
	}

	/**
	 * Parent folders are created first so nested paths such as batch/config.por can be written
	 * directly.
	 */
	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void uploaderSendsDocumentsSignersAndOnCopyUsers() throws Exception {
		write(new File(inbox, "contract.por"), DESCRIPTOR);
		write(new File(inbox, "contract.pdf"), PDF);
		// A descriptor in a subfolder whose title is '*'; the invoice assertion below expects the
		// document to be described by its file name without extension.
		write(new File(inbox, "batch/config.por"), DESCRIPTOR.replace("Contract XYZ", "'*'"));
		write(new File(inbox, "batch/invoice.pdf"), PDF);
		write(new File(inbox, "lonely.pdf"), PDF);

		new es.evsabex.portasigma.uploader.Uploader(client, inbox, ok, reject, "UTF-8").runOnce();

		// The assertions treat the first value as the contract and the second as the invoice, so
		// they depend on the map iterating in upload order.
		List<PortaSigmaServer.Document> docs = new ArrayList<PortaSigmaServer.Document>(server.getDocuments().values());
		assertEquals(2, docs.size());
		PortaSigmaServer.Document contract = docs.get(0);
		assertEquals("Contract XYZ", contract.description);
		assertEquals("ISI-00002", contract.reference);
		assertEquals(PDF, new String(contract.file, StandardCharsets.UTF_8));
		assertEquals("sign", contract.signers.get(0).get("type"));
		assertEquals(2, contract.signers.size());
		// The descriptor's identifier key is expected to reach the server under the name
		// id-number.
		assertEquals("12345678Z", contract.signers.get(0).get("id-number"));
		assertEquals("jane@example.net", contract.oncopy.get(0).get("email"));
		assertEquals("invoice", docs.get(1).description);
		assertTrue(new File(ok, "contract.por").exists() && new File(ok, "contract.pdf").exists());
		assertTrue(new File(ok, "batch/invoice.pdf").exists());
		// A PDF with no matching descriptor is neither uploaded nor moved.
		assertTrue(new File(inbox, "lonely.pdf").exists());
	}

	@Test
	public void olderUploaderSendsDocumentsAndSigners() throws Exception {
		write(new File(inbox, "contract.portasigma"), DESCRIPTOR);
		write(new File(inbox, "contract.pdf"), PDF);
		write(new File(inbox, "lonely.pdf"), PDF);

		// The older Uploader receives the folders both in its constructor and in uploadFolder.
		new es.evsabex.portasigma.client.Uploader(client, inbox, ok, reject, "UTF-8").uploadFolder(inbox, ok, reject);

		PortaSigmaServer.Document contract = server.getDocuments().values().iterator().next();
		assertEquals("Contract XYZ", contract.description);
		assertEquals("j.doe@example.com", contract.signers.get(0).get("email"));
		assertEquals("ann@example.com", contract.signers.get(1).get("email"));
		assertTrue(new File(ok, "contract.pdf").exists());
		assertTrue(new File(inbox, "lonely.pdf").exists());
	}

	@Test
	public void brokenDescriptorsAreRejected() throws Exception {
		// Malformed YAML; the newer uploader writes a .err file beside the rejected pair naming
		// DescriptorParseException.
		String broken = "title: [unclosed\nsigners: {\n";
		write(new File(inbox, "bad.por"), broken);
		write(new File(inbox, "bad.pdf"), PDF);
		new es.evsabex.portasigma.uploader.Uploader(client, inbox, ok, reject, "UTF-8").runOnce();
		assertTrue(new File(reject, "bad.por").exists() && new File(reject, "bad.pdf").exists());
		assertTrue(new String(Files.readAllBytes(new File(reject, "bad.err").toPath())).contains("DescriptorParseException"));

		write(new File(inbox, "old.portasigma"), broken);
		write(new File(inbox, "old.pdf"), PDF);
		new es.evsabex.portasigma.client.Uploader(client, inbox, ok, reject, "UTF-8").uploadFolder(inbox, ok, reject);
		assertTrue(new File(reject, "old.portasigma").exists() && new File(reject, "old.pdf").exists());

		// a signer the server refuses (400): rejected too, with the server's answer
		write(new File(inbox, "nobody.por"), DESCRIPTOR.replace("j.doe@example.com", "nobody"));
		write(new File(inbox, "nobody.pdf"), PDF);
		new es.evsabex.portasigma.uploader.Uploader(client, inbox, ok, reject, "UTF-8").runOnce();
		assertTrue(new String(Files.readAllBytes(new File(reject, "nobody.err").toPath())).contains("HTTP 400"));
		assertTrue(new File(reject, "nobody.pdf").exists());
		write(new File(inbox, "nobody.portasigma"), DESCRIPTOR.replace("j.doe@example.com", "nobody"));
		write(new File(inbox, "nobody.pdf"), PDF);
		new es.evsabex.portasigma.client.Uploader(client, inbox, ok, reject, "UTF-8").uploadFolder(inbox, ok, reject);
		// For the older client only the descriptor's move to reject and the PDF leaving the inbox
		// are checked.
		assertTrue(new File(reject, "nobody.portasigma").exists() && !new File(inbox, "nobody.pdf").exists());
	}

	@Test
	public void signedDocumentsAreDownloadedOnce() throws Exception {
		File pdf = new File(inbox, "contract.pdf");
		write(pdf, PDF);
		// Uploads without a descriptor: empty reference and null as the last argument; the
		// returned id is the server map key.
		Long id = client.uploadDocument(pdf, "Contract", "", null);
		Long other = client.uploadDocument(pdf, "Other", "", null);
		es.evsabex.portasigma.uploader.Downloader downloader = new es.evsabex.portasigma.uploader.Downloader(client, signed, true);

		// With nothing signed, downloadCompleted gives back the date it was passed and writes no
		// file.
		assertEquals(new Date(0), downloader.downloadCompleted(new Date(0)));
		assertEquals(0, signed.list().length);

		// Signing is simulated by setting the status directly on the server's document object.
		server.getDocuments().get(id).status = PortaSigmaServer.STATUS_SIGNED;
		Date last = downloader.downloadCompleted(new Date(0));
		assertNotEquals(new Date(0), last);
		assertEquals(PDF, new String(Files.readAllBytes(new File(signed, "contract.pdf").toPath()), StandardCharsets.UTF_8));
		// The newer Downloader was built with true as its third argument, so the downloaded
		// document is removed from the server.
		assertFalse(server.getDocuments().containsKey(id));

		// the older client keeps the document on the server without deleteOnDownload
		server.getDocuments().get(other).status = PortaSigmaServer.STATUS_SIGNED;
		File older = tmp.newFolder("older");
		new es.evsabex.portasigma.client.Downloader(client, older, false).downloadCompleted(new Date(0));
		assertTrue(new File(older, "contract.pdf").exists());
		assertTrue(server.getDocuments().containsKey(other));
	}

	@Test
	public void aDocumentThatCannotBeSavedIsTriedAgainAndStopsNoOther() throws Exception {
		File pdf = new File(inbox, "contract.pdf");
		write(pdf, PDF);
		Long unsavedId = client.uploadDocument(pdf, "Unsaved", "", null), savedId = client.uploadDocument(pdf, "Saved", "", null);
		PortaSigmaServer.Document unsaved = server.getDocuments().get(unsavedId), saved = server.getDocuments().get(savedId);
		// Pointing the filename into a folder that does not exist makes saving fail; the returned
		// date stays at Date(0), so a later run tries it again.
		unsaved.filename = "no-such-folder/unsaved.pdf";
		unsaved.status = PortaSigmaServer.STATUS_SIGNED;
		assertEquals(new Date(0), new es.evsabex.portasigma.uploader.Downloader(client, signed, false).downloadCompleted(new Date(0)));

		saved.status = PortaSigmaServer.STATUS_SIGNED;
		// The other signed document still downloads, showing that the earlier failure left nothing
		// behind that blocks it.
		new es.evsabex.portasigma.client.Downloader(client, signed, false).downloadCompleted(new Date(0));
		assertTrue(new File(signed, "contract.pdf").exists());
	}

	@Test
	public void aRedirectToAnErrorIsAnError() throws Exception {
		HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers with a Location pointing to /gone; /gone itself answers 404, and -1
		// sends no body.
		moved.createContext("/", exchange -> {
			boolean gone = exchange.getRequestURI().getPath().equals("/gone");
			exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/gone");
			exchange.sendResponseHeaders(gone ? 404 : 302, -1);
			exchange.close();
		});
		moved.start();
		File pdf = new File(inbox, "contract.pdf");
		write(pdf, PDF);
		try {
			new WebServiceClient("http://127.0.0.1:" + moved.getAddress().getPort() + "/portasigma", "demo", "secret")
					.uploadDocument(pdf, "Contract", "", null);
			// Reached only if the upload through the redirect succeeded.
			fail();
		} catch (ClientHttpStatusException e) {
			// The status reported is that of the redirect target, not the 302.
			assertEquals(404, e.getHttpStatus());
		} finally {
			moved.stop(0);
		}
	}

	@Test
	public void citizenIdIsChecked() throws Exception {
		assertArrayEquals(new Boolean[] { true, true, true }, client.validateCitizenId("ES", "12345678Z"));
		assertArrayEquals(new Boolean[] { true, true, true }, client.validateCitizenId("ES", "X1234567L"));
		assertArrayEquals(new Boolean[] { true, true, false }, client.validateCitizenId("ES", "12345678A"));
		assertArrayEquals(new Boolean[] { true, false, false }, client.validateCitizenId("ES", "1234"));
		assertArrayEquals(new Boolean[] { false, false, false }, client.validateCitizenId("QQ", "12345678Z"));
	}

	/** Starts a program in its own JVM in the temporary folder, with that folder first on the class path. */
	private Process start(File output, String input, String mainClass, String... args) throws IOException {
		// Four fixed slots hold the java binary, -cp, the class path and the main class; program
		// arguments follow.
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = tmp.getRoot() + File.pathSeparator + System.getProperty("java.class.path");
		command[3] = mainClass;
		System.arraycopy(args, 0, command, 4, args.length);
		// stderr is merged into the same output file so messages from either stream can be
		// asserted.
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(output).start();
		// Closing stdin after writing lets a password prompt read the given line and then reach
		// end of stream. Bytes use the platform default charset.
		process.getOutputStream().write(input.getBytes());
		process.getOutputStream().close();
		return process;
	}

	/** Runs a program to its end and gives what it printed. */
	private String run(String input, String mainClass, String... args) throws Exception {
		File output = tmp.newFile();
		// Fails the test if the program has not ended within 60 seconds.
		assertTrue(start(output, input, mainClass, args).waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(output.toPath()));
	}

	private void configure(String password) throws IOException {
		// With a null password the key is left out, so the program must prompt for it on stdin.
		write(new File(tmp.getRoot(), "uploader.properties"), "url=" + url + "\nuser=demo\n"
				+ (password == null ? "" : "password=" + password + "\n") + "inbox=inbox\nok=ok\nreject=reject\nsigned=signed\n");
	}

	private static void waitFor(File file) throws InterruptedException {
		// Polls every 100 ms, up to 300 times, about 30 seconds.
		for (int i = 0; i < 300 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(file + " appears", file.exists());
	}

	@Test
	public void newerProgramUploadsDownloadsAndRunsOnce() throws Exception {
		String main = "es.evsabex.portasigma.uploader.FolderSigma";
		configure("secret");
		write(new File(inbox, "contract.por"), DESCRIPTOR);
		write(new File(inbox, "contract.pdf"), PDF);
		// Runs in the background with -u; while it is alive a second run with -d must refuse to
		// start.
		Process uploading = start(tmp.newFile(), "", main, "-u");
		try {
			waitFor(new File(ok, "contract.pdf"));
			String second = run("", main, "-d");
			assertTrue(second, second.contains("PortaSigma Uploader is already running"));
		} finally {
			// Destroying and waiting ensures the first process has ended before the download run
			// starts.
			uploading.destroy();
			uploading.waitFor();
		}
		assertEquals(1, server.getDocuments().size());

		write(new File(inbox, "later.por"), DESCRIPTOR);
		write(new File(inbox, "later.pdf"), PDF);
		// later.por and later.pdf are written only now, after the uploading process has ended; the
		// -d run must leave them in the inbox.
		server.getDocuments().values().iterator().next().status = PortaSigmaServer.STATUS_SIGNED;
		Process downloading = start(tmp.newFile(), "", main, "-d");
		try {
			waitFor(new File(signed, "contract.pdf"));
		} finally {
			downloading.destroy();
			downloading.waitFor();
		}
		assertTrue(new File(inbox, "later.pdf").exists());
		// Still one document: -d uploaded nothing and left the downloaded one on the server.
		assertEquals(1, server.getDocuments().size());
	}

	@Test
	public void programsEndOnWrongPasswordAndShowUsage() throws Exception {
		String newer = "es.evsabex.portasigma.uploader.FolderSigma";
		String older = "es.evsabex.portasigma.client.FolderSigma";
		configure(null);
		// The line "wrong" answers the password prompt.
		String out = run("wrong\n", newer);
		assertTrue(out, out.contains("Enter password for Portasigma"));
		assertTrue(out, out.contains("Error connecting as \"demo\", maybe the server is not available or the password is incorrect"));
		// The older program takes URL, user, password and the four folders as positional
		// arguments.
		out = run("", older, url, "demo", "wrong", "inbox", "ok", "reject", "signed");
		assertTrue(out, out.contains("Error connecting as \"demo\", probably the password is incorrect"));

		out = run("", newer, "-x");
		assertTrue(out, out.contains("Usage: java es.evsabex.portasigma.uploader.Uploader [-u|-d]"));
		// Overwrites the configuration with only a user; the older program given a single argument
		// prints its usage.
		write(new File(tmp.getRoot(), "uploader.properties"), "user=demo\n");
		out = run("", older, "only-an-url");
		assertTrue(out, out.contains("Usage: java es.evsabex.portasigma.client.Uploader"));
	}
}

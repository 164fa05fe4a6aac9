/*
 * Runs the menu programs TimeStamp, Verify, EncryptFiles, DecryptFiles and the about dialogs as
 * child JVMs through DialogAnswerer. Each test checks the exit code, the transcript of dialog
 * texts, and the files the program writes. setUp issues a second recipient certificate, usable
 * only for key encipherment, and points the recipient folder and time-stamp service at the test
 * PKI. Input files live in a temporary folder made for each test. One test instead runs Verify
 * inside this JVM in silent mode and resets the startup window and registry callbacks afterwards.
 */
package es.evsabex.ism.winmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.Licensed;
import es.evsabex.ism.TestPki;
import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.crypt.Crypt;
import es.evsabex.ism.crypt.local.CipheredDataPKCS7;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.gui.DialogAnswerer;
import es.evsabex.ism.sig.Sig;
import es.evsabex.ism.sig.formats.CertifiedSignaturePDF;
import es.evsabex.ism.sig.formats.CertifiedSignatureXML;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * The file manager menu programs, each started in its own JVM with file
 * names as arguments, as the menu starts them, under the X display of the
 * test run; DialogAnswerer answers their dialogs and writes down what they
 * show.
 */
public class WinmenuTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards; transcripts, program
	 * output and input files all go in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File recipients;

	private X509Certificate bob;

	@Before
	public void setUp() throws Exception {
		bob = TestPki.certificate("CN=Bob Test,C=ES", TestPki.OTHER_KEYS, TestPki.CA,
				TestPki.CA_KEYS.getPrivate(), -1, 30, KeyUsage.keyEncipherment);
		// The folder holds the user's certificate and the second recipient's, and the encryption
		// dialog offers these as choices.
		recipients = TestPki.folderOf("menu-recipients", TestPki.USER, bob);
		TestPki.configure("core.TSAUrl", TestPki.tsaUrl(), "menu.encrypt.UserCertificates", recipients.getPath());
	}

	/** what a program showed, and how it ended */
	static class Run {
		/**
		 * exit is the child's exit value; shown is the transcript that DialogAnswerer wrote.
		 */
		int exit;
		String shown;
	}

	private Run run(boolean licensed, String script, Class<?> program, String... args) throws Exception {
		File transcript = tmp.newFile();
		// Starts the same Java binary with this test's classpath and preferences file, so the
		// child sees the settings TestPki.configure wrote. DialogAnswerer's main receives the
		// optional --licensed flag, then the transcript path, the script and the program class,
		// followed by the program's own arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dism.preferences=" + TestPki.PREFERENCES, "-cp", System.getProperty("java.class.path"),
				DialogAnswerer.class.getName()));
		if (licensed)
			command.add("--licensed");
		command.addAll(Arrays.asList(transcript.getPath(), script, program.getName()));
		command.addAll(Arrays.asList(args));
		// Standard output and error go to a throwaway file so the child never blocks on a full
		// pipe; the tests read the transcript, not this output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		// A child still running after 90 seconds fails the test; exitValue is read only after the
		// child has ended.
		assertTrue(program + " ends", process.waitFor(90, TimeUnit.SECONDS));
		Run run = new Run();
		run.exit = process.exitValue();
		run.shown = new String(Files.readAllBytes(transcript.toPath()));
		return run;
	}

	private File file(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Writes with the platform default charset and replaces any existing file, which the tests
		// use to change a file's content after it has been signed or stamped.
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private static void assertShows(Run run, String... texts) {
		for (String text : texts)
			assertTrue(run.shown, run.shown.contains(text));
	}

	@Test
	public void timeStampWritesStampsAndListsThem() throws Exception {
		File a = file("a.txt", "A"), b = file("b.txt", "B"), c = file("c.txt", "C");
		File list = file("list.txt", c.getPath() + "\n");
		// The script answers one dialog. The -l option adds each path listed in the file, so three
		// stamps are made, each named by appending .stamp.
		Run run = run(false, "click OK", TimeStamp.class, a.getPath(), b.getPath(), "-l", list.getPath());
		assertEquals(0, run.exit);
		assertShows(run, "The following time stamps generated -> " + a + ".stamp -> " + b + ".stamp -> " + c + ".stamp");
		// The stamp written for b verifies against b's bytes when checked in this JVM.
		assertTrue(Sig.getInstance().parseTimeStamp(Files.readAllBytes(new File(b + ".stamp").toPath()))
				.verifyIntegrity(new FileInputStream(b)));

		run = run(false, "click OK", TimeStamp.class, new File(tmp.getRoot(), "missing.txt").getPath());
		assertShows(run, "Cannot open the input file " + new File(tmp.getRoot(), "missing.txt"));
		// With no file argument the program shows its usage and exits with 1.
		run = run(false, "click OK", TimeStamp.class);
		assertEquals(1, run.exit);
		assertShows(run, "Usage: TimeStamp [-l list] file_1 ... file_n");
	}

	@Test
	public void verifyShowsTheTimeStampsVerification() throws Exception {
		File a = file("a.txt", "A");
		Files.write(new File(a + ".stamp").toPath(), Sig.getInstance().generateTimeStamp(new FileInputStream(a)));
		// Verify is given only the stamp and finds the data file from its name; after a.txt is
		// rewritten, the same stamp reports the change.
		Run run = run(false, "close", Verify.class, a + ".stamp");
		assertShows(run, "[Verification result] Verification of the time stamp Signed by: Test TSA",
				"VALID : the document has not been altered");
		file("a.txt", "changed");
		run = run(false, "close", Verify.class, a + ".stamp");
		assertShows(run, "NOT VALID : the document has been altered");
	}

	private static byte[] pdf() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Hello"));
		document.close();
		return out.toByteArray();
	}

	@Test
	public void verifyOfSignaturesNeedsALicence() throws Exception {
		Sig sig = Sig.getInstance();
		sig.beginAuthenticatedSession(TestPki.PIN);
		// Four signed inputs are prepared: an attached signature, a detached one beside note.txt,
		// and a PDF and an XML signature. The PDF and XML ones need the licensed features, so they
		// are made between allowAll and restore, and the session ends before any child starts.
		File attached = file("doc.txt.p7a", "");
		Files.write(attached.toPath(), sig.sign(new ByteArrayInputStream("doc".getBytes()), true).getEncoded());
		File original = file("note.txt", "note");
		Files.write(new File(original + ".p7d").toPath(), sig.sign(new FileInputStream(original), false).getEncoded());
		Licensed.allowAll();
		try {
			CertifiedSignaturePDF pdfSignature = new CertifiedSignaturePDF();
			pdfSignature.create(new ByteArrayInputStream(pdf()), CertifiedSignature.MODE_ATTACHED);
			Files.write(new File(tmp.getRoot(), "signed.pdf").toPath(), pdfSignature.getEncoded());
			CertifiedSignatureXML xmlSignature = new CertifiedSignatureXML();
			xmlSignature.create(new ByteArrayInputStream("<order>1</order>".getBytes()), CertifiedSignature.MODE_ATTACHED);
			Files.write(new File(tmp.getRoot(), "signed.xml").toPath(), xmlSignature.getEncoded());
		} finally {
			Licensed.restore();
			sig.endAuthenticatedSession();
		}
		String[] files = { attached.getPath(), original + ".p7d", original.getPath(), tmp.getRoot() + "/signed.pdf",
				tmp.getRoot() + "/signed.xml" };

		Run refused = run(false, "click OK|click OK|click OK|click OK|click OK", Verify.class, files);
		// split drops trailing empty strings, so the piece count minus one gives the number of
		// occurrences whenever the text does not end with the phrase: "xAyAz" split on "A" gives 3
		// pieces, meaning 2 occurrences. Without --licensed all five files are refused, and with
		// it each shows a valid signature by the test user.
		assertEquals(5, refused.shown.split("RestrictionError: This function is not available in this edition").length - 1);

		Run shown = run(true, "click OK|click OK|click OK|click OK|click OK", Verify.class, files);
		assertEquals(shown.shown, 5, shown.shown.split("Signed by: Ana Test").length - 1);
		assertEquals(shown.shown, 5, shown.shown.split("VALID : the document has not been altered").length - 1);
	}

	@Test(timeout = 60000)
	public void verifyInSilentModeThrowsOnABadSignatureOrStamp() throws Exception {
		Sig sig = Sig.getInstance();
		sig.beginAuthenticatedSession(TestPki.PIN);
		byte[] signed = sig.sign(new ByteArrayInputStream("The text, signed.".getBytes()), true).getEncoded();
		sig.endAuthenticatedSession();
		File forged = file("forged.p7a", "");
		// Replacing "signed" with "forged", both six letters, through ISO-8859-1 keeps every other
		// byte and the length, so the signature still parses but no longer matches its content.
		Files.write(forged.toPath(), new String(signed, "ISO-8859-1").replace("signed", "forged").getBytes("ISO-8859-1"));
		File stamped = file("stamped.TXT.P7A", "A");
		Files.write(new File(stamped + ".stamp").toPath(), sig.generateTimeStamp(new FileInputStream(stamped)));
		// The stamp was made over "A" and the file is then rewritten, so verifying that stamp must
		// fail.
		file("stamped.TXT.P7A", "changed");
		Licensed.allowAll();
		Verify verify = new Verify();
		try {
			// In silent mode a failed verification is not shown but thrown as a RuntimeException
			// whose cause message starts with "Verification failed".
			verify.setSilentMode(true);
			for (String name : new String[] { forged.getPath(), stamped + ".stamp" }) {
				try {
					verify.run(new String[] { name });
					fail(name);
				} catch (RuntimeException e) {
					assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Verification failed"));
				}
			}
			// an upper-case suffix names an attached signature too
			Files.write(stamped.toPath(), signed);
			verify.run(new String[] { stamped.getPath() });
		} finally {
			Licensed.restore();
			// Hides the startup window and clears the PIN-entry, user-information and
			// certificate-selection callbacks in the registry, so nothing from this in-process run
			// carries over to later tests in the same JVM.
			CommandLineClassWithGui.hideStartupWindow();
			CallbackRegistry.getInstance().setPinEntryCallback(null);
			CallbackRegistry.getInstance().setUserInformationCallback(null);
			CallbackRegistry.getInstance().setCertSelectionCallback(null);
		}
	}

	@Test
	public void encryptFilesWritesP7xForTheChosenRecipient() throws Exception {
		File doc = file("doc.txt", "secret");
		// The first dialog lists the recipients by name in braces, and the script chooses the
		// user; the first recipient serial number in the result must be the user certificate's.
		Run run = run(false, "choose Ana Test;click OK|click OK", EncryptFiles.class, doc.getPath());
		assertShows(run, "{Ana Test}", "{Bob Test}", "The following encrypted files generated -> " + doc + ".p7x");
		CipheredDataPKCS7 data = new CipheredDataPKCS7(new FileInputStream(doc + ".p7x"));
		assertEquals(TestPki.USER.getSerialNumber(), data.getIssuerAndSerialNumbers().get(0).getCertificateSerialNumber()
				.getValue());

		// Encrypting again for the second recipient runs into the existing .p7x. The dialog names
		// its current recipient, and Overwrite replaces the file.
		run = run(false, "choose Bob Test;click OK|click Overwrite|click OK", EncryptFiles.class, doc.getPath());
		assertShows(run, "An encrypted file named " + doc + ".p7x already exists ...encrypted for Ana Test");
		data = new CipheredDataPKCS7(new FileInputStream(doc + ".p7x"));
		assertEquals(bob.getSerialNumber(), data.getIssuerAndSerialNumbers().get(0).getCertificateSerialNumber().getValue());

		// With -manufacturer the program tries to send the file by mail and reports that there is
		// no desktop mail client.
		run = run(false, "click OK|click OK|click OK", EncryptFiles.class, "-manufacturer", file("mail.txt", "m").getPath());
		assertShows(run, "Unable to send files: there is no desktop mail client");

		// An empty folder of recipient certificates makes the program stop with exit code 1 and
		// name the setting in its message.
		TestPki.configure("menu.encrypt.UserCertificates", tmp.newFolder("none").getPath());
		run = run(false, "click OK", EncryptFiles.class, doc.getPath());
		assertEquals(1, run.exit);
		assertShows(run, "No user certificates found. Incorrect settings (menu.encrypt.UserCertificates=");
	}

	@Test
	public void decryptFilesAsksThePinAndBeforeOverwriting() throws Exception {
		File doc = file("doc.txt", "secret");
		// The file is encrypted in this JVM for the user, then the plain file is deleted, so
		// decryption has to recreate it by dropping the .p7x suffix.
		Files.write(new File(doc + ".p7x").toPath(), Crypt.getInstance().encrypt(new FileInputStream(doc),
				new X509Certificate[] { TestPki.USER }));
		doc.delete();
		File other = file("other.txt", "not encrypted");
		// The script types the keystore PIN into the first dialog; other.txt, which is not
		// encrypted, is passed alongside the encrypted file.
		Run run = run(false, "type " + TestPki.PIN + ";click OK|click OK", DecryptFiles.class, doc + ".p7x", other.getPath());
		assertShows(run, "A PIN is required to open " + TestPki.KEYSTORE, "The following decrypted files generated -> " + doc);
		assertArrayEquals("secret".getBytes(), Files.readAllBytes(doc.toPath()));

		file("doc.txt", "kept");
		// With doc.txt present again, Skip leaves it as it was and no list of decrypted files is
		// shown.
		run = run(false, "type " + TestPki.PIN + ";click OK|click Skip", DecryptFiles.class, doc + ".p7x");
		assertShows(run, "A file named " + doc + " already exists");
		assertArrayEquals("kept".getBytes(), Files.readAllBytes(doc.toPath()));
		assertFalse(run.shown.contains("decrypted files generated"));
	}

	@Test
	public void aboutDialogsOpen() throws Exception {
		// Each about program opens a dialog whose title and texts appear in the transcript.
		assertShows(run(false, "close", About.class), "[PDFirma]", "Keep your signature card");
		assertShows(run(false, "close", es.evsabex.ism.gui.Bit4idAbout.class), "[PDFirma]", "Keep your signature card");
		assertShows(run(false, "close", es.evsabex.ism.gui.AboutDialog.class), "[About clicksignpro]", "v10.0b1");
	}

}

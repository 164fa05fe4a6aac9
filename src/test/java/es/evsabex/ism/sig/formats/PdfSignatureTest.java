/*
 * Exercises CertifiedSignaturePDF end to end on PDFs that iText builds in memory. pdf() makes the
 * input, sign() and verify() wrap the create/getEncoded and parse/verify pairs, and fields()
 * reopens the output so its AcroForm signature fields can be inspected. Every test runs inside the
 * authenticated session that setUp opens, with all licensed features allowed. Tests that change
 * settings through TestPki.configure open a new session before they sign. The tests cover plain
 * and repeated signing, tampering, visible-signature placement, choosing a blank field through a
 * callback, reason and location, encrypted inputs, and refusal by the licence check when signing
 * goes through Sig.
 */
package es.evsabex.ism.sig.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.Licensed;
import es.evsabex.ism.TestPki;
import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.IReportItem;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.Sig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * PDF signatures behind the licence check (the test's own manufacturer).
 */
public class PdfSignatureTest {

	/**
	 * The TestPki settings are applied before the session is opened with the PIN; tearDown ends
	 * the session before it restores the licence state.
	 */
	@Before
	public void setUp() throws Exception {
		TestPki.configure();
		Licensed.allowAll();
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
	}

	@After
	public void tearDown() throws Exception {
		Sig.getInstance().endAuthenticatedSession();
		Licensed.restore();
	}

	/** a PDF of some pages, uncompressed, optionally with a blank signature field or a password */
	static byte[] pdf(int pages, boolean blankField, String ownerPassword) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		// Compression level 0 leaves page content streams as plain text, so
		// aChangedPdfIsNotIntactAndASecondSignatureIsAdded can find "Hello, page 1" directly in
		// the signed bytes and edit it.
		writer.setCompressionLevel(0);
		// The fixed user password is "user" and the owner password is the one given, with 128-bit
		// standard encryption and only printing allowed; passwordsNoSignaturesAndDigestsAreHandled
		// relies on "owner" opening the file.
		if (ownerPassword != null)
			writer.setEncryption("user".getBytes(), ownerPassword.getBytes(), PdfWriter.ALLOW_PRINTING,
					PdfWriter.STANDARD_ENCRYPTION_128);
		document.open();
		// Pages are counted from 1 and newPage is called only before page 2 onwards, so pages=3
		// gives exactly three pages, each with one numbered paragraph.
		for (int i = 1; i <= pages; i++) {
			if (i > 1)
				document.newPage();
			document.add(new Paragraph("Hello, page " + i));
		}
		if (blankField) {
			// The blank field is an unsigned signature field named "approval" whose widget has its
			// lower-left corner at (100,100) and is 150 wide and 50 high, on page 1. The callback
			// test expects exactly this name, page and corner in the text it is offered.
			PdfFormField field = PdfFormField.createSignature(writer);
			field.setWidget(new Rectangle(100, 100, 250, 150), PdfAnnotation.HIGHLIGHT_INVERT);
			field.setFieldName("approval");
			field.setFlags(PdfAnnotation.FLAGS_PRINT);
			field.setPage(1);
			writer.addAnnotation(field);
		}
		document.close();
		return out.toByteArray();
	}

	/**
	 * Signs in attached mode with the certificate the session selects, and returns the whole
	 * signed PDF.
	 */
	static byte[] sign(CertifiedSignaturePDF signature, byte[] pdf) throws ISMException {
		signature.create(new ByteArrayInputStream(pdf), CertifiedSignature.MODE_ATTACHED);
		return signature.getEncoded();
	}

	static VerificationReport verify(byte[] signedPdf) throws ISMException {
		// A fresh object is parsed so that verification works only from the encoded bytes, never
		// from state left behind by signing.
		CertifiedSignaturePDF parsed = new CertifiedSignaturePDF();
		parsed.parse(new ByteArrayInputStream(signedPdf));
		return parsed.verify();
	}

	static AcroFields fields(byte[] pdf) throws Exception {
		// getSignatureNames on these fields lists only the fields that already hold a signature,
		// not blank ones.
		return new PdfReader(pdf).getAcroFields();
	}

	@Test
	public void signsAndVerifiesAPdf() throws Exception {
		byte[] signed = sign(new CertifiedSignaturePDF(), pdf(2, false, null));
		VerificationReport report = verify(signed);
		// The report has one item per signature; signatureCoversWholeDocument checks that the
		// signed byte range reaches the end of the file.
		assertEquals(1, report.getSize());
		assertTrue(report.toString(), report.allSignaturesCorrect());
		AcroFields fields = fields(signed);
		String name = fields.getSignatureNames().get(0);
		assertTrue(fields.signatureCoversWholeDocument(name));

		CertifiedSignaturePDF withCert = new CertifiedSignaturePDF();
		// The overload that takes a certificate signs with it; verify() can be called directly on
		// the created object.
		withCert.create(new ByteArrayInputStream(pdf(1, false, null)), CertifiedSignature.MODE_ATTACHED, TestPki.USER);
		assertEquals(1, withCert.verify().getSize());
		CertifiedSignaturePDF parsed = new CertifiedSignaturePDF();
		parsed.parse(new ByteArrayInputStream(withCert.getEncoded()));
		// The first signer certificate read back from the encoded PDF carries the test user's
		// common name, the same as the certificate passed in.
		assertEquals("Ana Test", parsed.getSignerCertificates()[0].getSubjectData("CN"));
	}


	@Test
	public void aChangedPdfIsNotIntactAndASecondSignatureIsAdded() throws Exception {
		byte[] signed = sign(new CertifiedSignaturePDF(), pdf(1, false, null));
		// ISO-8859-1 maps each byte to one char and back, so the round trip keeps every other byte
		// unchanged. Replacing 5 characters with 5 keeps the length and every offset, so the
		// signature still parses while the covered content, and therefore its digest, changes.
		byte[] changed = new String(signed, "ISO-8859-1").replace("Hello, page 1", "Jello, page 1").getBytes("ISO-8859-1");
		IReportItem item = verify(changed).getElementAt(0);
		assertFalse(item.hasIntegrity());

		// Signing an already signed PDF adds a second signature. The default field names are
		// numbered in signing order, ending in 0 and then 1.
		byte[] twice = sign(new CertifiedSignaturePDF(), signed);
		VerificationReport report = verify(twice);
		assertEquals(2, report.getSize());
		assertTrue(report.toString(), report.allSignaturesCorrect());
		CertifiedSignaturePDF once = new CertifiedSignaturePDF();
		once.parse(new ByteArrayInputStream(signed));
		// verify with a stream checks the document it is given rather than the parsed one, so here
		// it reports both signatures of the twice-signed file.
		assertEquals(2, once.verify(new ByteArrayInputStream(twice)).getSize());
		assertEquals(new HashSet<String>(Arrays.asList("clicksignVisible0", "clicksignVisible1")), new HashSet<String>(
				fields(twice).getSignatureNames()));
	}

	private static Rectangle position(byte[] pdf, String name) throws Exception {
		// Takes the rectangle of the first widget of the named field; page() reads the page number
		// of the same widget.
		List<AcroFields.FieldPosition> positions = fields(pdf).getFieldPositions(name);
		return positions.get(0).position;
	}

	private static int page(byte[] pdf, String name) throws Exception {
		return fields(pdf).getFieldPositions(name).get(0).page;
	}

	@Test
	public void visibleSignaturesFollowTheSettings() throws Exception {
		// Bare numbers are taken as points, and values with an mm suffix are converted with
		// mmToPoints. The assertions below show this: left 100 and width 150 stay in points, while
		// bottom and height come from 10 mm and 20 mm.
		TestPki.configure("sig.Pdf.VisibleSignature", "true", "sig.Pdf.SignaturePosition", "last",
				VisibleSignatureOptions.X, "100", VisibleSignatureOptions.Y, "10mm", VisibleSignatureOptions.WIDTH, "150",
				VisibleSignatureOptions.HEIGHT, "20mm");
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		byte[] last = sign(new CertifiedSignaturePDF(), pdf(3, false, null));
		// Position "last" puts the field on page 3 of the 3 pages.
		assertEquals(3, page(last, "clicksignVisible0"));
		Rectangle rectangle = position(last, "clicksignVisible0");
		assertEquals(100, rectangle.getLeft(), 0.01);
		assertEquals(VisibleSignatureOptions.mmToPoints(10), rectangle.getBottom(), 0.01);
		assertEquals(150, rectangle.getWidth(), 0.01);
		assertEquals(VisibleSignatureOptions.mmToPoints(20), rectangle.getHeight(), 0.01);

		// This configuration drops the X, Y and size settings; the options object below supplies a
		// location in millimetres and an image in place of the info text.
		TestPki.configure("sig.Pdf.VisibleSignature", "true", "sig.Pdf.SignaturePosition", "first");
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		CertifiedSignaturePDF first = new CertifiedSignaturePDF();
		File image = new File(TestPki.DIR, "rubric.png");
		// A 40×20 RGB image, all black because it is never drawn on, is written as a PNG in the
		// test directory to serve as the picture.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
		VisibleSignatureOptions options = new VisibleSignatureOptions();
		options.setMMLocationX(30);
		options.setMMLocationY(40);
		options.setImagePath(image.getPath());
		options.setUseImage(true);
		options.setInfo(false);
		first.setVisibleSignatureOptions(options);
		byte[] signed = sign(first, pdf(3, false, null));
		// Position "first" places the field on page 1, and the 30 mm X from the options becomes
		// its left edge.
		assertEquals(1, page(signed, "clicksignVisible0"));
		assertEquals(VisibleSignatureOptions.mmToPoints(30), position(signed, "clicksignVisible0").getLeft(), 0.01);
		assertTrue(verify(signed).allSignaturesCorrect());

		// "all": each page is set in turn, and iText keeps one widget, on the last
		TestPki.configure("sig.Pdf.VisibleSignature", "true", "sig.Pdf.SignaturePosition", "all");
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		assertEquals(2, page(sign(new CertifiedSignaturePDF(), pdf(2, false, null)), "clicksignVisible0"));
	}

	private static CertifiedSignaturePDF choosing(final int choice, final List<String> offered) {
		// Builds a signature whose field-selection callback adds every offered field description
		// to offered and answers with the fixed choice. The same list is reused across calls, so
		// entries from later calls accumulate.
		CertifiedSignaturePDF signature = new CertifiedSignaturePDF();
		signature.setSignatureFieldSelectionCallback(new SignatureFieldSelectionCallback() {
			public int selectSignatureField(ArrayList<String> signatureFields) {
				offered.addAll(signatureFields);
				return choice;
			}
		});
		return signature;
	}

	@Test
	public void aBlankFieldIsChosenThroughTheCallback() throws Exception {
		TestPki.configure("sig.Pdf.VisibleSignature", "true");
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		List<String> offered = new ArrayList<String>();
		// Choice 0 picks the first offered field, so the signature goes into the existing
		// "approval" field instead of a new one.
		byte[] inField = sign(choosing(0, offered), pdf(1, true, null));
		assertEquals(Arrays.asList("approval (page: 1 x: 100 y: 100 )"), offered);
		assertEquals(Arrays.asList("approval"), fields(inField).getSignatureNames());
		assertTrue(verify(inField).allSignaturesCorrect());

		// NONE yields a signature whose widget has zero width, that is, an invisible one.
		byte[] invisible = sign(choosing(SignatureFieldSelectionCallback.NONE, offered), pdf(1, true, null));
		String name = fields(invisible).getSignatureNames().get(0);
		assertEquals(0, position(invisible, name).getWidth(), 0.01);

		// DEFAULT ignores the blank field and adds the usual numbered field; the still-unsigned
		// "approval" field is not listed.
		byte[] byDefault = sign(choosing(SignatureFieldSelectionCallback.DEFAULT, offered), pdf(1, true, null));
		assertEquals(Arrays.asList("clicksignVisible0"), fields(byDefault).getSignatureNames());
	}

	@Test
	public void reasonAndLocationComeFromSettingsOrSetters() throws Exception {
		// AddLogo is set as well, but only reason and location are checked, read back from the
		// signature dictionary through iText's PdfPKCS7.
		TestPki.configure("sig.Pdf.Reason", "Approval", "sig.Pdf.Location", "Barcelona", "sig.Pdf.AddLogo", "true");
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		byte[] signed = sign(new CertifiedSignaturePDF(), pdf(1, false, null));
		PdfPKCS7 pkcs7 = fields(signed).verifySignature("clicksignVisible0");
		assertEquals("Approval", pkcs7.getReason());
		assertEquals("Barcelona", pkcs7.getLocation());

		CertifiedSignaturePDF signature = new CertifiedSignaturePDF();
		// The settings from above are still in force, so values given through the setters take
		// precedence over them.
		signature.setReason("Review");
		signature.setLocation("Madrid");
		pkcs7 = fields(sign(signature, pdf(1, false, null))).verifySignature("clicksignVisible0");
		assertEquals("Review", pkcs7.getReason());
		assertEquals("Madrid", pkcs7.getLocation());
	}

	private static void assertRefused(String key, CertifiedSignaturePDF signature, byte[] pdf) {
		// fail() throws an AssertionError, which is not an ISMException, so a signing call that
		// succeeds fails the test instead of being caught.
		try {
			sign(signature, pdf);
			fail();
		} catch (ISMException e) {
			assertEquals(key, e.getErrorKey());
		}
	}

	@Test
	public void passwordsNoSignaturesAndDigestsAreHandled() throws Exception {
		byte[] locked = pdf(1, false, "owner");
		// Without passwords an encrypted input is refused outright, and a list lacking the right
		// password gives a different key. The list is tried entry by entry, so "owner" in second
		// place opens the file, and the signed output still needs that password to be read.
		assertRefused("SYSTEM.PDF_PASSWORD_PROTECTED", new CertifiedSignaturePDF(), locked);
		CertifiedSignaturePDF wrong = new CertifiedSignaturePDF();
		wrong.setPasswords(Arrays.asList("guess"));
		assertRefused("SYSTEM.PDF_PASSWORD_ERROR", wrong, locked);
		CertifiedSignaturePDF right = new CertifiedSignaturePDF();
		right.setPasswords(Arrays.asList("guess", "owner"));
		right.create(new ByteArrayInputStream(locked), CertifiedSignature.MODE_ATTACHED);
		assertEquals(1, new PdfReader(right.getEncoded(), "owner".getBytes()).getAcroFields().getSignatureNames().size());

		try {
			// Parsing requires at least one signature in the PDF.
			new CertifiedSignaturePDF().parse(new ByteArrayInputStream(pdf(1, false, null)));
			fail();
		} catch (ISMException e) {
			assertEquals("PARAMS.PDF_NOSIGS", e.getErrorKey());
		}
		try {
			// 20 bytes is the length of a SHA-1 digest; signing a precomputed digest is not
			// supported for PDFs.
			new CertifiedSignaturePDF().create(new byte[20], "SHA1", TestPki.USER);
			fail();
		} catch (ISMException e) {
			assertEquals("SYSTEM.NOT_IMPLEMENTED", e.getErrorKey());
		}
	}

	@Test
	public void sigReachesThePdfFormatAndTheLicenceCheckRefusesIt() throws Exception {
		// With the signature format set to PDF, the generic Sig.sign and verifySignature go
		// through the PDF format, and the signer certificate is validated as OK.
		TestPki.configure("core.SignatureFormat", "PDF");
		Sig sig = Sig.getInstance();
		sig.beginAuthenticatedSession(TestPki.PIN);
		byte[] signed = sig.sign(new ByteArrayInputStream(pdf(1, false, null)), true).getEncoded();
		VerificationReport report = sig.verifySignature(new ByteArrayInputStream(signed));
		assertTrue(report.allSignaturesCorrect());
		assertEquals(PKI.CertificateValidity.OK, report.getElementAt(0).getCertificateValidity());

		// Once the licence state is restored, signing and verifying both throw RestrictionError
		// naming the same feature; the bytes signed earlier are reused for the verify attempt.
		Licensed.restore();
		try {
			sig.sign(new ByteArrayInputStream(pdf(1, false, null)), true);
			fail();
		} catch (RestrictionError e) {
			assertEquals("bit4id", e.getFeature());
		}
		try {
			sig.verifySignature(new ByteArrayInputStream(signed));
			fail();
		} catch (RestrictionError e) {
			assertEquals("bit4id", e.getFeature());
		}
		Licensed.allowAll();
	}
}

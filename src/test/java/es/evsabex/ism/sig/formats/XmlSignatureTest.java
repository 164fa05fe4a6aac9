/*
 * Signs the ORDER document with CertifiedSignatureXML in enveloped, enveloping and detached-by-URL
 * forms, then alters data to show that verification fails. configure() selects the XML format and
 * attach mode and opens a session, so each test calls it before signing. setUp only allows the
 * licensed features; tearDown ends the session and restores the licence state.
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
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.Sig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XML signatures behind the licence check (the test's own manufacturer).
 */
public class XmlSignatureTest {

	/**
	 * There is no whitespace between elements, so the contains checks below can match exact
	 * sequences of elements.
	 */
	private static final String ORDER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><item>Book</item><amount>2</amount></order>";

	@Before
	public void setUp() throws Exception {
		Licensed.allowAll();
	}

	@After
	public void tearDown() throws Exception {
		Sig.getInstance().endAuthenticatedSession();
		Licensed.restore();
	}

	private static void configure(String attachMode) throws Exception {
		TestPki.configure("core.SignatureFormat", "XML", "core.XMLAttachMode", attachMode);
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
	}

	private static VerificationReport verify(byte[] signature) throws ISMException {
		// A fresh object is parsed so that verification uses only the encoded signature.
		CertifiedSignatureXML parsed = new CertifiedSignatureXML();
		parsed.parse(new ByteArrayInputStream(signature));
		return parsed.verify();
	}

	private static byte[] sign(String xml) throws ISMException {
		CertifiedSignatureXML signature = new CertifiedSignatureXML();
		signature.create(new ByteArrayInputStream(xml.getBytes()), CertifiedSignature.MODE_ATTACHED);
		return signature.getEncoded();
	}

	@Test
	public void envelopedAndEnvelopingSignaturesVerify() throws Exception {
		configure(CertifiedSignatureXML.ENVELOPED);
		byte[] enveloped = sign(ORDER);
		String text = new String(enveloped, "UTF-8");
		// In enveloped mode the ds:Signature element is added as the last child inside the root
		// element. Its algorithm URIs name RSA-SHA256 for the signature and SHA-256 for the
		// digest.
		assertTrue(text, text.contains("<order><item>Book</item><amount>2</amount><ds:Signature"));
		assertTrue(text, text.contains("xmldsig-more#rsa-sha256") && text.contains("xmlenc#sha256"));
		assertTrue(verify(enveloped).allSignaturesCorrect());
		// Changing the amount from 2 to 20 alters the signed content, so its digest no longer
		// matches.
		assertFalse(verify(text.replace(">2<", ">20<").getBytes("UTF-8")).allSignaturesCorrect());

		configure(CertifiedSignatureXML.ENVELOPING);
		byte[] enveloping = sign(ORDER);
		text = new String(enveloping, "UTF-8");
		// In enveloping mode the document is wrapped in a ds:Object with Id "data" inside the
		// signature.
		assertTrue(text, text.contains("<ds:Object Id=\"data\"><order>"));
		assertTrue(verify(enveloping).allSignaturesCorrect());
		assertFalse(verify(text.replace(">Book<", ">Car<").getBytes("UTF-8")).allSignaturesCorrect());
	}

	@Test
	public void theSignerIsTheCertificateInTheSignature() throws Exception {
		configure(CertifiedSignatureXML.ENVELOPED);
		// The data itself holds the CA certificate in a ds:X509Certificate element. The report
		// must still name the test user, whose certificate belongs to the signature, not the
		// certificate found in the content.
		String caInData = "<order><ds:X509Certificate xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ Base64.getEncoder().encodeToString(TestPki.CA.getEncoded()) + "</ds:X509Certificate></order>";
		VerificationReport report = verify(sign(caInData));
		assertTrue(report.allSignaturesCorrect());
		assertEquals("Ana Test", report.getElementAt(0).getSigner().getSubjectData("CN"));
	}

	@Test
	public void detachedSignaturesAreMadeOfUrls() throws Exception {
		configure(CertifiedSignatureXML.ENVELOPED);
		File order = new File(TestPki.DIR, "order.xml");
		Files.write(order.toPath(), ORDER.getBytes());
		CertifiedSignatureXML signature = new CertifiedSignatureXML();
		// A detached signature refers to the document by its file URI, and verification reads that
		// URI again. Rewriting the file after signing therefore makes verification fail.
		signature.create(order.toURI().toString(), TestPki.USER);
		byte[] detached = signature.getEncoded();
		assertTrue(verify(detached).allSignaturesCorrect());
		Files.write(order.toPath(), ORDER.replace("Book", "Car").getBytes());
		assertFalse(verify(detached).allSignaturesCorrect());

		try {
			// Detached mode from a stream is refused, and plain XML with no signature cannot be
			// parsed.
			new CertifiedSignatureXML().create(new ByteArrayInputStream(ORDER.getBytes()), CertifiedSignature.MODE_DETACHED);
			fail();
		} catch (ISMException e) {
			assertEquals("PARAMS.XML_DETACHED_ONLY_FOR_URL", e.getErrorKey());
		}
		try {
			new CertifiedSignatureXML().parse(new ByteArrayInputStream(ORDER.getBytes()));
			fail();
		} catch (ISMException e) {
			assertEquals("PARAMS.XMLDSIG_BADFORMAT", e.getErrorKey());
		}
	}

	@Test
	public void sigReachesTheXmlFormatAndTheLicenceCheckRefusesIt() throws Exception {
		configure(CertifiedSignatureXML.ENVELOPED);
		Sig sig = Sig.getInstance();
		byte[] signed = sig.sign(new ByteArrayInputStream(ORDER.getBytes()), true).getEncoded();
		assertTrue(sig.verifySignature(new ByteArrayInputStream(signed)).allSignaturesCorrect());

		// Once the licence state is restored, verifying and signing both throw RestrictionError
		// naming the same feature.
		Licensed.restore();
		try {
			sig.verifySignature(new ByteArrayInputStream(signed));
			fail();
		} catch (RestrictionError e) {
			assertEquals("bit4id", e.getFeature());
		}
		try {
			sig.sign(new ByteArrayInputStream(ORDER.getBytes()), true);
			fail();
		} catch (RestrictionError e) {
			assertEquals("bit4id", e.getFeature());
		}
		Licensed.allowAll();
	}

}

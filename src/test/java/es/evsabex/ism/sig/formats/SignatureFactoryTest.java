/*
 * Checks that SignatureFactory picks the signature class from core.SignatureFormat, that sig.PKCS7
 * remaps an explicit pkcs7 name, and that an unsupported format is refused with
 * SYSTEM.PROPERTY_INCORRECT. It also shows that without the licence override the PDF class refuses
 * to sign with a RestrictionError whose message is the localised restricted-function text.
 */
package es.evsabex.ism.sig.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.i18n.GetText;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SignatureFactoryTest {

	@Test
	public void theFormatSettingChoosesTheClass() throws Exception {
		TestPki.configure("core.SignatureFormat", "CMS");
		assertEquals(CertifiedSignatureCMS.class, SignatureFactory.createInstance().getClass());
		TestPki.configure("core.SignatureFormat", "PKCS7");
		assertEquals(CertifiedSignaturePKCS7.class, SignatureFactory.createInstance().getClass());
		// With sig.PKCS7 set to CMS, the lowercase name pkcs7 yields the CMS class.
		TestPki.configure("sig.PKCS7", "CMS");
		assertEquals(CertifiedSignatureCMS.class, SignatureFactory.createInstance("pkcs7").getClass());
		TestPki.configure("core.SignatureFormat", "ODF");
		try {
			SignatureFactory.createInstance();
			fail();
		} catch (ISMSystemException e) {
			assertEquals("SYSTEM.PROPERTY_INCORRECT", e.getErrorKey());
		}
	}

	@Test
	public void licensedFeaturesAreRefusedByTheManufacturer() throws Exception {
		// A plain configure without Licensed.allowAll leaves the check active.
		TestPki.configure();
		try {
			new CertifiedSignaturePDF().create(new ByteArrayInputStream("%PDF".getBytes()), CertifiedSignature.MODE_ATTACHED);
			fail();
		} catch (RestrictionError e) {
			assertEquals(GetText.getString("BIT4ID.RESTRICTED_FUNCTION"), e.getMessage());
		}
	}

}

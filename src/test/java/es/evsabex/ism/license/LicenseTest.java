/*
 * Tests licences. A licence built and signed with the test keystore can be read but does not
 * validate. LicenseProperties enforces rules on duration and MAC addresses. Feature coverage
 * matches by dot-separated name, and LicenseSet drops invalid licence files while trusting a
 * cached validation result per module only for a limited time. Each PIN session is ended right
 * after signing, so reading happens without an open session.
 */
package es.evsabex.ism.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.sig.Sig;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void aLicenceSignedHereIsReadButNotValidated() throws Exception {
		TestPki.configure();
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		License license = LicenseBuilder.createLicense(3, Arrays.asList("00-11-22-33-44-55"), "sig.pdf,sig.xml", "PDF signer");
		File file = new File(TestPki.DIR, "test.lic");
		license.saveAs(file.getPath());
		Sig.getInstance().endAuthenticatedSession();

		try {
			new License(new FileInputStream(file));
			fail();
		} catch (LicenseException e) {
			assertEquals(GetText.getString("LICENSE.CANT_VALIDATE"), e.getMessage());
		}
		License read = new License(new FileInputStream(file), false);
		assertEquals("PDF signer", read.getProductName());
		assertTrue(read.isForModule("sig.pdf"));
		assertFalse(read.isForModule("sig.verify"));
		assertTrue(read.getExpiryDate().after(new Date()));
		// Even unexpired and fully readable, the licence is not valid.
		assertFalse(read.isValid());
	}

	@Test
	public void propertiesFollowTheDurationAndMacRules() throws Exception {
		Calendar now = new GregorianCalendar();
		try {
			// MAC_ANY marks a universal licence, which must expire and last no more than 6 months,
			// so both 7 months and 0 (never expires) are refused.
			new LicenseProperties(now, Calendar.MONTH, 7, Arrays.asList(LicenseProperties.MAC_ANY), "sig");
			fail("a universal licence lasts at most 6 months");
		} catch (LicenseException e) {
		}
		try {
			new LicenseProperties(now, Calendar.MONTH, 0, Arrays.asList(LicenseProperties.MAC_ANY), "sig");
			fail("a universal licence expires");
		} catch (LicenseException e) {
		}
		// Tied to a specific MAC, a length of 0 is accepted and stored as EXPIRY_NEVER.
		LicenseProperties forever = new LicenseProperties(now, Calendar.MONTH, 0, Arrays.asList("00-11-22-33-44-55"), "sig");
		assertEquals(LicenseProperties.EXPIRY_NEVER, forever.getProperty(LicenseProperties.EXPIRY));
		// The L forces long arithmetic: 900 years in milliseconds, about 2.8e13, would overflow an
		// int.
		assertTrue(forever.getExpiryDate().getTime() - System.currentTimeMillis() > 900L * 365 * 24 * 3600 * 1000);
		forever.sanityCheck();
		// Without the MODULES property, sanityCheck fails with a message that names that key.
		forever.remove(LicenseProperties.MODULES);
		try {
			forever.sanityCheck();
			fail();
		} catch (LicenseException e) {
			assertTrue(e.getMessage().contains(LicenseProperties.MODULES));
		}
	}

	@Test
	public void aFeatureCoversItsSubFeaturesOnly() {
		// A feature covers itself and names below it, so "sig.verify" covers "sig.verify.xml", but
		// nothing here covers the parent "sig" or the sibling "sig.xml".
		LicenseCoverage coverage = new LicenseCoverage("sig.verify, sig.pdf");
		assertTrue(coverage.covers("sig.verify.xml"));
		assertTrue(coverage.covers("sig.pdf"));
		assertFalse(coverage.covers("sig.xml"));
		assertFalse(coverage.covers("sig"));
		// Matching is by whole dotted parts, not by string prefix, so "sig" does not cover
		// "signloop".
		assertFalse(new LicensedFeature("sig").covers("signloop"));
		assertTrue(coverage.add(new LicenseCoverage("timestamp")).covers("timestamp"));
		assertEquals("PDF signature", new LicensedFeature("sig.pdf").getLocalisedDescription());
	}

	@Test
	public void aLicenceSetHoldsOnlyValidLicencesAndCachesForAWeek() throws Exception {
		TestPki.configure();
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		File folder = new File(TestPki.DIR, "licences");
		folder.mkdirs();
		LicenseBuilder.createLicense(3, Collections.singletonList("*"), "sig", "All").saveAs(new File(folder, "a.lic").getPath());
		Sig.getInstance().endAuthenticatedSession();
		// Neither file gives a valid licence: b.lic is not a licence, and a.lic was signed here,
		// so it fails validation as in the first test.
		Files.write(new File(folder, "b.lic").toPath(), "not a licence".getBytes());

		LicenseSet set = new LicenseSet(folder.getPath());
		assertEquals(0, set.size());
		assertFalse(set.hasValidLicenseForModule("sig.pdf"));
		assertFalse(set.getCoverage().covers("sig"));

		// Builds the private inner ValidationResult by reflection; an inner class's constructor
		// takes the enclosing LicenseSet as its first argument.
		Class<?> resultClass = Class.forName(LicenseSet.class.getName() + "$ValidationResult");
		Constructor<?> result = resultClass.getDeclaredConstructor(LicenseSet.class, Date.class, Date.class);
		result.setAccessible(true);
		long day = TestPki.DAY;
		long now = System.currentTimeMillis();
		// Validated 6 days ago is still trusted and 8 days ago is not; an expiry already past (now
		// - 1) fails even if the validation was just made.
		putResult(set, result, "sig.pdf", new Date(now - 6 * day), new Date(now + day));
		putResult(set, result, "sig.xml", new Date(now - 8 * day), new Date(now + day));
		putResult(set, result, "sig.verify", new Date(now), new Date(now - 1));
		assertTrue(set.hasValidLicenseForModule("sig.pdf"));
		assertFalse(set.hasValidLicenseForModule("sig.xml"));
		assertFalse(set.hasValidLicenseForModule("sig.verify"));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void putResult(LicenseSet set, Constructor<?> result, String module, Date validated, Date expiry)
			throws Exception {
		((java.util.Map) set.lastValidations).put(module, result.newInstance(set, validated, expiry));
	}

}

/*
 * Describes which optional XAdES signature properties a signature should carry, as eight public
 * boolean flags. Three preset profiles are built once and registered by name in a static map for
 * lookup, and plus merges two profiles into a new one.
 */
package es.evsabex.ism.sig.formats;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

public class XadesProfile implements Cloneable {
	public static final XadesProfile FULL = new XadesProfile(true, true, true,
			true, true, true, true, true);
	public static final XadesProfile BES = new XadesProfile(true, true, false,
			false, false, false, false, false);
	public static final XadesProfile EPES = new XadesProfile(true, true, true,
			false, true, false, false, false);

	private static Hashtable<String, XadesProfile> profileMap = new Hashtable<String, XadesProfile>();

	/**
	 * The lookup is exact and case-sensitive, so "bes" returns null, and a null description makes
	 * Hashtable throw NullPointerException.
	 */
	public static XadesProfile getInstance(String description) {
		return profileMap.get(description);
	}

	static {
		// Static initializers run in textual order, so the presets above are already built when
		// they are stored here.
		profileMap.put("BES", BES);
		profileMap.put("EPES", EPES);
		profileMap.put("FULL", FULL);
	}

	public boolean signingTime;
	public boolean signingCertificate;
	public boolean signaturePolicyIdentifier;
	public boolean signatureProductionPlace;
	public boolean signerRole;
	public boolean signatureTimeStamp;
	public boolean completeCertificateRefs;
	public boolean completeRevocationRefs;

	public XadesProfile() {
	}

	/**
	 * Arguments follow field order, so EPES sets only signingTime, signingCertificate,
	 * signaturePolicyIdentifier and signerRole.
	 */
	XadesProfile(boolean signingTime, boolean signingCertificate,
			boolean signaturePolicyIdentifier, boolean signatureProductionPlace,
			boolean signerRole, boolean signatureTimeStamp,
			boolean completeCertificateRefs, boolean completeRevocationRefs) {
		this.signingTime = signingTime;
		this.signingCertificate = signingCertificate;
		this.signaturePolicyIdentifier = signaturePolicyIdentifier;
		this.signatureProductionPlace = signatureProductionPlace;
		this.signerRole = signerRole;
		this.signatureTimeStamp = signatureTimeStamp;
		this.completeCertificateRefs = completeCertificateRefs;
		this.completeRevocationRefs = completeRevocationRefs;
	}

	public XadesProfile plus(XadesProfile options) {
		// The result starts with every flag false, and neither input profile is changed.
		XadesProfile combi = new XadesProfile();

		for (Field f : this.getClass().getFields()) {
			boolean isPublic = Modifier.isPublic(f.getModifiers());
			if (isPublic) {
				try {
					// Each flag is OR-ed, so BES plus EPES yields exactly the EPES flags.
					boolean combiValue = f.getBoolean(this)
							|| f.getBoolean(options);
					f.set(combi, combiValue);
				} catch (Exception e) {
				}
			}
		}

		return combi;
	}
}

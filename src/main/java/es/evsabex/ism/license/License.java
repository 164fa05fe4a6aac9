/*
 * Wraps a signed PKCS#7 license. Loading parses the signed content back into license properties,
 * optionally after checking the signature, while creating a license signs the serialized
 * properties in attached mode. isValid combines three checks in order: a correct signature from
 * one fixed signer DN, verified with revocation checking switched off for the call; a machine MAC
 * match; and an expiry not yet passed. Any failure in these checks is reported as false. Coverage
 * and product name are read from the Modules and ProductName properties.
 */
package es.evsabex.ism.license;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.sig.formats.CertifiedSignaturePKCS7;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class License extends CertifiedSignaturePKCS7 {
	
	/**
	 * The first signer certificate's subject DN must equal this text exactly, so any difference in
	 * attribute order or spacing rejects the license.
	 */
	private static final String EVSABEX_LICENSE_SIGNER_DN = "L=Barcelona, CN=License Signer, ST=Barcelona, OU=Software, E=licensing@examplesoft.example, O=examplesoft, C=ES";

	/**
	 * Parsed license key/value pairs, set by init or by the creating constructor and read by every
	 * accessor.
	 */
	LicenseProperties properties;
	
	/**
	 * A label that is not part of the signed content; LicenseSet sets it to the bare file name.
	 */
	String name;
	
	public License(InputStream aStream) throws LicenseException, ISMException {
		super(aStream);
		init(true);
	}

	public License(InputStream aStream, boolean zVerifySignature) throws LicenseException, ISMException {
		super(aStream);
		init(zVerifySignature);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getProductName() {
		// When the license has no ProductName, the localised descriptions of the covered features
		// are used instead, joined with ", ".
		String productName = (String)properties.get(LicenseProperties.PRODUCT_NAME); 
		if (productName == null) {
			productName = getCoverage().getLocalisedDescription();
		}
        return productName;
	}
	
	// Initializes a pre-existing license
	private void init(boolean zVerifySignature) throws LicenseException, ISMException {
		try {
			if (zVerifySignature) {
				assertValidSignature();
			}
			// The signed content is the stored properties text, so its bytes are loaded back as a
			// Properties stream.
			byte[] aLicenseData = getSignedContent().getEncoded();
			properties = new LicenseProperties(new ByteArrayInputStream(aLicenseData));
		} catch (IOException e) {
			// An IOException here means the signed bytes could not be loaded as properties.
			throw new LicenseException(GetText.getString("LICENSE.CANT_PARSE"), e);
		} catch(ISMException i) {
		    throw i;
		}
	}
	
	// Creates a new license
	public License(LicenseProperties aProps) throws ISMException, IOException {
		// Call the superclass's create method
		super.create(aProps.serialize(), CertifiedSignature.MODE_ATTACHED);
		// Keeps the caller's object itself, not a copy, so later changes to aProps show through
		// this license.
		properties = aProps;
	}
	
	public void assertValidSignature() throws ISMException, LicenseException {
		// Disable revocation checking and get all of our config
		ISMPreferences prefs = ISMPreferences.getInstance();
		// The current setting is saved first so that the finally block can restore it even when
		// verify throws.
		String currentRevocation = prefs.getStringProperty("core.VerifyRevocation");
		prefs.setProperty("core.VerifyRevocation", "none");
		
		VerificationReport aReport;
		try {
			aReport = verify();
		} finally {
			// Reset revocation checking to its original state.
			prefs.setProperty("core.VerifyRevocation", currentRevocation);
		}
		
		// Get the signer's certificate:
		String aSignerDN = getSignerCertificates()[0].getSubjectDN();
		
		// Is it OK?
		if (!aSignerDN.equals(EVSABEX_LICENSE_SIGNER_DN)) {
			// The signer is checked before the verification result, so a license from another
			// signer reports CANT_VALIDATE even if its signature is otherwise correct.
			throw new LicenseException(GetText.getString("LICENSE.CANT_VALIDATE"), null);
		}
		if (!aReport.allSignaturesCorrect()) {
			throw new LicenseException(GetText.getString("LICENSE.INVALID"), null);
		}
	}
	
	/**
	 * Boolean form of assertValidSignature: any exception, including a runtime one, gives false.
	 */
	public boolean isValidSignature() {
		try {
			assertValidSignature();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public boolean isMacValid() {
		// The Machine property holds comma-separated MAC addresses, or "*" for any machine.
		String licMacProperty = (String)properties.getProperty(LicenseProperties.MAC);
		
		// Signal universal MAC.
		if (licMacProperty.equals("*")) {
			return true;
		}
		
		// Each entry is trimmed and tested against this host, and the loop stops at the first
		// match; for "A, B" a host with only B matches on the second pass.
		String[] aLicenseMacs = licMacProperty.split(",");
		boolean hasMac = false;
		SystemInfo systemInfo = SystemInfo.getInstance();
		
		for (String licMac:aLicenseMacs) {
			hasMac = systemInfo.hasMacAddress(licMac.trim());
			if (hasMac)
			{
				break;
			}
		}
		return hasMac;
	}
	
	public Date getExpiryDate() throws LicenseException {
		return properties.getExpiryDate();
	}
	
	public boolean isExpired() throws LicenseException {
		Date expiry = getExpiryDate();
		Date now = new Date();
		// The comparison is strict, so at the exact expiry instant the license is not yet expired.
		return now.after(expiry);
	}
	
	public boolean isValid()
	{
		boolean isValid = false;
		try {
			// Short-circuits in the order signature, MAC, expiry; an exception, such as an
			// unparsable expiry date, leaves the result false.
			isValid = isValidSignature() && isMacValid() && !isExpired(); 
		} catch (Exception e) {

		}
		return isValid;
	}
	
	public boolean isForModule(String function) {
		LicenseCoverage coverage = getCoverage();
		// A feature covers itself and its dotted sub-features, so Modules=sig covers "sig.pdf" but
		// not "signature".
		return coverage.covers(function);
	}

    public LicenseCoverage getCoverage() {
        // A missing Modules property gives an empty coverage that covers nothing.
        String functions = properties.getProperty(LicenseProperties.MODULES);
        LicenseCoverage coverage = new LicenseCoverage(functions);
		
        return coverage;
    }
	
	public LicenseProperties getProperties() {
		// Returns a copy, so changes made by callers do not reach the properties this license
		// reads.
		return (LicenseProperties)properties.clone();
	}
	
	public void saveAs(String aFilename) throws LicenseException {
		FileOutputStream aOutput = null;
		try {
			aOutput = new FileOutputStream(aFilename);
			// Writes the whole encoded PKCS#7 structure, so the file can be read again by the
			// stream constructors.
			aOutput.write(getEncoded());
			aOutput.close();
			return;
		} catch (FileNotFoundException fnfe) {
			throw new LicenseException(GetText.getString("LICENSE.CANT_OPEN_OUT") + aFilename, fnfe);
		} catch (IOException ioe) {
			throw new LicenseException(GetText.getString("LICENSE.CANT_WRITE") + aFilename, ioe);
		}
		catch (ISMSystemException e) {
			throw new LicenseException(GetText.getString("LICENSE.PCKS7_CANT_ENCODE"), e);
		}
	}
}

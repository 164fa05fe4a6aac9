/*
 * Wraps one X.509 certificate, given either as an object or as encoded bytes parsed by the
 * library's certificate factory, and reads it through Bouncy Castle ASN.1 types. Subject and
 * issuer pass through toName, which re-parses the principal's DER encoding into an X509Name;
 * toText or getField then read that name. Dates and key usage are checked locally, CRL and OCSP
 * URLs come out of the certificate's extensions, and full validation goes to the Identity service
 * that the service broker loads.
 */
package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.sig.service.IdentityService;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * An X.509 certificate with the readings the library and its dialogs need.
 */
public class CertificateWrapper {

	/** key usage bits: digitalSignature, nonRepudiation */
	private static final int DIGITAL_SIGNATURE = 0, NON_REPUDIATION = 1;

	/**
	 * The first constructor rejects null, and the second either assigns the parsed certificate or
	 * throws.
	 */
	private final X509Certificate m_aCert;

	public CertificateWrapper(X509Certificate aCert) throws ISMSystemException {
		if (aCert == null)
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", null, "no certificate");
		m_aCert = aCert;
	}

	public CertificateWrapper(byte[] abCert) throws ISMSystemException {
		try {
			// Parse errors become CERT_CODING_ERROR with the cause kept.
			m_aCert = (X509Certificate) SecurityProviders.getInstance().getX509CertificateFactory()
					.generateCertificate(new ByteArrayInputStream(abCert));
		} catch (CertificateException e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, null);
		}
	}

	public X509Certificate getCertificate() {
		return m_aCert;
	}

	private static X509Name toName(javax.security.auth.x500.X500Principal aPrincipal) {
		return X509Name.getInstance(aPrincipal.getEncoded());
	}

	/** the name as "SYMBOL=value, ..." in its encoding's order, E for e-mail */
	private static String toText(X509Name aName) {
		// The two vectors run in parallel: index i of the OIDs belongs to index i of the values.
		Vector<?> aOids = aName.getOIDs();
		Vector<?> aValues = aName.getValues();
		StringBuilder aText = new StringBuilder();
		for (int i = 0; i < aOids.size(); i++) {
			if (i > 0)
				aText.append(", ");
			// An attribute with no known symbol prints as its dotted OID number instead.
			Object aSymbol = X509Name.DefaultSymbols.get(aOids.get(i));
			aText.append(aSymbol != null ? aSymbol : ((DERObjectIdentifier) aOids.get(i)).getId());
			aText.append('=').append(aValues.get(i));
		}
		return aText.toString();
	}

	private static String getField(X509Name aName, String aField) throws ISMSystemException {
		// DefaultLookUp is keyed in lower case, so "CN" and "cn" both resolve. An unknown name
		// throws, which means null can only mean that the name lacks a known field.
		Object aOid = X509Name.DefaultLookUp.get(aField.toLowerCase());
		if (aOid == null)
			throw new ISMSystemException("SYSTEM.CERT_FIELD_UNKNOWN", null, aField);
		Vector<?> aValues = aName.getValues((DERObjectIdentifier) aOid);
		// When the name repeats a field, for example two OU entries, only the first is returned.
		return aValues.isEmpty() ? null : (String) aValues.get(0);
	}

	public String getSubjectDN() {
		return toText(toName(m_aCert.getSubjectX500Principal()));
	}

	public String getIssuerDN() {
		return toText(toName(m_aCert.getIssuerX500Principal()));
	}

	/**
	 * A field of the subject (CN, O, OU, E, C, SN, ...), or null if it has none.
	 * 
	 * @throws ISMSystemException the field name is unknown
	 */
	public String getSubjectData(String aField) throws ISMSystemException {
		return getField(toName(m_aCert.getSubjectX500Principal()), aField);
	}

	/**
	 * A field of the issuer (CN, O, OU, E, C, SN, ...), or null if it has none.
	 * 
	 * @throws ISMSystemException the field name is unknown
	 */
	public String getIssuerData(String aField) throws ISMSystemException {
		return getField(toName(m_aCert.getIssuerX500Principal()), aField);
	}

	/**
	 * The validity of the certificate's dates at the given date.
	 */
	public PKI.CertificateValidity checkValidity(Date aDate) {
		try {
			// Dates outside notBefore..notAfter throw, and each exception is mapped to a status
			// instead of being passed on.
			m_aCert.checkValidity(aDate);
			return PKI.CertificateValidity.OK;
		} catch (CertificateExpiredException e) {
			return PKI.CertificateValidity.EXPIRED;
		} catch (CertificateNotYetValidException e) {
			return PKI.CertificateValidity.NOTYETVALID;
		}
	}

	/**
	 * @throws ISMCertificateException the key usage does not allow signing
	 */
	public void assertKeyUsageGoodForSigning() throws ISMCertificateException {
		boolean[] azKeyUsage = m_aCert.getKeyUsage();
		// A null array means the certificate has no key usage extension and so passes. It fails
		// only when both bits are off: a certificate with only keyEncipherment fails, while one
		// with only nonRepudiation passes.
		if (azKeyUsage != null && !azKeyUsage[DIGITAL_SIGNATURE] && !azKeyUsage[NON_REPUDIATION])
			throw new ISMCertificateException(PKI.CertificateValidity.KEY_USAGE_NOT_FOR_SIGNING, null, getSubjectDN());
	}

	/**
	 * Validates the certificate at the date through the Identity service.
	 * 
	 * @param aCertChain XML chain of certificates, or null
	 */
	public PKI.CertificateValidity invokeValidationService(Date aDate, String aCertChain) throws ISMSystemException,
			ISMParametersException {
		// The service is looked up again on every call. The date and chain are passed through
		// unchanged.
		IdentityService aIdServ = (IdentityService) ServiceBroker.getInstance().loadService("sig", "Identity");
		try {
			return aIdServ.validateCertificate(m_aCert.getEncoded(), aDate, aCertChain);
		} catch (CertificateEncodingException e) {
			// An encoding failure is returned as a status, not thrown.
			return PKI.CertificateValidity.WRONG_ENCODING;
		}
	}

	private ASN1Object getExtension(String aOid) throws ISMSystemException {
		// getExtensionValue returns the DER OCTET STRING that wraps the value, so two parses
		// follow: first the octet string, then its contents. Null means the extension is absent,
		// and callers then return an empty list.
		byte[] abValue = m_aCert.getExtensionValue(aOid);
		if (abValue == null)
			return null;
		try {
			return (ASN1Object) ASN1Object.fromByteArray(ASN1OctetString.getInstance(ASN1Object.fromByteArray(abValue))
					.getOctets());
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, aOid);
		}
	}

	/**
	 * The URLs of the certificate's CRL distribution points.
	 */
	public List<String> getCrlDistributionPoints() throws ISMSystemException {
		List<String> aUrls = new ArrayList<String>();
		ASN1Object aExtension = getExtension(X509Extensions.CRLDistributionPoints.getId());
		if (aExtension != null) {
			// Only points given by full name contribute. Points named relative to the CRL issuer
			// are skipped.
			for (DistributionPoint aPoint : CRLDistPoint.getInstance(aExtension).getDistributionPoints()) {
				DistributionPointName aName = aPoint.getDistributionPoint();
				if (aName != null && aName.getType() == DistributionPointName.FULL_NAME)
					addUrls(aUrls, GeneralNames.getInstance(aName.getName()).getNames());
			}
		}
		return aUrls;
	}

	/**
	 * The URLs of the OCSP responders in the certificate's authority
	 * information access.
	 */
	public List<String> getOcspResponders() throws ISMSystemException {
		List<String> aUrls = new ArrayList<String>();
		ASN1Object aExtension = getExtension(X509Extensions.AuthorityInfoAccess.getId());
		if (aExtension != null) {
			// Only OCSP access methods are kept, so CA-issuers entries are skipped.
			for (AccessDescription aAccess : AuthorityInformationAccess.getInstance(aExtension).getAccessDescriptions()) {
				if (aAccess.getAccessMethod().equals(AccessDescription.id_ad_ocsp))
					addUrls(aUrls, new GeneralName[] { aAccess.getAccessLocation() });
			}
		}
		return aUrls;
	}

	private static void addUrls(List<String> aUrls, GeneralName[] aNames) {
		// Only URI-tagged names are added, in order and with duplicates kept; directory names,
		// e-mail addresses and other kinds are dropped.
		for (GeneralName aName : aNames)
			if (aName.getTagNo() == GeneralName.uniformResourceIdentifier)
				aUrls.add(aName.getName().toString());
	}

	/**
	 * The certificate's fields, for the certificate dialog.
	 */
	public SortedMap<String, String> parseAsSortedMap() {
		SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// TreeMap sorts the keys, so the dialog order is Issuer, Serial number, Signature
		// algorithm, Subject, Valid from, Valid until, Version. The dates use the default time
		// zone.
		SortedMap<String, String> aMap = new TreeMap<String, String>();
		aMap.put("Subject", getSubjectDN());
		aMap.put("Issuer", getIssuerDN());
		// Hexadecimal without padding, so serial 255 shows as "FF".
		aMap.put("Serial number", m_aCert.getSerialNumber().toString(16).toUpperCase());
		aMap.put("Valid from", aFormat.format(m_aCert.getNotBefore()));
		aMap.put("Valid until", aFormat.format(m_aCert.getNotAfter()));
		aMap.put("Signature algorithm", m_aCert.getSigAlgName());
		aMap.put("Version", Integer.toString(m_aCert.getVersion()));
		return aMap;
	}

	/**
	 * The subject's common name, as combo boxes show it.
	 */
	public String toString() {
		try {
			// A subject without a CN falls back to the whole subject DN.
			String aCN = getSubjectData("CN");
			return aCN != null ? aCN : getSubjectDN();
		} catch (ISMSystemException e) {
			return getSubjectDN();
		}
	}

}

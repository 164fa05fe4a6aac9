package es.evsabex.ism.core.config;

import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The library's settings. A key is looked up in the user's preferences file
 * (the system property ism.preferences, else
 * ~/.&lt;name&gt;/&lt;name&gt;.properties with the manufacturer's properties
 * name), then in the manufacturer's settings, then in the bundled defaults
 * (ism.properties beside this class), then the caller's default is taken.
 * 
 * Es un singleton.
 */
public class ISMPreferences implements Preferences {

	private static final String DEFAULTS = "ism.properties";

	/** digest and encryption algorithm names and their OIDs */
	private static final String[][] ALGORITHMS = { { "SHA1", "1.3.14.3.2.26" }, { "MD5", "1.2.840.113549.2.5" },
			{ "SHA256", "2.16.840.1.101.3.4.2.1" }, { "SHA384", "2.16.840.1.101.3.4.2.2" },
			{ "SHA512", "2.16.840.1.101.3.4.2.3" }, { "RSA", "1.2.840.113549.1.1.1" } };

	private static ISMPreferences s_aSingleObject = null;

	private final Properties m_aDefaults = new Properties();

	private final Properties m_aUser = new Properties();

	private final Manufacturer m_aManufacturer;

	private final File m_aUserFile;

	private SignatureDevice m_aSignatureDevice = null;

	private ISMPreferences() throws ISMSystemException {
		m_aManufacturer = ManufacturerFactory.getInstance();
		try {
			InputStream aIn = ISMPreferences.class.getResourceAsStream(DEFAULTS);
			m_aDefaults.load(aIn);
			aIn.close();
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_NOT_LOADED", e, DEFAULTS);
		}
		String aFileName = System.getProperty("ism.preferences");
		if (aFileName == null) {
			String aName = m_aManufacturer.getPropertiesName();
			aFileName = System.getProperty("user.home") + File.separator + "." + aName + File.separator + aName
					+ ".properties";
		}
		m_aUserFile = new File(aFileName);
		reloadProperties();
	}

	public static synchronized ISMPreferences getInstance() throws ISMSystemException {
		if (s_aSingleObject == null)
			s_aSingleObject = new ISMPreferences();
		return s_aSingleObject;
	}

	/**
	 * The setting, or null if there is none.
	 */
	public String getStringProperty(String aKey) {
		String aValue = m_aUser.getProperty(aKey);
		if (aValue == null)
			aValue = m_aManufacturer.getProperty(aKey);
		if (aValue == null)
			aValue = m_aDefaults.getProperty(aKey);
		return aValue == null ? null : aValue.trim();
	}

	public String getStringProperty(String aKey, String aDefault) {
		String aValue = getStringProperty(aKey);
		return aValue == null ? aDefault : aValue;
	}

	public boolean getBooleanProperty(String aKey, boolean zDefault) {
		String aValue = getStringProperty(aKey);
		return aValue == null ? zDefault : Boolean.parseBoolean(aValue);
	}

	/**
	 * The setting as a file or folder, or null if there is none.
	 */
	public File getPathProperty(String aKey) {
		String aValue = getStringProperty(aKey);
		return aValue == null || aValue.length() == 0 ? null : new File(aValue);
	}

	/**
	 * Sets a user setting; saveProperties() writes it to the user's file.
	 */
	public synchronized void setProperty(String aKey, String aValue) {
		m_aUser.setProperty(aKey, aValue);
	}

	synchronized void removeProperties(String aPrefix) {
		for (String aKey : m_aUser.stringPropertyNames())
			if (aKey.startsWith(aPrefix))
				m_aUser.remove(aKey);
	}

	/**
	 * All the settings in force, merged in the order of precedence.
	 */
	public synchronized Properties getAllProperties() {
		Properties aAll = new Properties();
		aAll.putAll(m_aDefaults);
		Set<String> aKeys = new HashSet<String>(m_aDefaults.stringPropertyNames());
		aKeys.addAll(m_aUser.stringPropertyNames());
		for (String aKey : aKeys) {
			String aValue = m_aManufacturer.getProperty(aKey);
			if (aValue != null)
				aAll.setProperty(aKey, aValue);
		}
		aAll.putAll(m_aUser);
		return aAll;
	}

	/**
	 * Writes the user settings to the user's preferences file.
	 */
	public synchronized void saveProperties() throws ISMSystemException {
		try {
			File aFolder = m_aUserFile.getAbsoluteFile().getParentFile();
			if (aFolder != null)
				aFolder.mkdirs();
			OutputStream aOut = new FileOutputStream(m_aUserFile);
			try {
				m_aUser.store(aOut, m_aManufacturer.getApplicationName());
			} finally {
				aOut.close();
			}
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_NOT_SAVED", e, m_aUserFile.getPath());
		}
	}

	/**
	 * Reads the user's preferences file again (a missing file has no
	 * settings).
	 */
	public synchronized void reloadProperties() throws ISMSystemException {
		m_aUser.clear();
		m_aSignatureDevice = null;
		if (!m_aUserFile.exists())
			return;
		try {
			InputStream aIn = new FileInputStream(m_aUserFile);
			try {
				m_aUser.load(aIn);
			} finally {
				aIn.close();
			}
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.PROPERTIES_NOT_LOADED", e, m_aUserFile.getPath());
		}
	}

	/**
	 * The one instance of the signature device named by core.SignatureDevice.
	 */
	public synchronized SignatureDevice getSignatureDevice() throws ISMSystemException {
		if (m_aSignatureDevice == null) {
			String aClassName = getStringProperty("core.SignatureDevice");
			try {
				m_aSignatureDevice = (SignatureDevice) Class.forName(aClassName).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new ISMSystemException("SYSTEM.PROPERTY_INCORRECT", e, "core.SignatureDevice=" + aClassName);
			}
		}
		return m_aSignatureDevice;
	}

	/**
	 * Sets the class of the signature device; its instance is made when it
	 * is next asked for.
	 */
	public synchronized void setSignatureDevice(String aClassName) {
		setProperty("core.SignatureDevice", aClassName);
		m_aSignatureDevice = null;
	}

	public synchronized void setSignatureDevice(SignatureDevice aDevice) {
		m_aSignatureDevice = aDevice;
	}

	/**
	 * Digest algorithm for signatures (core.DigestAlgorithm, SHA1).
	 */
	public String getDigestAlgorithm() {
		return getStringProperty("core.DigestAlgorithm", "SHA1");
	}

	/**
	 * The OID of an algorithm name, or the name of an OID; null if unknown.
	 */
	public String getAlgorithmAltName(String aName) {
		for (String[] aPair : ALGORITHMS) {
			if (aPair[0].equalsIgnoreCase(aName))
				return aPair[1];
			if (aPair[1].equals(aName))
				return aPair[0];
		}
		return null;
	}

	/**
	 * How revocation is checked: none, default, crl, crlmirror or ocsp.
	 */
	public String getVerifyRevocation() {
		return getStringProperty("core.VerifyRevocation", "default").toLowerCase();
	}

	/**
	 * The OCSP responders to ask besides the certificate's own, comma
	 * separated.
	 */
	public String getOCSPResponders() {
		return getStringProperty("core.OCSPResponders", "");
	}

}

package es.evsabex.ism.core.config;

import es.evsabex.ism.core.general.ISMSystemException;

import java.io.File;
import java.util.Properties;

/**
 * What the setup pages share to save their settings.
 */
public class SetupUtils {

	/**
	 * Saves settings to the user's preferences file and reads it again.
	 * 
	 * @param aPrefix if not null, the user settings whose key starts with it
	 *            are dropped first
	 * @param aProps the settings to save
	 */
	public static void savePreferences(String aPrefix, Properties aProps) throws ISMSystemException {
		ISMPreferences aPrefs = ISMPreferences.getInstance();
		if (aPrefix != null)
			aPrefs.removeProperties(aPrefix);
		// values may be other objects than strings (VisibleSignaturePanel puts Booleans)
		for (java.util.Map.Entry<Object, Object> aEntry : aProps.entrySet())
			aPrefs.setProperty(String.valueOf(aEntry.getKey()), String.valueOf(aEntry.getValue()));
		aPrefs.saveProperties();
		aPrefs.reloadProperties();
	}

	/**
	 * A folder name, trimmed and without a trailing separator.
	 */
	public static String filterFolderName(String aName) {
		String aFolder = aName.trim();
		while (aFolder.length() > 1 && (aFolder.endsWith(File.separator) || aFolder.endsWith("/")))
			aFolder = aFolder.substring(0, aFolder.length() - 1);
		return aFolder;
	}

}

package es.evsabex.ism.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts of the library: error messages, licence and feature names.
 */
public class GetText {

	private static final String BUNDLE_NAME = "es.evsabex.ism.i18n.messages";

	private static ResourceBundle s_aBundle = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Returns the text of the key, or the key itself if there is none.
	 */
	public static String getString(String aKey) {
		try {
			return s_aBundle.getString(aKey);
		} catch (MissingResourceException e) {
			return aKey;
		}
	}

	/**
	 * Reads the texts again, for the current default locale.
	 */
	public static void reload() {
		ResourceBundle.clearCache();
		s_aBundle = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	/**
	 * The language of the texts in use, e.g. "en".
	 */
	public static String getLanguage() {
		String aLanguage = s_aBundle.getLocale().getLanguage();
		return aLanguage.length() > 0 ? aLanguage : Locale.ENGLISH.getLanguage();
	}

}

/*
 * Looks up texts in the GUI bundle, which is loaded once when the class is initialised.
 */
package es.evsabex.ism.gui.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the Swing library.
 */
public class Messages {

	private static final String BUNDLE_NAME = "es.evsabex.ism.gui.i18n.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back marked, so TITLE becomes !TITLE!.
			return '!' + key + '!';
		}
	}

}

package es.evsabex.ism.manufacturer;

import com.itextpdf.text.Image;

import javax.swing.JDialog;

/**
 * The maker of an edition of the product: its names, texts, settings, and
 * which features it lets run.
 */
public interface Manufacturer {

	void initialise(boolean startupCheck);

	String getName();

	String getCopyright();

	String getUrl();

	String getApplicationName();

	String getVersion();

	String getProductUrl(String context);

	String getMailBody();

	/** name of the user's preferences folder and file */
	String getPropertiesName();

	Image getLogoForPdf();

	/**
	 * The manufacturer's value of a setting, or null.
	 */
	String getProperty(String key);

	JDialog getAboutDialog();

	/**
	 * @throws es.evsabex.ism.constraint.RestrictionError the feature may not run
	 */
	void assertAllowedToRun(String module);

}

/*
 * Supplies one manufacturer's branding, fixed default settings and a run restriction through the
 * Manufacturer interface. The constructor fills a Properties table that getProperty reads.
 * initialise must run before getMailBody returns anything other than null. assertAllowedToRun
 * refuses any named module. For a null module, it requires a card terminal whose name prefix
 * hashes to a stored digest.
 */
package es.evsabex.ism.manufacturer.bit4id;

import com.itextpdf.text.Image;

import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.gui.Bit4idAbout;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.manufacturer.Manufacturer;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JDialog;

public class Bit4Id implements Manufacturer {
	public static final String BRAND = "Bit4Id";
	public static final String APPNAME = "PDFirma";
	public static final String PROPNAME = APPNAME.toLowerCase();
	public static final String APPVERSION = "2.0";
	public static final String COPYRIGHT = "(c) 2009 Bit4Id";
	public static final String URL = "http://www.vendor.example/";
	
	/**
	 * Filled only by the constructor, so any key not set there yields null from getProperty.
	 */
	private final Properties PROPERTIES = new Properties();
	public String MAIL_BODY;

	public Bit4Id() {
		PROPERTIES.setProperty("sig.Pdf.AddLogo", "false");
		PROPERTIES.setProperty("sig.Pdf.VisibleSignature", "true");
		PROPERTIES.setProperty("core.MessageStyle", "simple");
		PROPERTIES.setProperty("core.SignatureFormat", "PDF");
	}

	public void initialise(boolean startupCheck) {
		// The localized template receives URL and then BRAND as its format arguments.
		MAIL_BODY = String.format(GetText.getString("BIT4ID.WEB_LINK"), URL, BRAND);
	}

	public String getName() {
		return BRAND;
	}

	public String getCopyright() {
		return COPYRIGHT;
	}

	public String getUrl() {
		return URL;
	}

	public String getApplicationName() {
		return APPNAME;
	}

	public String getVersion() {
		return APPVERSION;
	}

	public String getProductUrl(String context) {
		return URL;
	}

	public String getMailBody() {
		return MAIL_BODY;
	}

	public String getPropertiesName() {
		return PROPNAME;
	}

	/**
	 * No PDF logo is supplied; callers always receive null here.
	 */
	public Image getLogoForPdf() {
		return null;
	}

	public String getProperty(String key) {
		return PROPERTIES.getProperty(key);
	}
	
	public JDialog getAboutDialog() {
		JDialog dialog = new Bit4idAbout(null, true);
		return dialog;
	}

	/**
	 * A non-null module is always refused, so the check can pass only for a null module, and only
	 * when a matching terminal is found.
	 */
	public void assertAllowedToRun(String module) {
		if (module != null) {
			throw new RestrictionError( GetText.getString("BIT4ID.RESTRICTED_FUNCTION"), "bit4id");
		} else {
			if (!isBit4idTerminalPresent()) {
				throw new RestrictionError( GetText.getString("BIT4ID.RESTRICTED_TERMINAL"), "bit4id");
			}
		}
	}
	
	private boolean isBit4idTerminalPresent() {
		boolean foundBit4IdTerminal = false;
		TerminalFactory factory = null;
		
		// obtain list of card terminals and compare the MD5 of the first 10 characters of each terminal name
		factory = TerminalFactory.getDefault();
		
		try
		{
			List<CardTerminal> terminals = factory.terminals().list();
			for (CardTerminal terminal : terminals) {
				// A name shorter than ten characters makes substring throw. That ends the whole
				// search as false, even if a later terminal would match.
				String name = terminal.getName().substring(0, 10);
				MessageDigest md;
				md = MessageDigest.getInstance("MD5");
				byte[] value = md.digest(name.getBytes());
				
				// Arrays.equals needs all sixteen digest bytes to match; the loop stops at the
				// first terminal that does.
				foundBit4IdTerminal = Arrays.equals(value, CODE_SPACESHIP);
				if (foundBit4IdTerminal) {
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as listing terminals failing or MD5 being unavailable, counts as
			// no terminal, so the caller throws RESTRICTED_TERMINAL.
			foundBit4IdTerminal = false;
		}
		
		return foundBit4IdTerminal;
	}
	
	// MD5 digest of the expected terminal name prefix
	private static byte[] CODE_SPACESHIP = new byte[] {-37, -97, 39, 120, 41, 10, 7, 30, -124, 68, 52, 4, -22, 122, -68, -6};
}

/*
 * Holds license fields as Properties text: version, creation time, expiry, machine MAC list,
 * modules and an optional product name. One constructor fills the fields for a new license,
 * another loads them from a stream, and serialize produces the bytes that get signed. Dates use
 * DATE_FORMAT. Expiry may instead be "never", which getExpiryDate maps to a date far in the
 * future.
 */
package es.evsabex.ism.license;

import es.evsabex.ism.i18n.GetText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

public class LicenseProperties extends Properties {

	private static final long serialVersionUID = 1L;
	public static final String CURRENT_VERSION = "1";
	
	public static final String VERSION = "Version";
	
	public static final String CREATION = "Creation";
	
	public static final String EXPIRY = "Expiry";
	
	public static final String MAC = "Machine";
	
	public static final String MODULES = "Modules";
	
	public static final String PRODUCT_NAME = "ProductName";
	
	/**
	 * The pattern includes the time zone name, so a stored date parses back to the same instant.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HHmmssz";
	
	public static final String EXPIRY_NEVER = "never";
	
	public static final String MAC_ANY = "*";

	public LicenseProperties()
	{
		super();
	}
	
	public LicenseProperties(InputStream is) throws IOException
	{
		super();
		this.load(is);
	}
	
	@SuppressWarnings("unchecked")
	public LicenseProperties(Calendar aCreation, int iCalUnits, int iDuration, List<String> allMacs, String aModuleList) throws LicenseException {
		super();
		put(VERSION, CURRENT_VERSION);
		String formattedDate = (new SimpleDateFormat(DATE_FORMAT)).format(aCreation.getTime());
		put(CREATION, formattedDate);
		
		// Arrays.toString gives "[a, b]", and removing the brackets leaves "a, b", which
		// isMacValid splits on commas and trims; a single "*" entry becomes "*", the universal
		// marker.
		String macs = Arrays.toString(allMacs.toArray());
		macs = macs.substring(1, macs.length()-1).trim();
		put(MAC, macs);
		
		// Check duration and MAC
		if (macs.equals(MAC_ANY) && ((iDuration <= 0)||((iDuration > 6)))) {
			throw new LicenseException(String.format("Incorrect duration for universal license (%1$d)", iDuration),null);
		}
		
		String expiry;
		if (iDuration > 0) {
			// Expiry is computed on a clone so that the caller's creation Calendar stays
			// unchanged.
			Calendar aExpiry = (Calendar) aCreation.clone();
			aExpiry.add(iCalUnits, iDuration);
			expiry  = formattedDate = (new SimpleDateFormat(DATE_FORMAT)).format(aExpiry.getTime());
		} else {
			if (macs.equals(MAC_ANY)) {
				throw new LicenseException(String.format("Incorrect duration (%1$d)", iDuration),null);
			} else {
				expiry = EXPIRY_NEVER;
			}
		}
		put(EXPIRY, expiry);
		put(MODULES, aModuleList);
	}
	
	public InputStream serialize() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// store also writes a timestamp comment line, so two serializations of the same fields
		// differ in bytes.
		this.store(baos, "examplesoft license file");
		baos.close();
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	public Date getExpiryDate() throws LicenseException {
		String strExpiry = (String) get(EXPIRY);
		Date dtExpiry;
		if (strExpiry.equals(EXPIRY_NEVER)) {
			// Only 1000 years...
			Calendar aCalendar = new GregorianCalendar();
			// The date is measured from the moment of each call, so it moves forward every time.
			aCalendar.add(Calendar.YEAR, 1000);
			dtExpiry = aCalendar.getTime();
		} else {
			try {
				// A parse failure surfaces as LicenseException, which License.isValid turns into
				// false.
				dtExpiry = (new SimpleDateFormat(DATE_FORMAT)).parse(strExpiry);
			} catch (ParseException e) {
				throw new LicenseException(GetText.getString("LICENSE.CANT_PARSE_DATE"), e);
			}
		}
		return dtExpiry;
	}
	
	public void sanityCheck() throws LicenseException {
		checkProperty(VERSION);
		checkProperty(MODULES);
		checkProperty(EXPIRY);
		// Mac is not checked, it can be universal
	}
	
	public void checkProperty(String propName) throws LicenseException {
		String value = (String)getProperty(propName);
		// Empty and "?" are rejected as well as null; for example, Modules=? fails with a message
		// naming "Modules=?".
		if ((value == null)||value.equals("")||value.equals("?")) {
			throw new LicenseException(GetText.getString("LICENSE.INVALID_PROPERTY")+propName +"="+value, null);			
		}
	}
	
}

/*
 * Builds and signs a new license that expires iDurationMonths calendar months from now, is bound
 * to the given MACs and module list, and carries a product name; sanityCheck then rejects missing
 * or placeholder fields before signing.
 */
package es.evsabex.ism.license;

import es.evsabex.ism.core.general.ISMException;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class LicenseBuilder {
	
	public static License createLicense(int iDurationMonths, List<String> allMacs, String aModuleList, String productName) throws LicenseException, ISMException, IOException {
		Calendar aCreation = new GregorianCalendar();
		
		LicenseProperties licProps = new LicenseProperties(aCreation, Calendar.MONTH, iDurationMonths, allMacs, aModuleList);
		licProps.put(LicenseProperties.PRODUCT_NAME, productName);
		
		licProps.sanityCheck();

		License aLicense = new License(licProps);
		return aLicense;
	}

}

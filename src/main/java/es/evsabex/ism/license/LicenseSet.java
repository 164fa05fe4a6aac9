/*
 * Loads every regular file in a directory as a signature-checked License and answers whether some
 * valid license covers a module. Positive answers are cached per module with the validation time
 * and the license expiry. A cached answer is reused for up to seven days while that expiry lies
 * ahead. Negative answers are not cached, so each one rescans all licenses. A static loading flag
 * is set while a constructor runs, and during that time hasValidLicenseForModule answers true.
 */
package es.evsabex.ism.license;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 
 * Superset of licenses. This encapsulate a set of
 * licenses. 
 */
public class LicenseSet {
	/**
	 * Null when the directory is null or cannot be listed.
	 */
	List<License> licenseList;
	
    /**
     * Keyed by module name; only successful validations are stored here.
     */
    HashMap<String, ValidationResult> lastValidations;
	
	// Don't cache this value.
	private static boolean loading;

	public LicenseSet(String dir) {
		loading = true;
		lastValidations = new HashMap<String, ValidationResult>();
        licenseList = loadLicenses(dir);
        loading = false;
    }
	
    public boolean hasValidLicenseForModule(String aModuleName) {
    	// If we're loading, return true.
    	if (loading) {
    		return true;
    	}

        // Cache
        boolean hasValidLic = isValidationInCacheStillGood(aModuleName);
        
        // On a cache miss, the first license that is valid and covers the module wins, and its
        // expiry is cached with the current time.
        if ((!hasValidLic) && (licenseList != null)) {
        	// Save last validation
        	for (License lic:licenseList) {
            	if (lic.isValid() && lic.isForModule(aModuleName)) {
            		hasValidLic = true;
            		try {
            			// If the expiry cannot be read, the positive answer is still returned but
            			// is not cached.
            			ValidationResult aResult = new ValidationResult(new Date(), lic.getExpiryDate());
            			lastValidations.put(aModuleName, aResult);
            		} catch (LicenseException e) {
            			
            		}
            		break;
            	}
        	}
        }
        return hasValidLic;
    }
    
    public LicenseCoverage getCoverage() {
    	// Starts empty and merges in the coverage of each valid license; invalid licenses add
    	// nothing.
    	LicenseCoverage coverage = new LicenseCoverage(null);
		for (License l:licenseList) {
			if (l.isValid()) {
				coverage = coverage.add(l.getCoverage());
			}
		}
		return coverage;
    }
    
    public SortedMap<String, String> getLicenseInfos() {
    	SortedMap<String, String> licMap = new TreeMap<String, String>();
    	for (License license:licenseList) {
    		try {
    			if (license.isValid()) {
       				// Keys are file names, so the map is sorted by file name. Invalid licenses are
       				// left out, and an exception records "???" as the product.
       				licMap.put(license.getName(), license.getProductName());
    			}
    		} catch (Exception e) {
    			licMap.put(license.getName(), "???");
    		}
    	}
    	return licMap;
    }
    
    public List<License> getLicenses() {
    	// A new list is returned, so callers cannot change the set's list, though the License
    	// objects themselves are shared.
    	ArrayList<License> clone = new ArrayList<License>(licenseList.size());
    	clone.addAll(licenseList);
    	return clone;
    }
    
    /**
     * Store validation result to cache.
     */
    private class ValidationResult {
    	public Date validationDate;
    	public Date expiry;
    	
    	public ValidationResult(Date dtVal, Date dtExp) {
    		this.validationDate = dtVal;
    		this.expiry = dtExp;
    	}
    }
    
    private boolean isValidationInCacheStillGood(String aModuleName) {
    	ValidationResult aResult = lastValidations.get(aModuleName);
    	if (aResult == null) {
    		// There was no result in cache
    		return false;
    	}
  	
    	// Cache results for 7 days
    	Calendar now = new GregorianCalendar();
    	Calendar oneWeekAgo = (Calendar) now.clone();
    	// For example, a result validated eight days ago is before oneWeekAgo, so the licenses are
    	// rescanned even though the cached license has not expired.
    	oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);
    	Date lastValidation = aResult.validationDate;
    	if (lastValidation.before(oneWeekAgo.getTime())) {
    		return false;
    	}
    	
    	// Are they expired?
    	if (aResult.expiry.after(now.getTime())) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public int size() {
    	return licenseList.size();
    }

	private List<License> loadLicenses(String licenseDir) {
		if (licenseDir == null) {
			return null;
		}

		File dir = new File(licenseDir);
		// list returns null when the path is not a directory that can be read.
		String[] fileList = dir.list();
        if (fileList == null) {
            return null;
        }

        LinkedList<License> aList = new LinkedList<License>();
		for (String fileName:fileList) {
			String fullName = dir + File.separator + fileName;
            try {
            	// Subdirectories are skipped. A file that fails to load or verify is reported on
            	// stderr and left out, and the remaining files are still loaded.
            	if ((new File(fullName)).isFile()) {
                    FileInputStream licFile = new FileInputStream(fullName);
                    License license = new License(licFile);
                    // The bare file name becomes the key used by getLicenseInfos.
                    license.setName(fileName);
                    aList.add(license);
                	System.out.println("[LicenceSet.loadLicenses(String)] Loaded license: " + fullName);
            	}
    		} catch (Exception e) {
    			System.err.println("[LicenceSet.loadLicenses(String)] Failed to load license from: " + fullName);
    			e.printStackTrace(System.err);
    		}
		}
        return aList;
	}	

}

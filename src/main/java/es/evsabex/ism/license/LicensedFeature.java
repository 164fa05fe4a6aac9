package es.evsabex.ism.license;

import es.evsabex.ism.i18n.GetText;

/**
 * Feature, or function, for which a license may be issued.
 */
public class LicensedFeature {
	
	private final String feature;
	
	public String toString()
	{
		return feature;
	}
	
	public String getLocalisedDescription() {
		return GetText.getString("LIMIT." + feature.toUpperCase());
	}
	
	public LicensedFeature(String type)
	{
		feature = type.trim();
	}
	
	
	/**
	 * Returns true if the given function is this feature
	 * or one of its sub-features.
	 * 
	 * @param function the function to check
	 * @return true if the function is covered
	 */
	public boolean covers(String function) {
		if (feature.equals(function)||function.startsWith(feature+".")) {
			return true;
		}
		return false;
	}
	
}

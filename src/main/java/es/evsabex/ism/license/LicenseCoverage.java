/*
 * Holds the features a license grants, parsed from a comma-separated string, and answers whether a
 * function name falls under any of them. Coverages of several licenses are merged by add into a
 * new instance, and no method changes the feature array after construction.
 */
package es.evsabex.ism.license;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicenseCoverage {
	
	private final LicensedFeature[] functions;
	
	public LicenseCoverage(String functions)
	{
		if (functions!=null)
		{
			// Parse the comma-separated feature list.
			String[] functionList = functions.split(",");
			this.functions = new LicensedFeature[functionList.length];
			for (int i=0;i<functionList.length;i++) {
				this.functions[i] = new LicensedFeature(functionList[i]);
			}
		} else {
			// A null list gives no features, so covers returns false for every function.
			this.functions = new LicensedFeature[0];
		}
	}
	
	private LicenseCoverage(LicensedFeature[] functions) {
		this.functions = functions;
	}

	public boolean covers(String function) {
		// The query is trimmed so that it matches the feature names, which LicensedFeature trims.
		function = function.trim();
		for (LicensedFeature t:functions) {
			if (t.covers(function)) {
				return true;
			}
		}
		return false;
	}
	
	public LicenseCoverage add(LicenseCoverage other) {
		// The merge goes through a HashSet, so the order of the result does not follow the order
		// in either source.
		Set<LicensedFeature> myFeatures = new HashSet<LicensedFeature>(Arrays.asList(functions));
		List<LicensedFeature> otherFeatures = Arrays.asList(other.functions);
		myFeatures.addAll(otherFeatures);
		LicensedFeature[] array = myFeatures.toArray(new LicensedFeature[0]);
		return new LicenseCoverage(array);
	}
	
	public String toString() {
		return Arrays.toString(functions);
	}
	
	public String getLocalisedDescription() {
		// Features are joined with ", "; an empty coverage gives an empty string.
		StringBuffer sb = new StringBuffer();
		String sep = "";

		for (LicensedFeature t:functions) {
			sb.append(sep);
			sb.append(t.getLocalisedDescription());
			// set after appending first element
			sep=", ";
		}
		return sb.toString();
	}
	
}

/*
 * An unchecked Error that carries, besides its message, the feature string whose use was refused.
 */
package es.evsabex.ism.constraint;

public class RestrictionError extends Error {

	private static final long serialVersionUID = 1L;
	private final String feature;
	
	public RestrictionError(String cause, String feature) {
		super(cause);
		this.feature = feature;
	}

	public String getFeature() {
		return feature;
	}
}

package es.evsabex.ism.winmenu;

/**
 * The answers to "the output file already exists".
 */
public enum OverwriteOptions {

	OVERWRITE("Overwrite"), SKIP("Skip");

	/** the choices offered, in the order of the answer's index */
	public static final OverwriteOptions[] OPTION_NAMES_SIMPLE = { OVERWRITE, SKIP };

	private final String m_aName;

	private OverwriteOptions(String aName) {
		m_aName = aName;
	}

	/**
	 * The choice at the index a dialog answered; SKIP when it was closed.
	 */
	public static OverwriteOptions parseInt(int iOption) {
		return iOption >= 0 && iOption < OPTION_NAMES_SIMPLE.length ? OPTION_NAMES_SIMPLE[iOption] : SKIP;
	}

	public String toString() {
		return m_aName;
	}

}

package es.evsabex.ism.core.general;

import es.evsabex.ism.i18n.GetText;

/**
 * Base of the library's exceptions: an error key of the texts bundle, the
 * cause and a detail. The message is the localised text of the key followed
 * by the detail.
 */
public class ISMException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String m_aErrorKey;

	private final String m_aDetail;

	public ISMException(String aErrorKey, Throwable aCause, String aDetail) {
		super(aErrorKey, aCause);
		m_aErrorKey = aErrorKey;
		m_aDetail = aDetail;
	}

	public String getErrorKey() {
		return m_aErrorKey;
	}

	public String getMessage() {
		String aText = GetText.getString(m_aErrorKey);
		return m_aDetail == null ? aText : aText + ": " + m_aDetail;
	}

}

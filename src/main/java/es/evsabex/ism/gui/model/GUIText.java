/*
 * Holds the texts shown by the signing and verification dialogs, each looked up once through
 * Messages when the class is first loaded. The values are then fixed for the rest of the run, so a
 * later change of the message source or locale does not reach these constants.
 */
package es.evsabex.ism.gui.model;

import es.evsabex.ism.gui.i18n.Messages;

public class GUIText {

    // Buttons
    public static final String OK = Messages.getString("GUI.OK");

    /**
     * Button labels and dialog texts are read-only constants; callers share the same String
     * instances.
     */
    public static final String CANCEL = Messages.getString("GUI.CANCEL");

    // Dialog messages
    public static final String CERTIFICATE_LIST = Messages
            .getString("GUI.CERT_LIST"); //$NON-NLS-1$

    public static final String SELECT_CERTIFICATE = Messages
            .getString("GUI.SELECT_CERT"); //$NON-NLS-1$

    public static final String VALUE = Messages.getString("GUI.VALUE");

    public static final String PROPERTY = Messages.getString("GUI.PROPERTY");

    public static final String PIN = Messages.getString("GUI.PIN");

    public static final String PASSWORD = Messages.getString("GUI.PASSWORD");

    public static final String PIN_LENGTH_INCORRECT = Messages
            .getString("GUI.PIN_LEN_INCORRECT");

    public static final String PIN_ENTRY_ERROR = Messages
            .getString("GUI.PIN_ENTRY_ERROR");

    public static final String ENTER_PIN_FOR = "";

    public static final String ENTER_PASSWORD_FOR = Messages
            .getString("GUI.ENTER_PASSWORD_FOR");

    public static final String RESULT_OF_SIGNATURE_VERIFICATION = Messages
            .getString("GUI.RESULT_OF_VERIF");

    public static final String SIGNATURE_VERIFICATION_RESULTS = Messages
            .getString("GUI.VERIF_RESULT");

    public static final String SIGNED_BY = Messages.getString("GUI.SIGNED_BY");

    public static final String SIGNED_ON = Messages.getString("GUI.DATE");

    public static final String EMAIL_ADDRESS = Messages.getString("GUI.EMAIL");

    public static final String CERTIFICATE_ISSUER = Messages
            .getString("GUI.CERT_ISSUER");

    public static final String VIEW_CERTIFICATES = Messages
            .getString("GUI.VIEW_CERTS");

    /**
     * Built by joining two message lookups with nothing in between, so any space or punctuation
     * between the verdict word and the explanation must come from the message texts themselves.
     */
    public static final String VERIFICATION_OK = Messages.getString("GUI.VALID")
            + Messages.getString("GUI.DOC_NOT_ALTERED_ETC");

    public static final String VERIFICATION_KO = Messages
            .getString("GUI.INVALID")
            + Messages.getString("GUI.DOC_ALTERED_ETC");

    public static final String USER_CANCELLED = Messages
            .getString("GUI.CANCELLED");
}

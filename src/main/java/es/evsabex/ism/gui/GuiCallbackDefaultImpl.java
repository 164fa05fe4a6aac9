/*
 * Answers the core's callback requests with Swing dialogs: PIN or password entry, confirmation and
 * certificate choice. setAsDefault registers one shared instance for all three roles in the
 * CallbackRegistry. When the user cancels a PIN or certificate dialog, the method throws an
 * ISMUserException with the USER.GENERIC_CANCEL key, so a cancel reaches callers as a user
 * exception rather than as a return value.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.callbacks.CallbackException;
import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.callbacks.CertificateSelectionCallback;
import es.evsabex.ism.core.callbacks.PinEntryCallback;
import es.evsabex.ism.core.callbacks.UserInformationCallback;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.ComboModelList;
import es.evsabex.ism.gui.model.GUIText;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Implementaci&oacute;n del callback para todo el sistema utilizando el modelo
 * gr&aacute;fico Swing. Aporta dialogos para la entrada de datos a interaccionar con
 * el usuario.
 *
 */
public class GuiCallbackDefaultImpl implements PinEntryCallback, UserInformationCallback, CertificateSelectionCallback {

	/**
	 * Registra los callbacks gr&aacute;ficos en el registro general de callbacks.
	 */
	public static void setAsDefault() {
		GuiCallbackDefaultImpl cbk = new GuiCallbackDefaultImpl();
		CallbackRegistry reg = CallbackRegistry.getInstance();
		reg.setCertSelectionCallback(cbk);
		reg.setPinEntryCallback(cbk);
		reg.setUserInformationCallback(cbk);
	}

	public String getPassword(PinDialog.EntryType what, String whatFor, String infoText) throws CallbackException, ISMUserException {
		String aUserPIN = PinDialog.display(what, whatFor, infoText);
		// The dialog reports a cancel by returning the GUIText.CANCEL text, which is compared here
		// without regard to case.
		if (aUserPIN.equalsIgnoreCase(GUIText.CANCEL)) {
			throw new ISMUserException("USER.GENERIC_CANCEL");
		}

		return aUserPIN;
	}

	public String getPin(String whatFor) throws CallbackException, ISMUserException {
		String message = Messages.getString("GuiCallbackDefaultImpl.A_PIN_IS_REQUIRED");
		// whatFor fills the placeholder of the translated message, which then becomes the dialog's
		// info text.
		message = String.format(message, whatFor);
		return getPassword(PinDialog.EntryType.PIN, whatFor, message);
	}

	public boolean getConfirmation(String category, String message, boolean mayCancel) throws CallbackException {
		return MessageBox.display(category, message, mayCancel);
	}

	// Selecci&oacute;n de certificado mediante dialogo
	public int selectCertificate(List<X509Certificate> certList) throws CallbackException, ISMUserException
    {
		ComboModelList comboList = new ComboModelList();
        for (X509Certificate cert : certList)
        {
			try {
				// Certificates are added in list order, so the index the dialog returns also
				// indexes certList. A single wrapping failure aborts the whole selection with a
				// CallbackException.
				comboList.add(new CertificateWrapper(cert));
			} catch (ISMSystemException e) {
				throw new CallbackException(e, Messages.getString("GuiCallbackDefaultImpl.CERT_ERROR"));
			}
		}

    	int aIndex = CertificatesDialog.display(comboList, true);
        // -1 means the dialog was closed without a choice.
        if (aIndex == -1) {
			throw new ISMUserException("USER.GENERIC_CANCEL");
		}

        return aIndex;
    }
}

/*
 * Shows the given signature field names in a selection dialog followed by two extra rows, one for
 * the default field and one for no field, and turns the chosen row into the value the signature
 * code expects: the field's own index, DEFAULT, NONE, or a cancel exception.
 */
package es.evsabex.ism.winmenu;

import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.gui.model.ComboModelList;
import es.evsabex.ism.sig.formats.SignatureFieldSelectionCallback;
import es.evsabex.ism.winmenu.i18n.Messages;

import java.util.ArrayList;

/**
 *  Lets the user choose a signature field.
 */
public class FieldCallbackImpl implements SignatureFieldSelectionCallback {

    /** {@inheritDoc} */
    public int selectSignatureField( ArrayList<String> signatureFields ) throws ISMUserException {
    	ComboModelList comboList = new ComboModelList();
    	for (String s:signatureFields) {
    		comboList.add(s);
    	}
    	// These two extra rows are always the last two, which is how the index checks below tell
    	// them apart from real fields.
    	comboList.add(Messages.getString("CLICK.SELECT_FIELD_DEFAULT"));
    	comboList.add(Messages.getString("CLICK.SELECT_FIELD_NONE"));
    	
        int iFieldIndex = SignatureFieldsDialog.display(comboList, true);
        
        // The dialog returning -1 is treated as a cancel and surfaces as a user exception rather
        // than a return value.
        if (iFieldIndex == -1) {
        	throw new ISMUserException("USER.GENERIC_CANCEL");
        }
        
		// With fields A and B, rows 0 and 1 return themselves, row 2 returns DEFAULT and row 3
		// returns NONE.
		if (iFieldIndex == comboList.size() - 1) {
			return NONE;
		} else if (iFieldIndex == comboList.size() - 2) {
			return DEFAULT;
		} else {
			return iFieldIndex;
		}
    }
}

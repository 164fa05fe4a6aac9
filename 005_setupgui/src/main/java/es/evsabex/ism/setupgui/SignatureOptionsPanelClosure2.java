package es.evsabex.ism.setupgui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An implementation of ChangeListener to detect when the checkboxes with 
 * relevant side-effect on other controls (namely chkAddTimeStamp) change their 
 * state.
 */
final class SignatureOptionsPanelClosure2 implements ChangeListener {

        final SignatureOptionsPanel owner; 

        SignatureOptionsPanelClosure2(SignatureOptionsPanel owner) {
            this.owner = owner;
        }

        public void stateChanged(ChangeEvent evt) {
            owner.relevantCheckboxChanged(evt);
        }
    }

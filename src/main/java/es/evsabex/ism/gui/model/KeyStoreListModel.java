/*
 * Fills a Swing list model with one KeyStoreConfig per preference whose key starts with the key
 * store prefix, and finds an entry by its setup value.
 */
package es.evsabex.ism.gui.model;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultListModel;

public class KeyStoreListModel extends DefaultListModel {

    public KeyStoreListModel() {
        try {
            ISMPreferences prefs = ISMPreferences.getInstance();
            Properties props = prefs.getAllProperties();
            // Iterating a HashSet copy means the list order follows hash order, not the order in
            // the preferences.
            Set<Object> keys = new HashSet<Object>(props.keySet());
            for (Object k : keys) {
                String keyName = k.toString();
                // The prefix is stripped to form the display name: key "core.KeyStore.Card" with
                // value "PKCS11,lib" gives an entry named "Card" of type "PKCS11".
                if (keyName.startsWith("core.KeyStore.")) {
                    KeyStoreConfig cfg = new KeyStoreConfig(
                            keyName.substring("core.KeyStore."
                                    .length()),
                            prefs.getStringProperty(keyName));
                    addElement(cfg);
                }
            }
        } catch (ISMSystemException e) {
            // Preferences unavailable: the list is left as loaded so far
        }
    }

    @SuppressWarnings("unchecked")
    public KeyStoreConfig findByValue(String value) {
        // Linear scan over the list: returns the first entry whose trimmed setup value equals the
        // argument exactly, or null when none matches or the list is empty. Only the stored side
        // is trimmed, so the caller must pass an already trimmed value.
        Enumeration<KeyStoreConfig> elements = elements();
        KeyStoreConfig config;
        do {
            if (!elements.hasMoreElements()) {
                return null;
            }
            config = elements.nextElement();
        } while (!config.getSetupValue().trim().equals(value));
        return config;
    }
}

/*
 * Lists the configured keystores in a single-selection list, preselects the one the core.KeyStore
 * preference names, and shows the selected entry's HTML details under the list. The constructor
 * reads the preference once and keeps the matching entry as current. hasChanged compares the
 * selection with it, and savePreferences writes the selection back and makes it current. A setup
 * page can therefore ask hasChanged before it saves.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.KeyStoreConfig;
import es.evsabex.ism.gui.model.KeyStoreListModel;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The keystores offered by the settings (core.KeyStore.&lt;name&gt;), with
 * the active one (core.KeyStore) selected and the details of the selected one.
 */
public class KeyStorePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final KeyStoreListModel model = new KeyStoreListModel();

	private final JList lstKeyStores = new JList(model);

	private final JLabel lblDetails = new JLabel();

	/**
	 * Entry matching the stored preference, or null when none matches or reading failed;
	 * hasChanged compares by identity, so it must be an object taken from the model.
	 */
	private KeyStoreConfig current;

	public KeyStorePanel() {
		setLayout(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		lstKeyStores.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstKeyStores.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				showDetails();
			}
		});
		add(new JScrollPane(lstKeyStores), BorderLayout.CENTER);
		add(lblDetails, BorderLayout.SOUTH);
		try {
			String value = ISMPreferences.getInstance().getStringProperty("core.KeyStore", "");
			current = model.findByValue(value.trim());
		} catch (Exception e) {
			current = null;
		}
		// The listener is already registered, so selecting the stored entry here also fills the
		// details label; a null current leaves nothing selected and the label empty.
		lstKeyStores.setSelectedValue(current, true);
	}

	private void showDetails() {
		KeyStoreConfig selected = (KeyStoreConfig) lstKeyStores.getSelectedValue();
		lblDetails.setText(selected == null ? "" : selected.toHtml());
	}

	/**
	 * Whether another keystore than the active one is selected.
	 */
	public boolean hasChanged() {
		Object selected = lstKeyStores.getSelectedValue();
		return selected != null && selected != current;
	}

	/**
	 * Saves the selected keystore as the active one.
	 * 
	 * @return true on success
	 */
	public boolean savePreferences() {
		KeyStoreConfig selected = (KeyStoreConfig) lstKeyStores.getSelectedValue();
		Properties props = new Properties();
		// A selection is required here, since its setup value is read directly.
		props.put("core.KeyStore", selected.getSetupValue());
		try {
			SetupUtils.savePreferences(null, props);
			// Only a successful save makes the selection current, so hasChanged returns false
			// afterwards.
			current = selected;
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, Messages.getString("ProxyPanel.ERROR") + e.toString(), "Keystores",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

}

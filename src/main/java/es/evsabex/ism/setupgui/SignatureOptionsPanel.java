/*
 * Lets the user edit the signature preferences: attached or detached signing, whether to add a
 * time stamp and from which URL, and whether to check revocation. The constructor builds the
 * widgets, fills them from the `ISMPreferences` singleton and then enables or disables the URL
 * field to match the time stamp checkbox. A change listener on that checkbox keeps the URL field
 * in step afterwards. The host calls `hasValidData` before `savePreferences`, which writes the
 * values as string properties through `SetupUtils`.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.i18n.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A gui component to configure the user preferences for the signature process
 * in the preferences dialog.
 *
 */
public class SignatureOptionsPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = 1L;
	
	/**
     * Creates the panel and loads the stored preferences into it.
     */
    public SignatureOptionsPanel() {
    	
        // The widget fields are null until `initComponents` runs, so it must come before
        // `loadPreferences`.
        initComponents();
        
        // Get the persisted preferences and put them into the gui elements
        try {
            // If a lookup throws partway, the values already set stay and the rest keep their
            // defaults from `initComponents`.
            loadPreferences();
        }
        catch (ISMSystemException e) {
            // preferences unavailable: keep the component defaults
        }

        // `setSelected` fires a change event only when the state actually changes. Loading `false`
        // over the default `false` fires nothing, so the enabled state is synced explicitly here.
        setEditableState();
    }

    /**
     * Selects the button whose action command equals the stored value. If none match, the group
     * keeps its current selection. For example, "detached" selects `radDetached`, while an unknown
     * value such as "foo" leaves `radAttached` selected.
     */
    private void setRadioButtonFromProperty(ButtonGroup buttonGroup,
            String propertyName, String defaultProperty) throws ISMSystemException {
        final ISMPreferences prefs = ISMPreferences.getInstance();
        final String value = prefs.getStringProperty(propertyName, defaultProperty);
        final Enumeration<AbstractButton> enumeration  = buttonGroup.getElements();
        while(enumeration .hasMoreElements()) {
            final AbstractButton button = enumeration.nextElement();
            if (button.getActionCommand().equals(value)) {
                button.setSelected(true);
                break;
            }
        }
    }

    /**
     * The URL field is editable only while time stamping is on.
     */
    private void setEditableState() {
        txtTSAUrl.setEnabled(chkAddTimeStamp.isSelected());
     }
    
    /**
     * Checks that the time stamp URL is valid when time stamping is enabled,
     * highlighting the related fields in red otherwise.
     * @return true if the field values are valid.
     */
    public boolean hasValidData() {
        boolean isValid = true; 
        final String tsaUrl = txtTSAUrl.getText();
           // The URL is checked only when time stamping is on. Otherwise its text is ignored and
           // both fields go back to black.
           if (chkAddTimeStamp.isSelected()) {
               try {
                   // This checks syntax only and makes no connection. An empty field has no
                   // protocol and throws, so time stamping with a blank URL is invalid.
                   new URL(tsaUrl);
                   chkAddTimeStamp.setForeground(Color.black);
                   txtTSAUrl.setForeground(Color.black);
               } catch (MalformedURLException e) {
                   isValid = false;
                   chkAddTimeStamp.setForeground(Color.red);
                   txtTSAUrl.setForeground(Color.red);
               }
            } else {
                chkAddTimeStamp.setForeground(Color.black);
                txtTSAUrl.setForeground(Color.black);
           }
        return isValid;
    }

    /**
     * Gets the persisted preferences and put them into the gui elements.
     * @throws es.evsabex.ism.core.general.ISMSystemException
     */
    public void loadPreferences() throws ISMSystemException {
        final ISMPreferences prefs = ISMPreferences.getInstance();

        // Configure the signature mode: attached or detached
        setRadioButtonFromProperty(grpSignatureMode, "clicksign.SignMode", "detached");
        
        // Configure the panel according to the current preferences stored in the configuration
        // file
        chkAddTimeStamp.setSelected(prefs.getBooleanProperty("core.TSAClientActive", false));
        txtTSAUrl.setText(prefs.getStringProperty("core.TSAUrl", "")); 
        String verifRevocationDefault = "default";
        String verifRevocation = prefs.getStringProperty("core.VerifyRevocation", verifRevocationDefault);
        // Any stored value other than "none" ticks the box, and saving writes only "default" or
        // "none". So a stored value such as "other" becomes "default" after a load and save.
        chkVerifyRevocation.setSelected(!verifRevocation.equals("none"));
    }

    /**
     * Save the values entered by the user in the form.
     * @return <code>true</code> on success or <code>false</code> otherwise
     */
    public boolean savePreferences() {
    	boolean ok = true;
        final Properties props = new Properties();
        // `getSelection` is not null here, because `radAttached` starts selected and a
        // `ButtonGroup` cannot be cleared by clicking.
        props.put("clicksign.SignMode", grpSignatureMode.getSelection().getActionCommand());
        props.put("core.TSAClientActive", Boolean.toString(chkAddTimeStamp.isSelected()));
        // "core.TSAUrl" is put into the properties only when time stamping is on.
        if (chkAddTimeStamp.isSelected())
            props.put("core.TSAUrl", txtTSAUrl.getText());
        String verifRevocation = chkVerifyRevocation.isSelected() ? "default" : "none";
        props.put("core.VerifyRevocation", verifRevocation);
        // Any exception from saving is reported in a dialog and makes the method return false
        // rather than propagate.
        try {
            SetupUtils.savePreferences(null, props);
        } catch (Exception ex) {
            // The message uses the "ProxyPanel.ERROR" text with the exception's `toString`
            // appended, under a fixed title.
            JOptionPane.showMessageDialog(this,
                    Messages.getString("ProxyPanel.ERROR") + ex.toString(),
                    "Signature Options", JOptionPane.ERROR_MESSAGE);
            ok = false;
        }
        return ok;
    }
    
    /**
     * Builds a GridBag layout with rows 0 to 4: the mode label, both radio buttons side by side,
     * the time stamp checkbox, the URL field and the revocation checkbox.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
        grpSignatureMode = new ButtonGroup();
        lblSignatureMode = new JLabel();
        radAttached = new JRadioButton();
        radDetached = new JRadioButton();
        chkAddTimeStamp = new JCheckBox();
        txtTSAUrl = new JTextField();
        chkVerifyRevocation = new JCheckBox();

        setAlignmentX(0.0F);
        setAlignmentY(0.0F);
        setMinimumSize(new java.awt.Dimension(400, 350));
        setPreferredSize(new java.awt.Dimension(400, 350));
        setLayout(new GridBagLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        lblSignatureMode.setText(bundle.getString("SignatureOptionsPanel.lblSignatureMode.text"));
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(16, 4, 4, 4);
        add(lblSignatureMode, gridBagConstraints);

        grpSignatureMode.add(radAttached);
        // Starting with a selection keeps `grpSignatureMode.getSelection()` from being null in
        // `savePreferences`.
        radAttached.setSelected(true);
        radAttached.setText(bundle.getString("SignatureOptionsPanel.radAttached.text"));
        // These action commands are the exact strings stored under "clicksign.SignMode" and
        // matched by `setRadioButtonFromProperty`.
        radAttached.setActionCommand("attached");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 24, 4, 4);
        add(radAttached, gridBagConstraints);

        grpSignatureMode.add(radDetached);
        radDetached.setText(bundle.getString("SignatureOptionsPanel.radDetached.text"));
        radDetached.setActionCommand("detached");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 4, 4, 4);
        add(radDetached, gridBagConstraints);

        chkAddTimeStamp.setText(bundle.getString("SignatureOptionsPanel.chkAddTimeStamp.text"));
        // This listener makes every checkbox state change update the URL field's enabled state.
        chkAddTimeStamp.addChangeListener(new RelevantCheckboxListener(this));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 4, 4, 4);
        add(chkAddTimeStamp, gridBagConstraints);

        txtTSAUrl.setColumns(20);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(4, 24, 4, 4);
        add(txtTSAUrl, gridBagConstraints);

        chkVerifyRevocation.setText(bundle.getString("SignatureOptionsPanel.chkVerifyRevocation.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The last row takes all spare vertical space, which keeps the rows above packed at the
        // top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(8, 4, 12, 4);
        add(chkVerifyRevocation, gridBagConstraints);

    }// </editor-fold>
    //GEN-END:initComponents

    // Called by the listener RelevantCheckboxListener
    final void relevantCheckboxChanged(ChangeEvent evt) {
        // The event is not used; the state is re-read from the checkbox.
        setEditableState();
    }

    /**
     * An implementation of ChangeListener to detect when the checkboxes with 
     * relevant side-effect on other controls (namely chkAddTimeStamp) change their 
     * state.
     */
    static final class RelevantCheckboxListener implements ChangeListener {

        /**
         * The panel whose state this listener updates.
         */
        final SignatureOptionsPanel owner; 

        RelevantCheckboxListener(SignatureOptionsPanel owner) {
            this.owner = owner;
        }

        /**
         * Fires on any change of the checkbox model, including rollover and press, not only
         * selection. `setEditableState` is idempotent, so the extra calls are harmless.
         */
        public void stateChanged(ChangeEvent evt) {
            owner.relevantCheckboxChanged(evt);
        }
    }

//GEN-BEGIN:variables
    // Variables declaration - do not modify
    private ButtonGroup grpSignatureMode;
    /**
     * Its selection drives both the enabled state of `txtTSAUrl` and whether the URL is validated
     * and saved.
     */
    private JCheckBox chkAddTimeStamp;
    private JCheckBox chkVerifyRevocation;
    private JLabel lblSignatureMode;
    private JRadioButton radAttached;
    private JRadioButton radDetached;
    /**
     * Holds the time stamp server URL and is enabled only while `chkAddTimeStamp` is selected.
     */
    private JTextField txtTSAUrl;
    // End of variables declaration//GEN-END:variables

    }

/*
 * Describes one configured key store by a display name, a key store type and a free-form
 * configuration string. It converts between the stored "type,config" setup value and its parts,
 * and renders itself as plain or HTML text for display.
 */
package es.evsabex.ism.gui.model;

import es.evsabex.ism.gui.i18n.Messages;

public class KeyStoreConfig {

    private String name;

    private String ksType;

    private String config;

    public KeyStoreConfig(String name, String value) {
        // The limit of 2 splits only at the first comma, so "JKS,/a/b.jks,x" gives type "JKS" and
        // config "/a/b.jks,x"; a value with no comma leaves config empty.
        String[] cfgValues = value.split(",", 2);
        this.name = name;
        this.ksType = cfgValues[0];
        this.config = (cfgValues.length > 1) ? cfgValues[1] : "";
    }

    public KeyStoreConfig(String name, String ksType, String config) {
        this.name = name;
        this.ksType = ksType;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    /**
     * Rejoins type and config; for a value with no comma this yields "JKS," rather than the
     * original "JKS".
     */
    public String getSetupValue() {
        return ksType + "," + config;
    }

    public String toString() {
        return String.format("%1$s (%2$s)", name, ksType);
    }

    public String toHtml() {
        String format = "<html>" + "<body>"
                + "<p style='font-family: Tahoma, sans; margin-top: 0'>"
                + "<b>%1$s:</b> %2$s<br>" + "<b>%3$s:</b> %4$s<br>"
                + "<b>%5$s:</b> %6$s<br>" + "</p>" + "</body>" + "</html>";
        return String.format(format, Messages
                        .getString("KeyStoreConfig.7"),  //$NON-NLS-1$
                name,
                Messages.getString("KeyStoreConfig.8"),  //$NON-NLS-1$
                ksType,
                Messages.getString("KeyStoreConfig.9"),  //$NON-NLS-1$
                config);
    }
}

package es.evsabex.ism.gui.model;

/**
 * This class contains the information data.
 * 
 */
public class AboutData {

    private final String appName;

    private final String version;

    private final String info;

    /**
     * Constructor.
     * 
     * @param appName
     *            the application name
     * @param version
     *            the version
     * @param info
     *            the description
     */
    public AboutData(final String appName,
            final String version,
            final String info) {
        this.appName = appName;
        this.version = version;
        this.info = info;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersion() {
        return version;
    }

    public String getInfo() {
        return info;
    }

}

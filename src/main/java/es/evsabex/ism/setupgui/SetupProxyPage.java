/*
 * Wraps a ProxyPanel in the common page frame and hands it both the validation, whose result shows
 * in the bottom bar, and the saving.
 */
package es.evsabex.ism.setupgui;

/**
 * Setup page of the network: the proxy.
 */
public class SetupProxyPage extends PanelSetupPage {

	private static final long serialVersionUID = 1L;

	private final ProxyPanel pnlProxy;

	public SetupProxyPage() {
		this(new ProxyPanel());
	}

	/**
	 * Taking the panel as an argument lets the same instance go to super and into the field.
	 */
	private SetupProxyPage(ProxyPanel panel) {
		super("SetupDialog.pageProxy.TabConstraints.tabTitle", panel, "SetupProxyPage.pnlBottom.infoText");
		pnlProxy = panel;
	}

	@Override
	public boolean isPageValid() {
		return showValidity(pnlProxy.hasValidData());
	}

	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		return pnlProxy.savePreferences();
	}

}

/*
 * Wraps a SignatureOptionsPanel in the common page frame. The panel checks validity, which is
 * reported in the bottom bar, and OK or Apply saves the panel's preferences, whichever button was
 * used.
 */
package es.evsabex.ism.setupgui;

/**
 * Setup page of the signature options: signature mode, time stamp and
 * revocation checks.
 */
public class SetupSignatureOptionsPage extends PanelSetupPage {

	private static final long serialVersionUID = 1L;

	private final SignatureOptionsPanel pnlSignatureOptions;

	public SetupSignatureOptionsPage() {
		this(new SignatureOptionsPanel());
	}

	/**
	 * The panel is a parameter so that the instance given to super is the one kept.
	 */
	private SetupSignatureOptionsPage(SignatureOptionsPanel panel) {
		super("SetupDialog.pageSignatureOptions.TabConstraints.tabTitle", panel,
				"SetupSignatureOptionsPage.pnlBottom.infoText");
		pnlSignatureOptions = panel;
	}

	@Override
	public boolean isPageValid() {
		return showValidity(pnlSignatureOptions.hasValidData());
	}

	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		return pnlSignatureOptions.savePreferences();
	}

}

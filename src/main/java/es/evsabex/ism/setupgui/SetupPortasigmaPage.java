package es.evsabex.ism.setupgui;

/**
 * Setup page of PortaSigma, whose programs have settings of their own
 * (uploader.properties): it adds none here.
 */
public class SetupPortasigmaPage extends PanelSetupPage {

	private static final long serialVersionUID = 1L;

	public SetupPortasigmaPage() {
		super("SetupDialog.pagePortasigma.TabConstraints.tabTitle", null, "SetupPortasigmaPage.pnlBottom.infoText");
	}

	@Override
	public boolean isPageValid() {
		return true;
	}

	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		return true;
	}

}

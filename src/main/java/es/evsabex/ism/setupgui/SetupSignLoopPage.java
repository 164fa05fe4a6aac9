package es.evsabex.ism.setupgui;

import es.evsabex.ism.gui.SignLoopPanel;

/**
 * Setup page of the sign loop: its inbox and outbox folders.
 */
public class SetupSignLoopPage extends PanelSetupPage {

	private static final long serialVersionUID = 1L;

	private final SignLoopPanel pnlSignLoop;

	public SetupSignLoopPage() {
		this(new SignLoopPanel());
	}

	private SetupSignLoopPage(SignLoopPanel panel) {
		super("SignLoopPanel.SIGNLOOP_SETUP", panel, "SetupSignLoopPage.pnlBottom.infoText");
		pnlSignLoop = panel;
	}

	/**
	 * The inbox and outbox must be existing, different folders.
	 */
	@Override
	public boolean isPageValid() {
		return pnlSignLoop.containsValidData();
	}

	@Override
	public boolean doPageOkOrApply(boolean isOk) {
		return pnlSignLoop.save();
	}

}

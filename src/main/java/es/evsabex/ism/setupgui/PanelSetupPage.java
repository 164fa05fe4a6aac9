package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A setup page made of a title, the panel of its settings and the bottom bar,
 * as SetupKeystorePage is.
 */
abstract class PanelSetupPage extends JPanel implements SetupPage {

	private static final long serialVersionUID = 1L;

	protected static final ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");

	private final EventForwarder forwarder = new EventForwarder(this);

	private final SetupPageBottom pnlBottom = new SetupPageBottom();

	/**
	 * @param panel the settings, or null for a page without any
	 */
	PanelSetupPage(String titleKey, Component panel, String infoKey) {
		setMinimumSize(new java.awt.Dimension(400, 400));
		setPreferredSize(new java.awt.Dimension(400, 400));
		setLayout(new BorderLayout());
		SetupPageTitle pnlTitle = new SetupPageTitle();
		pnlTitle.setTitle(bundle.getString(titleKey));
		add(pnlTitle, BorderLayout.PAGE_START);
		if (panel != null) {
			add(panel, BorderLayout.CENTER);
		}
		pnlBottom.setInfoText(bundle.getString(infoKey));
		pnlBottom.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				forwarder.actionPerformed(evt);
			}
		});
		add(pnlBottom, BorderLayout.PAGE_END);
	}

	public void addActionListener(ActionListener l) {
		forwarder.addActionListener(l);
	}

	public void removeActionListener(ActionListener l) {
		forwarder.removeActionListener(l);
	}

	/**
	 * Says in the bottom bar whether the data are valid or highlighted as wrong.
	 */
	protected boolean showValidity(boolean isValid) {
		pnlBottom.setInfoText(bundle.getString(isValid ? "CONFIGURATION_DATA_OK" : "THE_HIGHLIGHTED_FIELDS_HAVE_ERRORS"));
		return isValid;
	}

}

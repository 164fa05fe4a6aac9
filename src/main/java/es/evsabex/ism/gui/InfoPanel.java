/*
 * Builds a white, padded panel with a read-only HTML pane in the centre and a right-aligned
 * version label below it; setInfoText and setVersion fill them after construction.
 */
package es.evsabex.ism.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The body of an "about" dialog: an HTML text, whose links open in the
 * browser, and the version.
 */
public class InfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JEditorPane txtInfo = new JEditorPane("text/html", "");

	private final JLabel lblVersion = new JLabel("", SwingConstants.RIGHT);

	public InfoPanel() {
		super(new BorderLayout());
		setBackground(Color.white);
		setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		txtInfo.setEditable(false);
		// The pane is not opaque, so the panel's white background shows through the text.
		txtInfo.setOpaque(false);
		txtInfo.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent aEvent) {
				if (aEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						// A failure to open the browser is swallowed: the link stays visible, but
						// clicking it does nothing.
						DesktopIntegration.openBrowser(aEvent.getURL().toString());
					} catch (Exception e) {
						// no browser: the link is only shown
					}
				}
			}
		});
		add(txtInfo, BorderLayout.CENTER);
		add(lblVersion, BorderLayout.SOUTH);
	}

	public void setInfoText(String aHtml) {
		// The text is wrapped in html tags here, so callers pass only the inner markup.
		txtInfo.setText("<html>" + aHtml + "</html>");
	}

	public void setVersion(String aVersion) {
		lblVersion.setText(aVersion);
	}

}

/*
 * Shows one page title in a bold label two points larger than the default label font, padded by
 * eight pixels on each side; setTitle replaces the text.
 */
package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Title at the top of a setup page.
 */
public class SetupPageTitle extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel lblTitle = new JLabel();

	public SetupPageTitle() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, lblTitle.getFont().getSize2D() + 2));
		add(lblTitle, BorderLayout.CENTER);
	}

	public void setTitle(String title) {
		lblTitle.setText(title);
	}

}

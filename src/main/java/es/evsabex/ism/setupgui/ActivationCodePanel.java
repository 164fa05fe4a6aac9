package es.evsabex.ism.setupgui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.gui.model.PropertyTableModel;
import es.evsabex.ism.license.LicenseSet;

import java.awt.BorderLayout;
import java.io.File;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The activation code the user enters, and the table of the licences
 * installed in core.LicenseDir.
 */
public class ActivationCodePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** four groups of four letters or digits, separated by dashes */
	private static final String CODE_FORMAT = "[A-Za-z0-9]{4}(-[A-Za-z0-9]{4}){3}";

	private final JTextField txtCode = new JTextField(20);

	private final PropertyTableModel licenses = new PropertyTableModel();

	private final JTable tblLicenses = new JTable(licenses);

	public ActivationCodePanel() {
		setLayout(new BorderLayout(8, 8));
		setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		JPanel pnlCode = new JPanel(new BorderLayout(8, 8));
		pnlCode.add(new JLabel("Code:"), BorderLayout.WEST);
		pnlCode.add(txtCode, BorderLayout.CENTER);
		add(pnlCode, BorderLayout.NORTH);
		add(new JScrollPane(tblLicenses), BorderLayout.CENTER);
		reloadLicenseTable();
	}

	public String getCode() {
		return txtCode.getText().trim();
	}

	public static boolean isEmptyCode(String code) {
		return code == null || code.trim().length() == 0;
	}

	/**
	 * An empty code, or one in the format of activation codes.
	 */
	public static boolean isValidCode(String code) {
		return isEmptyCode(code) || code.trim().matches(CODE_FORMAT);
	}

	/**
	 * Reads the licences of core.LicenseDir into the table.
	 */
	public void reloadLicenseTable() {
		File dir = null;
		try {
			dir = ISMPreferences.getInstance().getPathProperty("core.LicenseDir");
		} catch (Exception e) {
			// no settings: no licences
		}
		if (dir != null && dir.isDirectory()) {
			licenses.setProperties(new LicenseSet(dir.getPath()).getLicenseInfos());
		} else {
			licenses.setProperties(new TreeMap<String, String>());
		}
		tblLicenses.revalidate();
		tblLicenses.repaint();
	}

}

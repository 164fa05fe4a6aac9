/*
 * Shows a non-resizable about box titled with the manufacturer's application name, with a logo
 * image above a read-only, word-wrapped warning text on a white panel. The constructor builds
 * everything through initComponents and packs the dialog to fit, so callers only have to make it
 * visible. A click on the dialog or on the text hides and disposes it. main opens it on the event
 * dispatch thread under a hidden parent frame and ends the JVM when the window is closed.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class Bit4idAbout extends JDialog {

	private static final long serialVersionUID = 1L;
	/** Text - Warning de uso seguro para el usuario */
	private final static String TXT_WARNING = Messages.getString("BIT4ID.WARNING");
	/**
	 * Both texts are read once, when the class is initialized, so a later change of locale or
	 * manufacturer does not reach dialogs created afterwards.
	 */
	private final static String TITLE = ManufacturerFactory.getInstance().getApplicationName();

    private JLabel lblLogo;
    private JPanel pnlMain;
    private JTextArea txtWarning;
	/** Creates the dialog. */
    public Bit4idAbout(Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
    }

    private void initComponents()
    {
        pnlMain = new JPanel();
        lblLogo = new JLabel();
        txtWarning = new JTextArea();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(TITLE);
		setLocationByPlatform(true);
		setModal(true);
		setResizable(false);
		// Clicks outside the text area, such as on the logo, reach this listener. The text area
		// handles its own mouse events, so it gets its own listener below and a click anywhere
		// closes the dialog.
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				formMouseClicked(evt);
			}
		});
        pnlMain.setBackground(Color.white);
        pnlMain.setLayout(new BorderLayout());
        // The absolute classpath path does not depend on this class's package. If the resource is
        // absent, getResource returns null and building the ImageIcon fails.
        lblLogo.setIcon(new ImageIcon(getClass().getResource("/es/evsabex/ism/gui/about-pdfirma.jpg")));
        pnlMain.add(lblLogo, BorderLayout.NORTH);
        txtWarning.setColumns(20);
        txtWarning.setEditable(false);
        txtWarning.setFont(new Font("Tahoma", Font.PLAIN, 10));
        txtWarning.setLineWrap(true);
        txtWarning.setRows(5);
        txtWarning.setText(TXT_WARNING);
        txtWarning.setWrapStyleWord(true);
        txtWarning.setAutoscrolls(false);
        txtWarning.setFocusable(false);
		txtWarning.setMargin(new Insets(8, 16, 8, 16));
        // Not opaque, so the white panel background shows behind the text.
        txtWarning.setOpaque(false);
        txtWarning.setRequestFocusEnabled(false);
        txtWarning.setVerifyInputWhenFocusTarget(false);
		txtWarning.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				formMouseClicked(evt);
			}
		});
        pnlMain.add(txtWarning, BorderLayout.CENTER);
        getContentPane().add(pnlMain, BorderLayout.CENTER);
        // pack sizes the dialog to the logo plus the text area's preferred size of 5 rows by 20
        // columns, and setResizable(false) keeps that size.
        pack();
    }

	/**
	 * Shared by both click listeners. dispose frees the window's native resources once it is
	 * hidden.
	 */
	private void formMouseClicked(MouseEvent evt) {
		setVisible(false);
		dispose();
	}

    /**
    * @param args the command line arguments
     */
    public static void main(String args[])
    {
		// Swing components are created on the event dispatch thread. The JFrame only serves as
		// parent and is never shown. windowClosing calls System.exit so that closing the dialog
		// from its title bar ends the process.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
                Bit4idAbout dialog = new Bit4idAbout(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}

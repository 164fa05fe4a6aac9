/*
 * A Swing panel edits the options for a visible PDF signature: an enable check box, a page choice,
 * position, size and offset fields, an optional image file and an info check box. The constructor
 * builds the widgets, fills them from ISMPreferences through VisibleSignatureOptions, then calls
 * setEditableState. That method enables the detail controls through the license-annotated
 * activatePanel; if that call throws, it disables them and can show a notice. hasValidData colours
 * invalid fields red and reports whether all of them passed, and savePreferences writes the values
 * back as properties through SetupUtils. The static visibleLicense flag, set after a successful
 * activation, decides whether savePreferences writes the detail keys or only the enable flag and
 * page choice.
 */
package es.evsabex.ism.setupgui;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.FileNameExtensionFilter;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.license.LicensedFeature;
import es.evsabex.ism.sig.formats.VisibleSignatureOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class VisibleSignaturePanel extends JPanel {
    /**
     * Shared resource bundle, loaded once in the static block. butSelectImageActionPerformed reads
     * the IMAGE key from it, while initComponents loads the same bundle again into a local
     * variable.
     */
    private static final ResourceBundle messages;
    /**
     * Static, so every instance shares it. It becomes true the first time activatePanel returns
     * without throwing, and nothing shown sets it back. savePreferences writes the position, size,
     * offset, info and image keys only while it is true.
     */
    private static boolean visibleLicense = false;
    /**
     * Holds radFirst, radLast and radAll. Each button's action command ("first", "last", "all") is
     * the value stored under sig.Pdf.SignaturePosition and the value matched when loading.
     * radFirst starts selected and clicking never clears a group's selection, so getSelection()
     * returns a button when savePreferences asks for it.
     */
    private ButtonGroup grpSignaturePosition;
    private JLabel lblNoLicense;
    private JLabel lblOffset;
    private JLabel lblPosition;
    private JLabel lblSize;
    private JLabel lblXOffset;
    private JLabel lblXPos;
    private JLabel lblXSize;
    private JLabel lblYOffset;
    private JLabel lblYPos;
    private JLabel lblYSize;
    private JPanel pnlImage;
    private JPanel pnlLicenseNotification;
    private JPanel pnlOffset;
    private JPanel pnlPageSelector;
    private JPanel pnlPosition;
    private JPanel pnlPositioning;
    private JPanel pnlSize;
    private JRadioButton radAll;
    private JRadioButton radFirst;
    private JRadioButton radLast;
    private JCheckBox chkImage;
    private JTextField txtImagePath;
    private JButton butSelectImage;
    private JCheckBox chkInfo;
    private JCheckBox chkVisibleSignature;
    /**
     * Shows the measurement description above the three field groups. Its background is copied
     * from the panel in initComponents and copied again in setActivatedState.
     */
    private JTextPane txtMeasureInfo;
    /**
     * The six numeric fields hold plain numbers as text. hasValidData parses them with
     * Float.parseFloat, and savePreferences appends "mm" to the raw text.
     */
    private JTextField txtXOffset;
    private JTextField txtXPosition;
    private JTextField txtXSize;
    private JTextField txtYOffset;
    private JTextField txtYPosition;
    private JTextField txtYSize;

    static {
        messages = java.util.ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
    }

    /**
     * Creates new form VisibleSignaturePanel
     */
    public VisibleSignaturePanel() {
        // initComponents must run first because loadPreferences and setEditableState write to the
        // widgets it creates.
        this.initComponents();
        // If loading throws ISMSystemException, the widgets keep whatever was applied before the
        // failure. Otherwise they keep the initComponents defaults: 0.0 in each numeric field,
        // radFirst selected and every check box clear.
        try {
            this.loadPreferences();
        } catch (ISMSystemException ex) {
        }

        // Runs after loading so the enabled state follows the stored check box. Passing false
        // keeps the license dialog from appearing during construction.
        this.setEditableState(false);
        // radAll is hidden but stays in the button group, so a stored "all" value still selects
        // it.
        this.radAll.setVisible(false);

        // This overrides whatever setEditableState just set, so the license notice starts hidden
        // even when the feature is unavailable and the box is checked. The notice can still appear
        // later when the user toggles the visible-signature box.
        pnlLicenseNotification.setVisible(false);

    }

    public boolean hasValidData() {
        // Every check below runs even after an earlier one fails. One pass therefore colours each
        // bad field red and resets each good field to black.
        boolean valid = true;
        try {
            // Positions and offsets accept any text Float.parseFloat accepts, negatives included.
            // An empty field throws NumberFormatException and turns red.
            Float.parseFloat(txtXPosition.getText());
            txtXPosition.setForeground(Color.black);

        } catch (Exception ex) {
            valid = false;
            txtXPosition.setForeground(Color.red);
        }
        try {
            Float.parseFloat(txtYPosition.getText());
            txtYPosition.setForeground(Color.black);
        } catch (Exception ex) {
            valid = false;
            txtYPosition.setForeground(Color.red);
        }

        // Sizes must also be non-negative. For example "-2" fails here but passes in an offset
        // field, and zero is accepted. The Exception thrown for a negative value is caught just
        // below and handled like a parse error.
        try {
            float valor = Float.parseFloat(txtXSize.getText());
            if (valor < 0) {
                throw new Exception("Negative values not supported for size");
            }
            txtXSize.setForeground(Color.black);
        } catch (Exception ex) {
            valid = false;
            txtXSize.setForeground(Color.red);
        }
        try {
            float valor = Float.parseFloat(txtYSize.getText());
            if (valor < 0) {
                throw new Exception("Negative values not supported for size");
            }
            txtYSize.setForeground(Color.black);
        } catch (Exception ex) {
            valid = false;
            txtYSize.setForeground(Color.red);
        }
        try {
            Float.parseFloat(txtXOffset.getText());
            txtXOffset.setForeground(Color.black);
        } catch (Exception ex) {
            valid = false;
            txtXOffset.setForeground(Color.red);
        }
        try {
            Float.parseFloat(txtYOffset.getText());
            txtYOffset.setForeground(Color.black);
        } catch (Exception ex) {
            valid = false;
            txtYOffset.setForeground(Color.red);
        }

        // The image path is checked only while chkImage is selected. File.exists is also true for
        // a directory, so any existing path passes. When the box is clear, both widgets go back to
        // black whatever the path holds.
        try {
            if (chkImage.isSelected()) {
                File img = new File(txtImagePath.getText());
                chkImage.setForeground(Color.black);
                txtImagePath.setForeground(Color.black);
                if (!img.exists()) {
                    valid = false;
                    chkImage.setForeground(Color.red);
                    txtImagePath.setForeground(Color.red);
                }
            } else {
                chkImage.setForeground(Color.black);
                txtImagePath.setForeground(Color.black);
            }
        } catch (Exception e) {
            valid = false;
            chkImage.setForeground(Color.red);
            txtImagePath.setForeground(Color.red);
        }

        return valid;
    }

    /**
     * Builds the widget tree on a GridBagLayout. Row 0 holds the enable check box, row 1 the page
     * selector, row 2 the positioning panel, row 3 the image row and row 4 the info box, and the
     * license notice spans rows 2 to 4. This method only creates and lays out widgets and wires
     * listeners; loadPreferences supplies the values.
     */
    private void initComponents() {

        grpSignaturePosition = new ButtonGroup();
        this.chkVisibleSignature = new javax.swing.JCheckBox();
        pnlPageSelector = new JPanel();
        this.radFirst = new javax.swing.JRadioButton();
        this.radLast = new javax.swing.JRadioButton();
        this.radAll = new javax.swing.JRadioButton();
        pnlLicenseNotification = new JPanel();
        lblNoLicense = new JLabel();
        pnlPositioning = new JPanel();
        txtMeasureInfo = new javax.swing.JTextPane();
        pnlPosition = new JPanel();
        lblXPos = new JLabel();
        lblYPos = new JLabel();
        lblPosition = new JLabel();
        txtXPosition = new javax.swing.JTextField();
        txtYPosition = new javax.swing.JTextField();
        pnlSize = new JPanel();
        lblXSize = new JLabel();
        lblYSize = new JLabel();
        lblSize = new JLabel();
        txtXSize = new javax.swing.JTextField();
        txtYSize = new javax.swing.JTextField();
        pnlOffset = new JPanel();
        lblXOffset = new JLabel();
        lblYOffset = new JLabel();
        lblOffset = new JLabel();
        txtXOffset = new javax.swing.JTextField();
        txtYOffset = new javax.swing.JTextField();
        pnlImage = new JPanel();
        chkImage = new JCheckBox();
        txtImagePath = new JTextField();
        butSelectImage = new JButton();
        chkInfo = new JCheckBox();

        setMinimumSize(new Dimension(400, 350));
        setPreferredSize(new Dimension(400, 350));
        setLayout(new GridBagLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        this.chkVisibleSignature.setText(bundle.getString("SignatureOptionsPanel.chkVisibleSignature.text"));
        // Toggling the enable box re-runs setEditableState with the dialog allowed, so a user
        // without the feature sees the explanation when checking the box.
        this.chkVisibleSignature.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkVisibleSignatureActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(24, 8, 0, 0);
        add(this.chkVisibleSignature, gridBagConstraints);

        pnlPageSelector.setLayout(new GridBagLayout());

        grpSignaturePosition.add(radFirst);
        // radFirst starts selected, which gives the group a selection before any preference is
        // read.
        this.radFirst.setSelected(true);
        this.radFirst.setText(bundle.getString("SignatureOptionsPanel.radFirst.text"));
        this.radFirst.setActionCommand("first");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(4, 20, 4, 4);
        pnlPageSelector.add(this.radFirst, gridBagConstraints);

        grpSignaturePosition.add(radLast);
        this.radLast.setText(bundle.getString("SignatureOptionsPanel.radLast.text"));
        this.radLast.setActionCommand("last");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pnlPageSelector.add(this.radLast, gridBagConstraints);

        grpSignaturePosition.add(radAll);
        this.radAll.setText(bundle.getString("SignatureOptionsPanel.radAll.text"));
        this.radAll.setActionCommand("all");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pnlPageSelector.add(this.radAll, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 0, 0);
        add(pnlPageSelector, gridBagConstraints);

        // The notice panel is non-opaque. It is placed at column 0 from row 2 with gridheight 3,
        // sharing its cells with the positioning, image and info rows, and unlike those rows it
        // has no insets.
        pnlLicenseNotification.setOpaque(false);
        pnlLicenseNotification.setLayout(new GridBagLayout());

        this.lblNoLicense.setForeground(new Color(11, 32, 246));
        this.lblNoLicense.setText(bundle.getString("VisibleSignaturePanel.lblNoLicense.text"));

        pnlLicenseNotification.add(lblNoLicense, new GridBagConstraints());
        
        gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 2;
	    gridBagConstraints.gridheight = 3;
	    gridBagConstraints.fill = GridBagConstraints.BOTH;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.weightx = 1.0;
	    
        add(pnlLicenseNotification,gridBagConstraints);

        this.pnlPositioning.setMinimumSize(new Dimension(139, 100));
        pnlPositioning.setLayout(new GridBagLayout());

        this.txtMeasureInfo.setBackground(this.getBackground());
        // Derives an italic 11-point version of the pane's current font; the bitwise OR keeps any
        // style bits already set.
        this.txtMeasureInfo.setFont(txtMeasureInfo.getFont().deriveFont(txtMeasureInfo.getFont().getStyle() | Font.ITALIC, 11));
        // This text comes from Messages rather than from the local bundle.
        this.txtMeasureInfo.setText(Messages.getString("VisibleSignaturePanel.lblPositionDescription.text"));
        
        // No gridx or gridy is set, so GridBagConstraints.RELATIVE places the pane first in the
        // positioning panel. gridwidth 3 lets it span the three field groups laid out beneath it
        // in row 1.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        pnlPositioning.add(txtMeasureInfo, gridBagConstraints);

        // All three field groups use the same grid: a small heading label at column 0 row 0, the X
        // and Y labels at column 1 rows 0 and 1, and the matching text fields at column 2.
        pnlPosition.setMinimumSize(new Dimension(70, 46));
        pnlPosition.setPreferredSize(new Dimension(70, 46));
        pnlPosition.setLayout(new GridBagLayout());

        this.lblXPos.setText(bundle.getString("VisibleSignaturePanel.lblXPos.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 4);
        pnlPosition.add(this.lblXPos, gridBagConstraints);

        this.lblYPos.setText(bundle.getString("VisibleSignaturePanel.lblYPos.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 4);
        pnlPosition.add(this.lblYPos, gridBagConstraints);

        this.lblPosition.setFont(new Font("DejaVu Sans", 0, 10));
        this.lblPosition.setText(bundle.getString("VisibleSignaturePanel.lblPosition.text"));
        this.lblPosition.setMaximumSize(new Dimension(50, 14));
        this.lblPosition.setMinimumSize(new Dimension(50, 14));
        this.lblPosition.setPreferredSize(new Dimension(50, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 0);
        pnlPosition.add(this.lblPosition, gridBagConstraints);

        // Each numeric field starts at "0.0", which hasValidData accepts.
        this.txtXPosition.setText("0.0");
        this.txtXPosition.setMinimumSize(new Dimension(40, 20));
        this.txtXPosition.setPreferredSize(new Dimension(40, 20));
        this.txtXPosition.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtXPositionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 10);
        pnlPosition.add(this.txtXPosition, gridBagConstraints);

        this.txtYPosition.setText("0.0");
        this.txtYPosition.setMinimumSize(new Dimension(40, 20));
        this.txtYPosition.setPreferredSize(new Dimension(40, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 10);
        pnlPosition.add(this.txtYPosition, gridBagConstraints);

        // The position, size and offset groups sit in row 1 at columns 0, 1 and 2, each with
        // weightx 0.3. The offset group gets ipadx 44 instead of 50.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        this.pnlPositioning.add(this.pnlPosition, gridBagConstraints);

        this.pnlSize.setMinimumSize(new Dimension(70, 46));
        this.pnlSize.setPreferredSize(new Dimension(70, 46));
        this.pnlSize.setLayout(new GridBagLayout());

        
        this.lblXSize.setText(bundle.getString("VisibleSignaturePanel.lblXSize.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 4);
        this.pnlSize.add(this.lblXSize, gridBagConstraints);

        this.lblYSize.setText(bundle.getString("VisibleSignaturePanel.lblYSize.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 4);
        this.pnlSize.add(this.lblYSize, gridBagConstraints);

        this.lblSize.setFont(new Font("DejaVu Sans", 0, 10));
        this.lblSize.setText(bundle.getString("VisibleSignaturePanel.lblSize.text"));
        this.lblSize.setMaximumSize(new Dimension(50, 14));
        this.lblSize.setMinimumSize(new Dimension(50, 14));
        this.lblSize.setPreferredSize(new Dimension(50, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 0);
        this.pnlSize.add(this.lblSize, gridBagConstraints);

        this.txtXSize.setText("0.0");
        this.txtXSize.setMinimumSize(new Dimension(40, 20));
        this.txtXSize.setPreferredSize(new Dimension(40, 20));
        this.txtXSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtXSizeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 10);
        this.pnlSize.add(this.txtXSize, gridBagConstraints);

        this.txtYSize.setText("0.0");
        this.txtYSize.setMinimumSize(new Dimension(40, 20));
        this.txtYSize.setPreferredSize(new Dimension(40, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 10);
        this.pnlSize.add(this.txtYSize, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        this.pnlPositioning.add(this.pnlSize, gridBagConstraints);

        this.pnlOffset.setMinimumSize(new Dimension(70, 46));
        this.pnlOffset.setPreferredSize(new Dimension(70, 46));
        this.pnlOffset.setLayout(new GridBagLayout());

        
        this.lblXOffset.setText(bundle.getString("VisibleSignaturePanel.lblXOffset.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 4);
        this.pnlOffset.add(this.lblXOffset, gridBagConstraints);

        this.lblYOffset.setText(bundle.getString("VisibleSignaturePanel.lblYOffset.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 4);
        this.pnlOffset.add(this.lblYOffset, gridBagConstraints);

        this.lblOffset.setFont(new Font("DejaVu Sans", 0, 10));
        this.lblOffset.setText(bundle.getString("VisibleSignaturePanel.lblOffset.text"));
        this.lblOffset.setToolTipText(Messages.getString("VisibleSignaturePanel.lblOffset.tooltip"));
        this.lblOffset.setMaximumSize(new Dimension(50, 14));
        this.lblOffset.setMinimumSize(new Dimension(50, 14));
        this.lblOffset.setPreferredSize(new Dimension(50, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 10, 0, 0);
        this.pnlOffset.add(this.lblOffset, gridBagConstraints);

        this.txtXOffset.setText("0.0");
        this.txtXOffset.setMinimumSize(new Dimension(30, 20));
        this.txtXOffset.setPreferredSize(new Dimension(40, 20));
        this.txtXOffset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtXOffsetActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 10);
        this.pnlOffset.add(this.txtXOffset, gridBagConstraints);

        this.txtYOffset.setText("0.0");
        this.txtYOffset.setMinimumSize(new Dimension(30, 20));
        this.txtYOffset.setPreferredSize(new Dimension(40, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 0, 0, 10);
        this.pnlOffset.add(this.txtYOffset, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 44;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        this.pnlPositioning.add(this.pnlOffset, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 0, 0);
        // The positioning panel fills row 2 of the main grid; the license notice shares these
        // cells.
        add(this.pnlPositioning, gridBagConstraints);

        
        pnlImage.setLayout(new GridBagLayout());

        chkImage.setText(bundle.getString("VisibleSignaturePanel.chkImage.text"));
        chkImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkImageActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pnlImage.add(chkImage, gridBagConstraints);

        // The field is not editable, so the path changes only through the file chooser or
        // loadPreferences.
        txtImagePath.setEditable(false);
        txtImagePath.setMinimumSize(new Dimension(120, 20));
        txtImagePath.setPreferredSize(new Dimension(120, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.7;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pnlImage.add(txtImagePath, gridBagConstraints);


        butSelectImage.setText("..."); //$NON-NLS-1$
        butSelectImage.setPreferredSize(new Dimension(47, 20));
        // The button opens the file chooser through butSelectImageActionPerformed.
        butSelectImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butSelectImageActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        pnlImage.add(butSelectImage, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 3;
	    gridBagConstraints.fill = GridBagConstraints.BOTH;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gridBagConstraints.weightx = 1.0;
	    gridBagConstraints.insets = new Insets(8, 8, 0, 0);

        // The image row goes in row 3 of the main grid.
        add(pnlImage, gridBagConstraints);

        chkInfo.setText(bundle.getString("VisibleSignaturePanel.chkInfo.text")); //$NON-NLS-1$
        gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 4;
	    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	    // weighty 1.0 on the last row gives it all spare vertical space, which keeps the rows
	    // above packed toward the top.
	    gridBagConstraints.weighty = 1.0;
	    gridBagConstraints.insets = new Insets(8, 12, 0, 0);
        add(chkInfo, gridBagConstraints);

    }

    private void txtXPositionActionPerformed(ActionEvent evt) {
    }

    private void txtXSizeActionPerformed(ActionEvent evt) {
    }

    private void txtXOffsetActionPerformed(ActionEvent evt) {
    }

    private void butSelectImageActionPerformed(ActionEvent evt) {
        // The filter description comes from Messages. The extensions are passed as one
        // comma-separated string that chooseImageFile splits, and the third argument comes from
        // the static bundle.
        this.chooseImageFile(Messages.getString("IMAGE_SELECTION"), "jpg,bmp,gif,png", this.messages.getString("IMAGE"));
    }

    private void chkImageActionPerformed(ActionEvent evt) {
        // Passes false, so the enabled state is recomputed but the license dialog is never shown
        // from here.
        this.setEditableState(false);
    }

    private void chkVisibleSignatureActionPerformed(ActionEvent evt) {
        this.setEditableState(true);
    }

    /**
     * Opens a modal open dialog filtered to the given extensions. Only an approved choice replaces
     * txtImagePath, using the absolute path; cancelling leaves the previous text.
     */
    private void chooseImageFile(String fileType, String fileExt, String ksType) {
        JFileChooser fc = new JFileChooser();
        // The split turns "jpg,bmp,gif,png" into four extensions for the filter.
        fc.setFileFilter(new FileNameExtensionFilter(fileType, fileExt.split(",")));
        int returnVal = fc.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            String path = file.getAbsolutePath();
            this.txtImagePath.setText(path);
        }
    }

    /**
     * Reads the string preference, falling back to default_value, and selects the first button in
     * the group whose action command equals it. If no button matches, the group keeps its current
     * selection. equals is case-sensitive, so "First" would not select radFirst.
     */
    private void setRadioButtonFromProperty(ButtonGroup radGroup, String property_name, String default_value) throws ISMSystemException {
        ISMPreferences prefs = ISMPreferences.getInstance();

        String defined_value = prefs.getStringProperty(property_name, default_value);
        for (Enumeration<AbstractButton> radios = radGroup.getElements(); radios.hasMoreElements();) {
            AbstractButton radio = radios.nextElement();
            if (radio.getActionCommand().equals(defined_value)) {
                radio.setSelected(true);
                break;
            }
        }
    }

    /**
     * Returns the product page URL in the current language, tagged with the
     * given campaign source.
     *
     * @param extra the campaign source.
     *
     * @return the formatted product URL.
     */
    public String getProductUrl(String extra) {
        // %1$s takes the current language and %2$s the campaign source, while %% emits a literal
        // percent sign in the query string.
        String lang = GetText.getLanguage();
        return String.format("http://www.vendor.example/%1$s/clicksign/?utm_source=%2$s&utm_medium=link&utm_campaign=Free%%2BClicksign", lang, extra);
    }

    private String buildHyperlink(String href, String text) {
        // Wraps the text in an HTML anchor with a single-quoted href.
        StringBuilder builder = new StringBuilder().append("<a href='").append(href).append("'>").append(text).append("</a>");
        return builder.toString();
    }

    // Uses the URL up to the first slash after the scheme and host as the link text
    private String buildHyperlink(String href) {
        int temp = href.indexOf("/", 8);
        if (temp == -1) temp = href.length();
        String text = new StringBuilder(href.substring(0, temp)).append("/").toString();
        return buildHyperlink(href, text);
    }

    /**
     * Fills the localized template with two arguments in order: the feature description, then an
     * anchor to the product page tagged with the source ABOUT.
     */
    private String getNotAllowedReason(String reason) {
        String template = GetText.getString("CONSTRAINT.NOT_FOR_FREE");
        String url = getProductUrl("ABOUT");
        String link = buildHyperlink(url);
        return String.format(template, reason, link);
    }

    /**
     * The radio buttons follow the enable box regardless of license. The detail controls go
     * through activatePanel: a normal return counts as the feature being available, and any
     * Throwable from it counts as unavailable.
     */
    private void setEditableState(boolean showMsgDialog) {
        Enumeration<AbstractButton> buttons = this.grpSignaturePosition.getElements();
        while (buttons.hasMoreElements()) {
            buttons.nextElement().setEnabled(this.chkVisibleSignature.isSelected());
        }

        try {
            // When the call succeeds, the detail controls are enabled exactly when the enable box
            // is checked.
            this.activatePanel(this.chkVisibleSignature.isSelected());

            // no notification needed while licensed
            pnlLicenseNotification.setVisible(false);

            // Records the success for savePreferences. Because the field is static, this also
            // applies to any other instance.
            visibleLicense = true;
        }catch (Throwable e) {
            // When the call fails, the detail controls are disabled whatever the box says, and the
            // notice shows only while the box is checked.
            this.disablePanel();

            pnlLicenseNotification.setVisible(chkVisibleSignature.isSelected());
            
            // The dialog needs both the caller's permission and a checked box. The constructor and
            // chkImageActionPerformed pass false, and the enable-box listener passes true.
            if (showMsgDialog && this.chkVisibleSignature.isSelected()) {
            	String desc = new LicensedFeature("sig.ext.simple.visibleoptions").getLocalisedDescription();
                String reason = this.getNotAllowedReason(desc);
                GuiCommons.showInfoDialog(GuiCommons.findParentFrame(this), reason, "ClickSign", false);
            }
        }



    }

    /**
     * The annotation names the feature this call needs, and the body only forwards to
     * setActivatedState. setEditableState treats a throw from this call as the feature being
     * unavailable.
     */
    @NeedLicense(feature = "sig.ext.simple.visibleoptions")
    private void activatePanel(boolean active) {
    	setActivatedState(active);
    }

    /**
     * Applies the state to the positioning panel, the image row and the info box. The enable check
     * box and the page buttons are outside this set.
     */
    private void setActivatedState(boolean active) {
        for (Container parent : new Container[]{pnlPositioning, pnlImage, chkInfo}) {
            activate(active, parent);
        }
        // Reapplies the panel background to the measurement text after each enable or disable.
        this.txtMeasureInfo.setBackground(this.getBackground());
	}
    
    /**
     * Recurses only into nested JPanels, which is how the field groups inside pnlPositioning are
     * reached. Any other component, including a container that is not a panel, is only enabled or
     * disabled itself. chkInfo goes through the same loop over its own children.
     */
    private void activate(boolean active, Container parent) {
        parent.setEnabled(active);

        for (Component comp : parent.getComponents()) {
            if (comp instanceof JPanel) {
                activate(active, (Container)comp);
            } else {
                comp.setEnabled(active);
            }
        }
    }
    
    private void disablePanel() {
        // Same as setActivatedState(false); setEditableState uses it when the license check fails.
        this.setActivatedState(false);
    }

    /**
     * Fills the widgets from ISMPreferences without touching their enabled state. setEditableState
     * must run afterwards to match it, as the constructor does.
     */
    public void loadPreferences() throws ISMSystemException {
        ISMPreferences prefs = ISMPreferences.getInstance();

        VisibleSignatureOptions opts;
        // If the options cannot be built from the preferences, a default-constructed
        // VisibleSignatureOptions supplies the values, so the fields below are still filled.
        try {
            opts = new VisibleSignatureOptions(prefs);
        } catch (Throwable th) {
            opts = new VisibleSignatureOptions();
        }

        // The enable box and the page choice are read directly as properties, with defaults false
        // and "first", not through the options object.
        this.chkVisibleSignature.setSelected(prefs.getBooleanProperty("sig.Pdf.VisibleSignature", false));
        // This call may throw ISMSystemException, which leaves the fields below as they were
        // before loadPreferences started.
        this.setRadioButtonFromProperty(this.grpSignaturePosition, "sig.Pdf.SignaturePosition", "first");

        // Set the values
        this.txtXPosition.setText(String.valueOf(opts.getMMLocationX()));
        this.txtYPosition.setText(String.valueOf(opts.getMMLocationY()));
        this.txtXSize.setText(String.valueOf(opts.getMMWidth()));
        this.txtYSize.setText(String.valueOf(opts.getMMHeight()));
        this.txtXOffset.setText(String.valueOf(opts.getMMOffsetX()));
        this.txtYOffset.setText(String.valueOf(opts.getMMOffsetY()));

        this.chkInfo.setSelected(opts.isInfo());

        // The path is shown even when the image box is unchecked; hasValidData ignores it in that
        // case.
        this.txtImagePath.setText(opts.getImagePath());
        this.chkImage.setSelected(opts.isUseImage());

    }

    /**
     * Returns true when the properties reach SetupUtils without an exception, and false after
     * showing an error dialog.
     */
    public boolean savePreferences() {

        boolean retorno;
        Properties prop;
        
        prop = new Properties ();
        // The enable flag is always written; every other key depends on the box and on
        // visibleLicense.
        prop.put("sig.Pdf.VisibleSignature", Boolean.toString(this.chkVisibleSignature.isSelected()));
        if(this.chkVisibleSignature.isSelected())
        {
        	// Reads the selected button's action command, so the stored value is "first", "last"
        	// or "all".
        	prop.put("sig.Pdf.SignaturePosition", this.grpSignaturePosition.getSelection().getActionCommand());
        	if (visibleLicense) {
        		// Each numeric field's raw text gets an "mm" suffix, so "12.5" is stored as
        		// "12.5mm". The text is not parsed again here.
        		prop.put("sig.Pdf.VisibleSignature.X", this.txtXPosition.getText() + "mm");
                prop.put("sig.Pdf.VisibleSignature.Y", this.txtYPosition.getText() + "mm");
                prop.put("sig.Pdf.VisibleSignature.Width", this.txtXSize.getText() + "mm");
                prop.put("sig.Pdf.VisibleSignature.Height", this.txtYSize.getText() + "mm");
                prop.put("sig.Pdf.VisibleSignature.OffsetX", this.txtXOffset.getText() + "mm");
                prop.put("sig.Pdf.VisibleSignature.OffsetY", this.txtYOffset.getText() + "mm");
                // Info and UseImage are put as Boolean objects, whereas the other entries are
                // strings.
                prop.put("sig.Pdf.VisibleSignature.Info", this.chkInfo.isSelected());
                prop.put("sig.Pdf.VisibleSignature.UseImage", this.chkImage.isSelected());
                // The Image key is written only while the image box is checked, so an unchecked
                // box adds no Image entry to this set.
                if (this.chkImage.isSelected()) {
                    prop.put("sig.Pdf.VisibleSignature.Image", this.txtImagePath.getText());
                }

                
        	}
        }
        
        try {
            SetupUtils.savePreferences (null, prop);
            retorno = true;
        } catch (Exception ex) {
            // The message joins the localized error prefix with the exception's toString. The
            // title comes from the same bundle the static messages field holds.
            JOptionPane.showMessageDialog(this,
                    Messages.getString("ProxyPanel.ERROR")
                    + ex.toString(),
                    ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages").getString("SIGNATURE_OPTIONS"),
                    JOptionPane.ERROR_MESSAGE);
            retorno = false;
        }

        return retorno;
    }
}

package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class SetupVisibleOptionsPage extends JPanel implements SetupPage {

    /**
     * Creates an instance of SetupVisibleOptionsPage
     */
    public SetupVisibleOptionsPage() {
        initComponents();
    }

    private final EventForwarder forwarder = new EventForwarder(this);   
    
    /**
     * Adds an action listener. This is commonly done by the dialog
     * box that hosts this page, in order to perform validation when the
     * user clicks the OK or Apply buttons. 
     * @param l
     */
    public void addActionListener(ActionListener l) {
        forwarder.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        forwarder.removeActionListener(l);
    }
    
    /**
     * Checks whether the right style information is present for the distinct signature aspects
     * @return true if information is valid
     */
    public boolean isPageValid() {
        boolean isValid = visibleSignaturePanel.hasValidData();
        String infoText;
        ResourceBundle res = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        if (!isValid)
            infoText = res.getString("THE_HIGHLIGHTED_FIELDS_HAVE_ERRORS");
        else
            infoText = res.getString("CONFIGURATION_DATA_OK");
        pnlBottom.setInfoText(infoText);
        return isValid;
    }

    /**
     * Performs whatever must be done when the user clicks the OK or Apply button,
     * in order to make effective the changes are made.
     * @param isOk it is ignored
     * @return true if data was correctly saved
     */
    public boolean doPageOkOrApply(boolean isOk) {
        return visibleSignaturePanel.savePreferences();
    }
    
    
    
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
        pnlTitle = new SetupPageTitle();
        visibleSignaturePanel = new VisibleSignaturePanel();
        pnlBottom = new SetupPageBottom();

        setMinimumSize(new java.awt.Dimension(400, 400));
        setPreferredSize(new java.awt.Dimension(400, 400));
        setLayout(new BorderLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        pnlTitle.setTitle(bundle.getString("SetupVisibleOptionsPage.pnlTitle.title"));
        add(pnlTitle, BorderLayout.PAGE_START);

        add(visibleSignaturePanel, BorderLayout.CENTER);

        pnlBottom.setInfoText(bundle.getString("SetupVisibleOptionsPage.pnlBottom.infoText"));
        pnlBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pnlBottomActionPerformed(evt);
            }
        });

        add(pnlBottom, BorderLayout.PAGE_END);

    }

    private void pnlBottomActionPerformed(ActionEvent evt) {
        forwarder.actionPerformed(evt);
    }
    // </editor-fold>
    //GEN-END:initComponents


    
    
    //GEN-BEGIN:variables
    private SetupPageBottom pnlBottom;
    private SetupPageTitle pnlTitle;
    private VisibleSignaturePanel visibleSignaturePanel;
    // End of variables declaration//GEN-END:variables
    
}

package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Setup page of the signature options: signature mode, time stamp and revocation checks.
 */
public class SetupSignatureOptionsPage extends JPanel implements SetupPage {

    private static final long serialVersionUID = 1L;

    public SetupSignatureOptionsPage() {
        initComponents();
    }

    private final EventForwarder forwarder = new EventForwarder(this);

    public void addActionListener(ActionListener l) {
        forwarder.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        forwarder.removeActionListener(l);
    }

    /**
     * Checks the panel's data, highlighting what is wrong.
     */
    public boolean isPageValid() {
        boolean isValid = pnlSignatureOptions.hasValidData();
        ResourceBundle res = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        pnlBottom.setInfoText(res.getString(isValid ? "CONFIGURATION_DATA_OK" : "THE_HIGHLIGHTED_FIELDS_HAVE_ERRORS"));
        return isValid;
    }

    public boolean doPageOkOrApply(boolean isOk) {
        return pnlSignatureOptions.savePreferences();
    }

    private void initComponents() {
        pnlTitle = new SetupPageTitle();
        pnlSignatureOptions = new SignatureOptionsPanel();
        pnlBottom = new SetupPageBottom();

        setMinimumSize(new java.awt.Dimension(400, 400));
        setPreferredSize(new java.awt.Dimension(400, 400));
        setLayout(new BorderLayout());

        ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        pnlTitle.setTitle(bundle.getString("SetupDialog.pageSignatureOptions.TabConstraints.tabTitle"));
        add(pnlTitle, BorderLayout.PAGE_START);

        add(pnlSignatureOptions, BorderLayout.CENTER);

        pnlBottom.setInfoText(bundle.getString("SetupSignatureOptionsPage.pnlBottom.infoText"));
        pnlBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                forwarder.actionPerformed(evt);
            }
        });
        add(pnlBottom, BorderLayout.PAGE_END);
    }

    private SetupPageBottom pnlBottom;
    private SetupPageTitle pnlTitle;
    private SignatureOptionsPanel pnlSignatureOptions;
}

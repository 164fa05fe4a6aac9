package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Setup page of PortaSigma, whose programs have settings of their own (uploader.properties): it adds none here.
 */
public class SetupPortasigmaPage extends JPanel implements SetupPage {

    private static final long serialVersionUID = 1L;

    public SetupPortasigmaPage() {
        initComponents();
    }

    private final EventForwarder forwarder = new EventForwarder(this);

    public void addActionListener(ActionListener l) {
        forwarder.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        forwarder.removeActionListener(l);
    }

    public boolean isPageValid() {
        return true;
    }

    public boolean doPageOkOrApply(boolean isOk) {
        return true;
    }

    private void initComponents() {
        pnlTitle = new SetupPageTitle();
        pnlBottom = new SetupPageBottom();

        setMinimumSize(new java.awt.Dimension(400, 400));
        setPreferredSize(new java.awt.Dimension(400, 400));
        setLayout(new BorderLayout());

        ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        pnlTitle.setTitle(bundle.getString("SetupDialog.pagePortasigma.TabConstraints.tabTitle"));
        add(pnlTitle, BorderLayout.PAGE_START);

        pnlBottom.setInfoText(bundle.getString("SetupPortasigmaPage.pnlBottom.infoText"));
        pnlBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                forwarder.actionPerformed(evt);
            }
        });
        add(pnlBottom, BorderLayout.PAGE_END);
    }

    private SetupPageBottom pnlBottom;
    private SetupPageTitle pnlTitle;
}

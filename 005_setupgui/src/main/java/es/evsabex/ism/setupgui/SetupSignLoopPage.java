package es.evsabex.ism.setupgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Setup page of the sign loop: its inbox and outbox folders.
 */
public class SetupSignLoopPage extends JPanel implements SetupPage {

    private static final long serialVersionUID = 1L;

    public SetupSignLoopPage() {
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
     * The inbox and outbox must be existing, different folders.
     */
    public boolean isPageValid() {
        return pnlSignLoop.containsValidData();
    }

    public boolean doPageOkOrApply(boolean isOk) {
        return pnlSignLoop.save();
    }

    private void initComponents() {
        pnlTitle = new SetupPageTitle();
        pnlSignLoop = new es.evsabex.ism.gui.SignLoopPanel();
        pnlBottom = new SetupPageBottom();

        setMinimumSize(new java.awt.Dimension(400, 400));
        setPreferredSize(new java.awt.Dimension(400, 400));
        setLayout(new BorderLayout());

        ResourceBundle bundle = ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages");
        pnlTitle.setTitle(bundle.getString("SignLoopPanel.SIGNLOOP_SETUP"));
        add(pnlTitle, BorderLayout.PAGE_START);

        add(pnlSignLoop, BorderLayout.CENTER);

        pnlBottom.setInfoText(bundle.getString("SetupSignLoopPage.pnlBottom.infoText"));
        pnlBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                forwarder.actionPerformed(evt);
            }
        });
        add(pnlBottom, BorderLayout.PAGE_END);
    }

    private SetupPageBottom pnlBottom;
    private SetupPageTitle pnlTitle;
    private es.evsabex.ism.gui.SignLoopPanel pnlSignLoop;
}

/*
 * Shows a modal dialog for choosing one entry from a caller-supplied combo box model and returns
 * the chosen index. display opens an invisible parent frame, builds the dialog, preselects the
 * first entry and shows it. The call blocks until the OK, cancel or window-closing handler stores
 * the result in m_iSelectedCertIndex, sets m_zAction and hides the dialog. display then disposes
 * the parent and returns the stored index, or -1 if no entry was chosen.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.GUIText;

import java.awt.event.MouseEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * display and select from a list of available certificates.
 */
public class SignatureFieldsDialog extends JDialog {
   private static final long serialVersionUID = 1L;
   private final ComboBoxModel m_aCertList;
   /**
    * False until one of the dialog's own close handlers runs; the OK handler sets it only when an
    * entry is selected.
    */
   private boolean m_zAction;
   /**
    * Index into m_aCertList of the chosen entry, or -1 for none; it starts at -1 so closing
    * without OK reports no choice.
    */
   private int m_iSelectedCertIndex;

   /** Creates new dialog SignatureFieldsDialog */
   public SignatureFieldsDialog(ComboBoxModel aCertList, JFrame aParent) {
      // The second argument makes the dialog modal, so setVisible(true) in display blocks until a
      // handler hides the dialog.
      super(aParent, true);
      GuiCommons.initGui("Certificate selection");
      m_iSelectedCertIndex = -1;
      m_zAction = false;
      m_aCertList = aCertList;
      initComponents();
   }

   /**
    * Center to frame and call dialog. It's necessary sending an empty JFrame to put in front JDialog in modality
    */
   public static int display(ComboBoxModel aCertList, boolean zShowCancel) {
      JFrame aParent = new JFrame();
      // The parent is made visible so it can own the modal dialog, but it sits far off screen with
      // zero size so the user never sees it.
      aParent.setBounds(-1000, -1000, 0, 0);
      aParent.setTitle(GUIText.SELECT_CERTIFICATE);
      aParent.setVisible(true);

      SignatureFieldsDialog aDialog = new SignatureFieldsDialog(aCertList, aParent);
      // The model must hold at least one entry, because JComboBox throws IllegalArgumentException
      // when asked to select index 0 of an empty model.
      aDialog.m_cbxCertificates.setSelectedIndex(0);
      aDialog.pack();

      // Set after pack; with the cancel button hidden, the user can only leave through OK or by
      // closing the window.
      aDialog.m_abtnCancel.setVisible(zShowCancel);
      GuiCommons.center(aDialog);
      aDialog.setVisible(true);
      
      // deactivate the empty parent frame  and dispose
      aParent.setVisible(false);
      // Reached only after the modal dialog has been hidden by one of its handlers.
      aParent.dispose(); 
      System.gc();

      // process the result
      return aDialog.getCertificate();
   }

   private void initComponents() {
      m_pnlNorth = new javax.swing.JPanel();
      m_lblText = new javax.swing.JLabel();
      m_pnlEast = new javax.swing.JPanel();
      m_pnlCenter = new javax.swing.JPanel();
      m_pnlCertificates = new javax.swing.JPanel();
      m_cbxCertificates = new javax.swing.JComboBox<Object>(m_aCertList);
      m_scrCertData = new javax.swing.JScrollPane();
      m_pnlWest = new javax.swing.JPanel();
      m_pnlButtons = new javax.swing.JPanel();
      m_abtnOk = new javax.swing.JButton();
      m_abtnCancel = new javax.swing.JButton();

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setTitle(Messages.getString("GUI.CERT_DIALOG_TITLE"));
      addWindowListener(new java.awt.event.WindowAdapter() {
         @Override
         public void windowClosing(java.awt.event.WindowEvent evt) {
            closeDialog(evt);
         }
      });

      m_pnlNorth.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 5));

      m_lblText.setText(GUIText.SELECT_CERTIFICATE);
      m_pnlNorth.add(m_lblText);

      getContentPane().add(m_pnlNorth, java.awt.BorderLayout.NORTH);
      getContentPane().add(m_pnlEast, java.awt.BorderLayout.WEST);

      m_pnlCenter.setLayout(new java.awt.BorderLayout());

      m_pnlCertificates.setLayout(new java.awt.BorderLayout(10, 10));

      m_cbxCertificates.setMaximumSize(new java.awt.Dimension(200, 25));
      m_cbxCertificates.setMinimumSize(new java.awt.Dimension(200, 25));
      m_cbxCertificates.setPreferredSize(new java.awt.Dimension(200, 25));
      m_cbxCertificates.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            comboActionPerformed(evt);
         }
      });

      m_pnlCertificates.add(m_cbxCertificates, java.awt.BorderLayout.PAGE_START);

      m_scrCertData.setAutoscrolls(true);
      m_pnlCertificates.add(m_scrCertData, java.awt.BorderLayout.CENTER);

      m_pnlCenter.add(m_pnlCertificates, java.awt.BorderLayout.NORTH);

      getContentPane().add(m_pnlCenter, java.awt.BorderLayout.CENTER);
      getContentPane().add(m_pnlWest, java.awt.BorderLayout.EAST);

      m_abtnOk.setText(GUIText.OK);
      // The buttons react to mouse presses rather than action events, and the handlers accept only
      // the left button.
      m_abtnOk.addMouseListener(new java.awt.event.MouseAdapter() {
         @Override
         public void mousePressed(java.awt.event.MouseEvent evt) {
            okMousePressed(evt);
         }
      });

      m_pnlButtons.add(m_abtnOk);

      m_abtnCancel.setText(GUIText.CANCEL);
      m_abtnCancel.addMouseListener(new java.awt.event.MouseAdapter() {
         @Override
         public void mousePressed(java.awt.event.MouseEvent evt) {
            cancelMousePressed(evt);
         }
      });

      m_pnlButtons.add(m_abtnCancel);

      getContentPane().add(m_pnlButtons, java.awt.BorderLayout.SOUTH);
   }

   private void comboActionPerformed(java.awt.event.ActionEvent evt) {
   }

   private void cancelMousePressed(java.awt.event.MouseEvent evt) {
      // Cancel reports -1 even when an entry is selected in the combo box.
      if (evt.getButton() == MouseEvent.BUTTON1) {
         m_iSelectedCertIndex = -1;
         m_zAction = true;
         setVisible(false);
         dispose();
      }
   }

   private void okMousePressed(java.awt.event.MouseEvent evt) {
      if (evt.getButton() == MouseEvent.BUTTON1) {
         m_iSelectedCertIndex = m_cbxCertificates.getSelectedIndex();
         // With nothing selected, the index stays -1, the dialog stays open and m_zAction stays
         // false.
         if (m_iSelectedCertIndex != -1) {
            m_zAction = true;
            setVisible(false);
            dispose();
         }
      }

   }

   /** Closes the dialog. */
   private void closeDialog(java.awt.event.WindowEvent evt) {
      // Closing through the window frame has the same effect as cancel.
      m_iSelectedCertIndex = -1;
      m_zAction = true;
      setVisible(false);
      dispose();
   }

   public boolean getAction() {
      return m_zAction;
   }

   public int getCertificate() {
      return m_iSelectedCertIndex;
   }

   private javax.swing.JButton m_abtnCancel;
   private javax.swing.JButton m_abtnOk;
   private javax.swing.JComboBox m_cbxCertificates;
   private javax.swing.JLabel m_lblText;
   private javax.swing.JPanel m_pnlButtons;
   private javax.swing.JPanel m_pnlCenter;
   private javax.swing.JPanel m_pnlCertificates;
   private javax.swing.JPanel m_pnlEast;
   private javax.swing.JPanel m_pnlNorth;
   private javax.swing.JPanel m_pnlWest;
   private javax.swing.JScrollPane m_scrCertData;
}

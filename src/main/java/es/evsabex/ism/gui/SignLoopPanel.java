/*
 * Edits two folder paths, an inbox and an outbox, and writes them to preferences under the
 * signloop.Inbox and signloop.Outbox keys. The constructor loads the stored values before
 * initComponents puts them into the text fields, and the Browse buttons fill the fields through a
 * directory chooser. A caller runs containsValidData, which checks both folders and reports
 * problems in dialogs, and then save. The inboxChanged and userAcceptsInboxFull flags link
 * chooseFolder to the validation: choosing a new inbox arms the emptiness check and clears any
 * earlier acceptance.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.i18n.Messages;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SignLoopPanel extends JPanel {
   private static final long serialVersionUID = 1L;
   public static final String TITLE = Messages.getString("SignLoopPanel.SIGNLOOP_SETUP");
   private String inbox;
   private String outbox;
   /**
    * Set only when an inbox is chosen through the chooser. Typing in the field does not set it, so
    * a typed inbox is never checked for emptiness.
    */
   boolean inboxChanged = false;
   /**
    * Set by the yes/no answer in isValidDirectory. After a yes, later validations skip the
    * emptiness question until a new inbox is chosen.
    */
   boolean userAcceptsInboxFull = false;
   private javax.swing.JButton btnInbox;
   private javax.swing.JButton btnOutbox;
   private javax.swing.JLabel lblInbox;
   private javax.swing.JLabel lblOutbox;
   private javax.swing.JTextField txtInbox;
   private javax.swing.JTextField txtOutbox;
   /**
    * Returns the raw field text, not the filtered folder name that the validation uses.
    */
   public String getInbox() {
      return this.txtInbox.getText();
   }
   
   public String getOutbox() {
      return this.txtOutbox.getText();
   }
   /** Creates new form SignLoopPanel */
   public SignLoopPanel() {
      try {
         ISMPreferences prefs = ISMPreferences.getInstance();
         this.inbox  = prefs.getStringProperty("signloop.Inbox", "");
         this.outbox = prefs.getStringProperty("signloop.Outbox", "");
      } catch (ISMSystemException e) {}
      initComponents();
   }
   
   public boolean containsValidData() {
      boolean isValid = false;
      // A changed inbox must be empty unless the user has accepted a non-empty one.
      String i18nInbox  = Messages.getString("SignLoopPanel.INBOX");
      // Both folders pass through filterFolderName before they are checked, so the comparison
      // below works on the filtered names.
      String inboxDir   = SetupUtils.filterFolderName(this.txtInbox.getText());
      // Example: a freshly chosen inbox with no earlier yes answer gives checkEmpty true, while
      // the value loaded at startup gives false.
      boolean checkEmpty = (this.inboxChanged && !this.userAcceptsInboxFull);
      isValid = isValidDirectory(inboxDir, i18nInbox, checkEmpty);

      String i18nOutbox = Messages.getString("SignLoopPanel.OUTBOX");
      String outboxDir  = SetupUtils.filterFolderName(this.txtOutbox.getText());
      // Outbox need not be empty.
      isValid = (isValid &= isValidDirectory(outboxDir, i18nOutbox, false));
      
      // check both folders are different
      if (isValid) {
         // Compares the filtered path strings exactly, character for character.
         isValid = !(inboxDir.equals(outboxDir));
         if (!isValid) {   // inbox==outbox.
            String message = String.format(Messages.getString("SignLoopPanel.SIGNLOOP_DIRS_MUST_DIFFER"),
                  i18nInbox, i18nOutbox);
            JOptionPane.showMessageDialog(this, message,
                  TITLE,
                  JOptionPane.ERROR_MESSAGE);
         }
      }

      return isValid;
   }

   /**
    * Returns whether dir is an existing directory and, when mustBeEmpty is set, whether it is
    * empty or the user accepted it as non-empty. It shows an error when dir is not a directory and
    * asks yes/no when a directory that must be empty has content.
    */
   private boolean isValidDirectory(String dir, String what, boolean mustBeEmpty) {
      boolean isValid;
      String message = null;
      File file = new File(dir);
      isValid = file.isDirectory();
      // The else branch covers both a path that is not a directory and a directory that need not
      // be empty; only the first case shows a dialog.
      if (isValid && mustBeEmpty) {
         isValid = (file.listFiles().length==0);
         if (!isValid) {
            // dialog to know if user wants the folder to be full
            message =  String.format(Messages.getString("SignLoopPanel.QUESTION_NOT_EMPTY"), what);
            int option = JOptionPane.showConfirmDialog(this, message,
                  TITLE,
                  JOptionPane.YES_NO_OPTION);
            // Recording the answer lets the next containsValidData call skip this question.
            this.userAcceptsInboxFull = (option==JOptionPane.YES_OPTION);
            isValid = userAcceptsInboxFull;
         }
      } else {
         message = String.format(Messages.getString("SignLoopPanel.NOT_VALID_FOLDER"), what);
         if (!isValid) {
            JOptionPane.showMessageDialog(this, message,
                  TITLE,
                  JOptionPane.ERROR_MESSAGE);
         }
      }
      return isValid;
   }
   
   /**
    * Save SignLoop data to property file.
    * @return true if data have been properly stored, false otherwise.
    */
   public boolean save() {
      boolean success;
      Properties props = new Properties();
      props.put("signloop.Inbox", this.txtInbox.getText());
      props.put("signloop.Outbox", this.txtOutbox.getText());
      // Saves the unfiltered field text. Any exception from savePreferences becomes an error
      // dialog and a false result.
      try {
         SetupUtils.savePreferences(null, props);
         success = true;
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this,
               Messages.getString("SignLoopPanel.ERROR") + e.toString(),
               TITLE,
               JOptionPane.ERROR_MESSAGE);
         success = false;
      }
      return success;
   }

   private void initComponents() {
      lblInbox = new javax.swing.JLabel();
      txtInbox = new javax.swing.JTextField();
      lblOutbox = new javax.swing.JLabel();
      txtOutbox = new javax.swing.JTextField();
      btnInbox = new javax.swing.JButton();
      btnOutbox = new javax.swing.JButton();

      setMinimumSize(new java.awt.Dimension(320, 90));
      setPreferredSize(new java.awt.Dimension(320, 90));
      setLayout(new java.awt.GridBagLayout());

      // Labels and button texts come straight from this bundle, while the dialog texts go through
      // Messages.
      java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("es/evsabex/ism/gui/i18n/messages"); // NOI18N
      lblInbox.setText(bundle.getString("SignLoopPanel.lblInbox.text")); // NOI18N
      java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 4);
      add(lblInbox, gridBagConstraints);

      // Shows the value loaded in the constructor, which is why preferences are read before
      // initComponents.
      txtInbox.setText(this.inbox);
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      // weightx 1.0 gives the text-field column all the extra width, so the labels and buttons
      // keep their natural size.
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
      add(txtInbox, gridBagConstraints);

      lblOutbox.setText(bundle.getString("SignLoopPanel.lblOutbox.text")); // NOI18N
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(4, 12, 4, 4);
      add(lblOutbox, gridBagConstraints);

      txtOutbox.setText(this.outbox);
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
      add(txtOutbox, gridBagConstraints);

      btnInbox.setText(bundle.getString("SignLoopPanel.btnInbox.text")); // NOI18N
      btnInbox.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnInboxActionPerformed(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 2;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 12);
      add(btnInbox, gridBagConstraints);

      btnOutbox.setText(bundle.getString("SignLoopPanel.btnOutbox.text")); // NOI18N
      btnOutbox.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            btnOutboxActionPerformed(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 2;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 12);
      add(btnOutbox, gridBagConstraints);

   }

   private void btnInboxActionPerformed(ActionEvent evt) {
      chooseFolder(this.txtInbox, Messages.getString("SignLoopPanel.INBOX"));
   }

   private void btnOutboxActionPerformed(ActionEvent evt) {
      chooseFolder(this.txtOutbox, Messages.getString("SignLoopPanel.OUTBOX"));
   }
   /**
    * Open File Chooser and asks the user for a folder.
    */
   private void chooseFolder(JTextField field, String what) {
      String path = null;
      final JFileChooser fc = new JFileChooser();
      fc.setDialogType(JFileChooser.OPEN_DIALOG);
      String aDialogTitle = String.format(
            Messages.getString("SignLoopPanel.SELECT_FOLDER"), what);
      fc.setDialogTitle(aDialogTitle);
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // Opens the chooser at the folder currently in the field.
      fc.setSelectedFile(new File(field.getText()));
      int returnVal = fc.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         File file = fc.getSelectedFile();
         path = file.getAbsolutePath();
         // The field receives the filtered absolute path of the chosen folder.
         field.setText(SetupUtils.filterFolderName(path));
         // Reference comparison tells which field was passed. Only an inbox choice resets the
         // flags, which forces a fresh emptiness check even when the same folder is picked again.
         if (field == this.txtInbox) {
            this.inboxChanged = true;            
            this.userAcceptsInboxFull = false;
         }
      }
   }
}

/*
 * Asks the user for a PIN or password in a modal, always-on-top dialog and hands the typed text
 * back. The static display method retitles the root frame, builds the dialog, relabels its field,
 * then centers and shows it. Because the dialog is modal, setVisible blocks until one of the
 * closing paths has hidden and disposed it. OK (left mouse button) or Enter in the field runs
 * validatePin, which stores the entry; Cancel and the window close button store the cancel text
 * instead. The caller then reads the outcome through getPin and getAction.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.model.GUIText;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;

 /**
  * Dialog for the entry of a pin (or password).<br>
  * PinDialog is shown modally above the given parent frame.
  */
public class PinDialog extends javax.swing.JDialog {
   private static final long serialVersionUID = 1L;
   /**
    * Inclusive bounds that validatePin checks against the character count of the entry. With 0 and
    * 200, an empty entry passes and a 201-character entry fails.
    */
   public final static int MIN_PIN_LENGTH = 0;
   public final static int MAX_PIN_LENGTH = 200;

   /**
    * Starts false. Every path that closes the dialog sets it true, and a rejected length sets it
    * back to false.
    */
   private boolean action;
   /**
    * Null until the dialog closes. It then holds the typed text or the cancel text, or is empty
    * after a rejected entry.
    */
   private String pin;
   private final String title;
   private final String infoText;
   private javax.swing.JLabel lblInfoText;
   public enum EntryType {PIN, PASSWORD};

   /**
    * Creates new form PinDialog
    * @param aParent is the frame used to bring to front PinDialog.
    */
   public PinDialog(javax.swing.JFrame aParent, String title, String infoText) {
      // true makes the dialog modal, so setVisible(true) in display blocks the caller until the
      // dialog is hidden.
      super(aParent, true);
      GuiCommons.initGui();

      pin = null;
      action = false;
      this.title = title;
      this.infoText = infoText;
      // title and infoText must be assigned before this call, because initComponents reads them.
      initComponents();
      setAlwaysOnTop(true);

   }

   /**
    * Creates modal PinDialog always on top and returns the entered pin.
    */
   public static String display(EntryType type, String name, String infoText) {
      JFrame aParent = GuiCommons.getIsmRootFrame();
      
      // For PIN entry the title is just the name; for a password the name follows the
      // enter-password prefix.
      String aTitle = (type == EntryType.PIN ? new StringBuilder().append(name) 
            : new StringBuilder(GUIText.ENTER_PASSWORD_FOR).append(name)).toString();
      // This label overwrites the "PIN:" text that initComponents set, and it has no trailing
      // colon.
      String pinOrPasswordLbl = (type == EntryType.PIN ? GUIText.PIN : GUIText.PASSWORD);
      // window title of the parent frame
      aParent.setTitle(aTitle);
     
      // Pin dialog over the parent frame
      PinDialog aDialog = new PinDialog(aParent, aTitle, infoText);
      // Label is Pin or Password
      aDialog.m_albPin.setText(pinOrPasswordLbl);
      // configure parameters
      aDialog.setResizable(false);
      // pack runs before centering, so the dialog's packed size is in effect when it is
      // positioned.
      aDialog.pack();
      GuiCommons.center(aDialog);
      // show aDialog on aParent frame
      aDialog.setVisible(true);
      
      // Reached only after the modal dialog has closed. The root frame is disposed whether the
      // user entered a pin or cancelled.
      aParent.dispose();
      System.gc();

      // Returns the typed text, or the cancel text when the user cancelled or closed the window;
      // getAction is not consulted here.
      return aDialog.getPin();
   }

   private void initComponents() {
      lblInfoText = new javax.swing.JLabel();
      m_albPin = new javax.swing.JLabel();
      m_aptfPin = new javax.swing.JPasswordField();
      pnlButtons = new javax.swing.JPanel();
      m_abtnOk = new javax.swing.JButton();
      m_abtnCancel = new javax.swing.JButton();
      setTitle(title);
      setResizable(false);
      // Closing through the window's close button goes through closeDialog and counts as a cancel.
      addWindowListener(new java.awt.event.WindowAdapter() {
         @Override
         public void windowClosing(java.awt.event.WindowEvent evt) {
            closeDialog(evt);
         }
      });

      getContentPane().setLayout(new java.awt.GridBagLayout());
      lblInfoText.setText(infoText);
      java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(8,8,8,8);
      getContentPane().add(lblInfoText, gridBagConstraints);
      pnlPinValue = new javax.swing.JPanel();
      pnlPinValue.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 10, 10));

      m_albPin.setText(GUIText.PIN + ":");
      pnlPinValue.add(m_albPin);

      m_aptfPin.setColumns(10);
      m_aptfPin.setMinimumSize(new java.awt.Dimension(60, 20));
      // Enter in the password field submits the same way as OK; other keys only edit the field.
      m_aptfPin.addKeyListener(new java.awt.event.KeyAdapter() {
         @Override
         public void keyPressed(java.awt.event.KeyEvent evt) {
            PinKeyPressed(evt);
         }
      });

      pnlPinValue.add(m_aptfPin);

      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      getContentPane().add(pnlPinValue, gridBagConstraints);

      pnlButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 10, 10));

      m_abtnOk.setText(GUIText.OK);
      // The button listens for mouse presses rather than action events, so keyboard activation of
      // the button does not submit. Only Enter in the field does.
      m_abtnOk.addMouseListener(new java.awt.event.MouseAdapter() {
         @Override
         public void mousePressed(java.awt.event.MouseEvent evt) {
            OkMousePressed(evt);
         }
      });

      pnlButtons.add(m_abtnOk);

      m_abtnCancel.setText(GUIText.CANCEL);
      m_abtnCancel.addMouseListener(new java.awt.event.MouseAdapter() {
         @Override
         public void mousePressed(java.awt.event.MouseEvent evt) {
            CancelMousePressed(evt);
         }
      });

      pnlButtons.add(m_abtnCancel);

      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      getContentPane().add(pnlButtons, gridBagConstraints);

   }

   private void OkMousePressed(java.awt.event.MouseEvent evt) {
      // Only the primary mouse button submits; right and middle clicks are ignored.
      if (evt.getButton() == MouseEvent.BUTTON1) {
         validatePin();
      }
   }

   private void PinKeyPressed(java.awt.event.KeyEvent evt) {
      if(evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER){
         validatePin();
      }
   }

   private void CancelMousePressed(java.awt.event.MouseEvent evt) {
      if (evt.getButton() == MouseEvent.BUTTON1) {
         // Cancel is reported in-band: pin holds the cancel text and action is true, the same as
         // with the close button.
         pin  = GUIText.CANCEL;
         action = true;
         setVisible(false);
         dispose();
      }
   }

   /** Closes the dialogue */
   private void closeDialog(java.awt.event.WindowEvent evt) {
      pin  = GUIText.CANCEL;
      action = true;
      setVisible(false);
      dispose();
   }

   /** 
    *  @return true<ul>
    *            <li>If the user accepted a pin of valid length.</li>
    *            <li>If the user pressed "cancel" or closed the window -> the pin contains the cancel text</li></ul><br>
    *    false<ul>
    *            <li>If the pin-length entry is incorrect.</li></ul>
    */
   public boolean getAction() {
      return action;
   }
   
   public String getPin(){
      return pin;
   }

   /**
    * Check the length of the entry pin is correct.
    */
   private void validatePin() {

      // Pin length checking
      int aPinLength = m_aptfPin.getPassword().length;
      // With MIN_PIN_LENGTH at 0 the lower check never trips, so only entries over 200 characters
      // are rejected. The dialog then stays open with the field cleared.
      if (aPinLength > MAX_PIN_LENGTH  || aPinLength < MIN_PIN_LENGTH){
    	  MessageBox.display(GUIText.PIN_ENTRY_ERROR, GUIText.PIN_LENGTH_INCORRECT, false);
    	  pin = "";
    	  action = false;
    	  m_aptfPin.setText("");
      }
      else{
         // Copies the char array into the String that getPin will return.
         pin = new String(m_aptfPin.getPassword());
         action = true;
         setVisible(false);
         dispose();
      }

   }

   private javax.swing.JButton m_abtnCancel;
   private javax.swing.JButton m_abtnOk;
   private javax.swing.JLabel m_albPin;
   private javax.swing.JPasswordField m_aptfPin;
   private javax.swing.JPanel pnlButtons;
   private javax.swing.JPanel pnlPinValue;
}

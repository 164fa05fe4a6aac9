/*
 * Tests the setup dialog end to end. open writes the given preferences, shows the modal
 * SetupDialog from the event thread, waits until it is on screen and then starts a DialogAnswerer
 * for the popups it raises. user drives the setup dialog itself with the same step language, and
 * saved reads the preferences file back to check what OK and Apply wrote. tearDown stops the
 * answerer, disposes the dialog and restores the licence state, so every test must call open
 * first.
 */
package es.evsabex.ism.setupgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.evsabex.ism.Licensed;
import es.evsabex.ism.TestPki;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.gui.DialogAnswerer;
import es.evsabex.ism.license.LicenseBuilder;
import es.evsabex.ism.sig.Sig;
import es.evsabex.ism.sig.formats.VisibleSignatureOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The setup dialog under the X display, its fields set and its buttons
 * pressed as a user does.
 */
public class SetupDialogTest {

	private SetupDialog dialog;

	private DialogAnswerer popups;

	/**
	 * Transcript of every popup, so tests can check messages that were closed before any assertion
	 * ran.
	 */
	private final StringWriter shown = new StringWriter();

	private void open(String popupScript, String... settings) throws Exception {
		TestPki.configure(settings);
		// Modal with no owner; setVisible blocks, so it runs on the event thread while this thread
		// polls isShowing.
		dialog = new SetupDialog(null, true);
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		while (!dialog.isShowing())
			Thread.sleep(50);
		// Created once the setup dialog shows, so that dialog is already in the seen set and only
		// later popups get the script.
		popups = new DialogAnswerer(popupScript, shown);
		popups.start();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the answerer before disposing the dialog; Licensed.restore undoes allowAll for the
		// tests that call it.
		popups.finish();
		SwingUtilities.invokeAndWait(() -> dialog.dispose());
		Licensed.restore();
	}

	private void user(String step) throws Exception {
		// answer returns once its actions are queued; the extra 300 ms lets the last one take
		// effect before assertions run.
		DialogAnswerer.answer(dialog, step);
		Thread.sleep(300);
	}

	private static Properties saved() throws Exception {
		Properties properties = new Properties();
		// Read fresh on every call, so it shows only what the dialog has written to disk.
		properties.load(new FileInputStream(TestPki.PREFERENCES));
		return properties;
	}

	/**
	 * Unlike the answerer's search, this one checks isShowing, matches text only on JLabel, and
	 * tests only the children, never the container passed in.
	 */
	private <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && child.isShowing()
					&& (text == null || (child instanceof JLabel && text.equals(((JLabel) child).getText()))))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private String bottomText() {
		StringBuilder text = new StringBuilder();
		// The loop runs once, over the first showing SetupPageBottom, and takes the text of its
		// first showing label.
		for (SetupPageBottom bottom : new SetupPageBottom[] { find(dialog, SetupPageBottom.class, null) })
			text.append(find(bottom, JLabel.class, null).getText());
		return text.toString();
	}

	@Test
	public void signatureOptionsAreSavedByOkAndApplyNotByCancel() throws Exception {
		open("");
		// An unusable time stamp URL keeps the dialog open on OK, turns the first showing text
		// field red and writes no TSA URL.
		user("click Attached;click Time stamp from:;field 0 no url;click OK");
		assertTrue(dialog.isShowing());
		assertEquals(Color.RED, find(dialog, JTextField.class, null).getForeground());
		assertNull(saved().getProperty("core.TSAUrl"));

		// Apply saves but keeps the dialog open; revocation stays none because its box was not
		// clicked.
		user("field 0 http://tsa.example/;click Apply");
		assertTrue(dialog.isShowing());
		assertEquals("attached", saved().getProperty("clicksign.SignMode"));
		assertEquals("true", saved().getProperty("core.TSAClientActive"));
		assertEquals("http://tsa.example/", saved().getProperty("core.TSAUrl"));
		assertEquals("none", saved().getProperty("core.VerifyRevocation"));

		// Cancel closes without saving, so the mode stays as Apply left it.
		user("click Detached;click Cancel");
		assertFalse(dialog.isShowing());
		assertEquals("attached", saved().getProperty("clicksign.SignMode"));
	}

	@Test
	public void signatureOptionsOkSavesAndCloses() throws Exception {
		open("");
		// Ticking revocation checking and pressing OK saves default and closes the dialog.
		user("click Check revocation;click OK");
		assertFalse(dialog.isShowing());
		assertEquals("default", saved().getProperty("core.VerifyRevocation"));
	}

	@Test
	public void visibleSignatureOptionsNeedALicence() throws Exception {
		// The popup's OK is pressed with the pointer, and the visible signature preference starts
		// as false.
		open("press OK", "sig.Pdf.VisibleSignature", "false");
		user("tab Visible signature;click Visible signature");
		assertFalse(find(dialog, JTextField.class, null).isEnabled());
		assertTrue(find(dialog, JLabel.class, "The detailed options need a licence.").isShowing());
		// Gives the answerer's poll and delays time to record and close the notice.
		Thread.sleep(1500);
		assertTrue(shown.toString(), shown.toString().contains("[ClickSign] Visible signature options is not available in the free edition"));
		// the notice answers its OK while the modal setup dialog is open, which goes on
		for (Window window : Window.getWindows())
			assertFalse(window instanceof JDialog && "ClickSign".equals(((JDialog) window).getTitle()) && window.isShowing());
		user("click OK");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void visibleSignatureOptionsAreSavedInMillimetres() throws Exception {
		File image = new File(TestPki.DIR, "sign.png");
		// An empty file is enough here, since only its path is checked.
		Files.write(image.toPath(), new byte[0]);
		Licensed.allowAll();
		// The file chooser raised later by the ... button gets the image path typed and Open
		// clicked.
		open("type " + image + ";click Open", "sig.Pdf.VisibleSignature", "false");
		// A value that is not a number in the first field is refused, the same way as the URL in
		// the first test.
		user("tab Visible signature;click Visible signature;field 0 x;click OK");
		assertTrue(dialog.isShowing());
		assertEquals(Color.RED, find(dialog, JTextField.class, null).getForeground());

		// Fields follow tree order: the checks below read X as 10mm and Y, width and horizontal
		// offset as 15, 30 and 32 millimetres in points, which are fields 0, 1, 2 and 4; fields 3
		// and 5 are not checked.
		user("field 0 10;field 1 15;field 2 30;field 3 12;field 4 32;field 5 0;click Image:;click ...");
		// Waits for the file chooser to be answered.
		Thread.sleep(1500);
		// The signer's data box starts ticked, so this click saves INFO as false.
		user("click Show the signer's data;click OK");
		assertFalse(dialog.isShowing());
		// Values are stored with an mm suffix; VisibleSignatureOptions converts them to points
		// when read, compared within 0.01.
		assertEquals("10mm", saved().getProperty(VisibleSignatureOptions.X));
		assertEquals("false", saved().getProperty(VisibleSignatureOptions.INFO));
		VisibleSignatureOptions options = new VisibleSignatureOptions(ISMPreferences.getInstance());
		assertEquals(VisibleSignatureOptions.mmToPoints(15), options.getLocationY(), 0.01);
		assertEquals(VisibleSignatureOptions.mmToPoints(30), options.getWidth(), 0.01);
		assertEquals(VisibleSignatureOptions.mmToPoints(32), options.getOffsetX(), 0.01);
		assertEquals(image.getPath(), options.getImagePath());
		assertTrue(options.isUseImage());
		assertFalse(options.isInfo());
	}

	@Test
	public void theChosenKeystoreBecomesTheActiveOne() throws Exception {
		// Each named keystore is listed as name (type), and Mine starts selected.
		open("", "core.KeyStore.Mine", "PKCS12," + TestPki.KEYSTORE, "core.KeyStore.Office", "PKCS12,/office/id.p12");
		user("tab Keystores");
		assertEquals("Mine (PKCS12)", String.valueOf(find(dialog, javax.swing.JList.class, null).getSelectedValue()));
		user("choose Office (PKCS12);click OK");
		assertFalse(dialog.isShowing());
		// OK copies the chosen entry's value into core.KeyStore.
		assertEquals("PKCS12,/office/id.p12", saved().getProperty("core.KeyStore"));
	}

	@Test
	public void activationCodesGoToTheLicenceServer() throws Exception {
		File licences = new File(TestPki.DIR, "setup-licences");
		licences.mkdirs();
		// The licence is created inside a PIN session, which is closed again before the dialog
		// opens.
		Sig.getInstance().beginAuthenticatedSession(TestPki.PIN);
		LicenseBuilder.createLicense(1, Collections.singletonList("*"), "sig", "All").saveAs(
				new File(licences, "mine.lic").getPath());
		Sig.getInstance().endAuthenticatedSession();
		open("", "core.LicenseDir", licences.getPath());
		user("tab Activation");
		assertEquals(0, find(dialog, JTable.class, null).getRowCount());
		// Snapshot of the file, to prove that rejected codes and an empty OK change nothing on
		// disk.
		String before = new String(Files.readAllBytes(TestPki.PREFERENCES.toPath()));
		user("field 0 abc;click OK");
		assertTrue(dialog.isShowing());
		// A rejected code keeps the dialog open and shows the message as HTML in the page bottom.
		assertEquals("<html>The activation code abc is not valid.</html>", bottomText());
		user("field 0 ABCD-1234-EFGH-5678;click Apply");
		// A well-formed code is still rejected; checked with contains rather than equals.
		assertTrue(bottomText(), bottomText().contains("The activation code ABCD-1234-EFGH-5678 is not valid."));
		// With the field cleared, OK closes the dialog.
		user("field 0 ;click OK");
		assertFalse(dialog.isShowing());
		assertEquals(before, new String(Files.readAllBytes(TestPki.PREFERENCES.toPath())));
	}

	@Test
	public void theProxyIsCheckedAndSaved() throws Exception {
		// A stale proxy key is set first, to check that saving drops it.
		open("", "core.ProxyHost", "192.168.1.1", "core.ProxyOld", "x");
		// The first host is refused: OK keeps the dialog open and turns the Host label red.
		user("tab Network;click Use a proxy;field 0 300.1.1.1;field 1 3128;click OK");
		assertTrue(dialog.isShowing());
		assertEquals(Color.RED, find(dialog, JLabel.class, "Host:").getForeground());
		// Fields 2 and 3 take user and password; the port from the first try is kept.
		user("field 0 10.1.2.3;field 2 alice;field 3 wonder;click OK");
		assertFalse(dialog.isShowing());
		Properties saved = saved();
		assertEquals("true", saved.getProperty("core.ProxyActive"));
		assertEquals("10.1.2.3", saved.getProperty("core.ProxyHost"));
		assertEquals("3128", saved.getProperty("core.ProxyPort"));
		assertEquals("alice", saved.getProperty("core.ProxyUser"));
		assertEquals("wonder", saved.getProperty("core.ProxyPassword"));
		assertNull(saved.getProperty("core.ProxyOld"));
	}

	@Test
	public void theSignLoopFoldersMustExistAndDiffer() throws Exception {
		File inbox = new File(TestPki.DIR, "inbox"), outbox = new File(TestPki.DIR, "outbox");
		inbox.mkdirs();
		outbox.mkdirs();
		Files.write(new File(inbox, "waiting.pdf").toPath(), "%PDF".getBytes());
		// Popup script in order: the missing Inbox notice, the same-folder notice, the file
		// chooser from Browse..., and the question about a non-empty Inbox.
		open("click OK|click OK|type " + inbox + ";click Open|click Yes");
		// The Inbox points at a folder that does not exist.
		user("tab Sign loop;field 0 " + new File(TestPki.DIR, "nowhere") + ";field 1 " + outbox + ";click OK");
		assertTrue(dialog.isShowing());
		// An Inbox equal to the Outbox is refused next.
		user("field 0 " + outbox + ";click OK");
		assertTrue(dialog.isShowing());
		// The chooser picks the real inbox, which holds a file.
		user("click Browse...");
		Thread.sleep(1500);
		// The non-empty Inbox question is answered Yes, and then the dialog saves and closes.
		user("click OK");
		Thread.sleep(1000);
		assertFalse(shown.toString(), dialog.isShowing());
		String said = shown.toString();
		assertTrue(said, said.contains("The Inbox folder does not exist."));
		assertTrue(said, said.contains("The Inbox and Outbox folders must differ."));
		assertTrue(said, said.contains("The Inbox folder is not empty. Use it anyway?"));
		assertEquals(inbox.getPath(), saved().getProperty("signloop.Inbox"));
		assertEquals(outbox.getPath(), saved().getProperty("signloop.Outbox"));
	}

}

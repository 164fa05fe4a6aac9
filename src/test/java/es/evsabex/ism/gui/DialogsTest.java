/*
 * Tests the PIN, certificate and signature-field dialogs. Each dialog method is called on the test
 * thread while a DialogAnswerer, started first, answers it from its own thread and records what it
 * shows into one shared StringWriter. The assertions check both the value returned and the
 * recorded text. Depending on the dialog, a cancelled choice comes back either as -1 or as an
 * ISMUserException with USER.GENERIC_CANCEL.
 */
package es.evsabex.ism.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.gui.model.ComboModelList;
import es.evsabex.ism.winmenu.FieldCallbackImpl;

import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The dialogs that ask the user, answered from a helper thread.
 */
public class DialogsTest {

	/**
	 * Shared by every answering call within one test, so the transcript keeps growing across those
	 * calls.
	 */
	private final StringWriter shown = new StringWriter();

	/**
	 * The dialog call returns only once the dialog has been answered, so the answerer must already
	 * be running; finally stops it even when the call throws.
	 */
	private <T> T answering(String script, Callable<T> dialog) throws Exception {
		DialogAnswerer answerer = new DialogAnswerer(script, shown);
		answerer.start();
		try {
			return dialog.call();
		} finally {
			answerer.finish();
		}
	}

	/**
	 * Passes only if the call throws ISMUserException with the USER.GENERIC_CANCEL key; a normal
	 * return is a failure.
	 */
	private void assertCancelled(String script, Callable<?> dialog) throws Exception {
		try {
			answering(script, dialog);
			fail();
		} catch (ISMUserException e) {
			assertEquals("USER.GENERIC_CANCEL", e.getErrorKey());
		}
	}

	@Test
	public void thePinDialogGivesTheTypedPin() throws Exception {
		GuiCallbackDefaultImpl callbacks = new GuiCallbackDefaultImpl();
		// The script types the PIN into the dialog's first text field and then presses OK.
		assertEquals("4321", answering("type 4321;click OK", () -> callbacks.getPin("token")));
		assertTrue(shown.toString(), shown.toString().contains("[token] A PIN is required to open token PIN"));
		assertCancelled("type 4321;click Cancel", () -> callbacks.getPin("token"));
	}

	@Test
	public void theCertificatesDialogGivesTheChosenCertificate() throws Exception {
		GuiCallbackDefaultImpl callbacks = new GuiCallbackDefaultImpl();
		X509Certificate other = TestPki.certificate("CN=Bob Test,C=ES", TestPki.OTHER_KEYS, TestPki.CA,
				TestPki.CA_KEYS.getPrivate(), -1, 30, 0);
		// Index 1 is Bob, the second certificate in the list passed to selectCertificate.
		assertEquals(Integer.valueOf(1), answering("choose Bob Test;click OK",
				() -> callbacks.selectCertificate(Arrays.asList(TestPki.USER, other))));
		assertTrue(shown.toString(), shown.toString().contains("{Ana Test} {Bob Test}"));
		assertTrue(shown.toString(), shown.toString().contains("Subject CN=Ana Test, E=ana@example.com, O=ISM Tests, C=ES"));
		assertCancelled("click Cancel", () -> callbacks.selectCertificate(Arrays.asList(TestPki.USER, other)));
	}

	@Test
	public void signatureFieldDialogsGiveTheChosenField() throws Exception {
		ComboModelList fields = new ComboModelList();
		fields.add("approval");
		fields.add("review");
		assertEquals(Integer.valueOf(1), answering("choose review;click OK", () -> SignatureFieldsDialog.display(fields, true)));
		assertEquals(Integer.valueOf(-1), answering("click Cancel", () -> SignatureFieldsDialog.display(fields, true)));

		FieldCallbackImpl callback = new FieldCallbackImpl();
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("approval", "review"));
		assertEquals(Integer.valueOf(1), answering("choose review;click OK", () -> callback.selectSignatureField(names)));
		// The callback maps its extra entries to codes: "Default position" gives -2, "No visible
		// signature" gives -1, and Cancel throws, whereas SignatureFieldsDialog.display returns -1
		// on Cancel.
		assertEquals(Integer.valueOf(-2), answering("choose Default position;click OK", () -> callback.selectSignatureField(names)));
		assertEquals(Integer.valueOf(-1), answering("choose No visible signature;click OK", () -> callback.selectSignatureField(names)));
		assertCancelled("click Cancel", () -> callback.selectSignatureField(names));
	}

}

/*
 * Drives the contact screen under Robolectric. Each test fills the subject and message fields,
 * clicks send and drains the main looper, then checks three results: the intent the activity
 * started, the alert dialog it showed, and whether it is finishing. The activity is built fresh
 * before every test, so no state carries over between them.
 */
package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import local.mgarcia.apps.babymonitor.demo.R;

/** The contact form: sends a mail to the author with subject and message, or says what is missing. */
@RunWith(RobolectricTestRunner.class)
public class ContactarTest {

	private Contactar form;

	@Before
	public void openForm() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// any click.
		form = Robolectric.buildActivity(Contactar.class).setup().get();
	}

	@Test
	public void filledFormSendsMailToAuthorAndCloses() {
		send("Hola", "Funciona be");

		// getNextStartedActivity removes the recorded intent it returns, so a later call yields
		// null unless another activity was started.
		Intent mail = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		Uri uri = mail.getData();
		assertEquals("mailto", uri.getScheme());
		// The trailing "?" requires the query fields to follow the author's address directly.
		assertTrue(uri.toString().startsWith("mailto:" + form.getString(R.string.email_autor) + "?"));
		// The subject is only checked to contain the text, because it carries a prefix ending in
		// "]: ", as the next test shows.
		assertTrue(uri.toString().contains("Hola"));
		assertEquals("Funciona be", field(uri, "body"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void signsInSubjectAndMessageReachTheMailAsTyped() {
		send("Preu & hora? #2", "Al 100% = be");

		Uri uri = shadowOf(form).getNextStartedActivity().getData();
		// The decoded subject is passed as the assertion message, so a mismatch prints it. '&',
		// '#' and '?' would split a field or end the link if left unescaped, so reading them back
		// through field() shows they were encoded.
		assertTrue(field(uri, "subject"), field(uri, "subject").endsWith("]: Preu & hora? #2"));
		assertEquals("Al 100% = be", field(uri, "body"));
	}

	/** A field of the mail link as a mail app reads it: the fields split at '&', each then decoded. */
	private static String field(Uri mail, String name) {
		// The encoded form keeps an escaped '&' as %26, so the split below breaks only at real
		// field separators. For example, "x?subject=a%26b&body=c" gives "subject=a%26b" and
		// "body=c", and the subject decodes to "a&b".
		String ssp = mail.getEncodedSchemeSpecificPart();
		// Without a '?', indexOf returns -1 and the scan starts at index 0, covering the whole
		// part.
		for (String pair : ssp.substring(ssp.indexOf('?') + 1).split("&")) {
			if (pair.startsWith(name + "=")) return Uri.decode(pair.substring(name.length() + 1));
		}
		return null;
	}

	@Test
	public void emptySubjectOrMessageShowsErrorAndKeepsForm() {
		send("", "Sense assumpte");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(form.getString(R.string.dlg_Titol_errorContactar), shadowOf(error).getTitle().toString());
		// Clicking the positive button dismisses the dialog, and idling runs the queued dismissal
		// so isShowing turns false.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(error.isShowing());

		send("Sense missatge", "");
		// The earlier reference is asserted, so the second failure shows that same dialog instance
		// again.
		assertTrue(error.isShowing());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
	}

	@Test
	public void cancelClosesWithoutSending() {
		form.findViewById(R.id.btnContactarCancelar).performClick();
		assertNull(shadowOf(form).getNextStartedActivity());
		assertTrue(form.isFinishing());
	}

	private void send(String subject, String message) {
		((EditText) form.findViewById(R.id.subjectContactar)).setText(subject);
		((EditText) form.findViewById(R.id.textContactar)).setText(message);
		// Idling runs the work the click posted, such as showing the dialog or finishing, before
		// the caller asserts.
		form.findViewById(R.id.btnContactarEnviar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

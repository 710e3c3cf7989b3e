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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import local.mgarcia.apps.babymonitor.demo.R;

/** The contact form: sends a mail to the author with subject and message, or says what is missing. */
@RunWith(RobolectricTestRunner.class)
public class ContactarTest {

	private final Contactar form = Robolectric.buildActivity(Contactar.class).setup().get();

	@Test
	public void filledFormSendsMailToAuthorAndCloses() {
		((EditText) form.findViewById(R.id.subjectContactar)).setText("Hola");
		((EditText) form.findViewById(R.id.textContactar)).setText("Funciona be");
		form.findViewById(R.id.btnContactarEnviar).performClick();

		Intent mail = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		Uri uri = mail.getData();
		assertEquals("mailto", uri.getScheme());
		assertTrue(uri.toString().startsWith("mailto:" + form.getString(R.string.email_autor) + "?"));
		assertTrue(uri.toString().contains("Hola"));
		assertTrue(uri.toString().endsWith("&body=Funciona be"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void emptySubjectOrMessageShowsErrorAndKeepsForm() {
		((EditText) form.findViewById(R.id.textContactar)).setText("Sense assumpte");
		form.findViewById(R.id.btnContactarEnviar).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(form.getString(R.string.dlg_Titol_errorContactar), shadowOf(error).getTitle().toString());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
	}

	@Test
	public void cancelClosesWithoutSending() {
		form.findViewById(R.id.btnContactarCancelar).performClick();
		assertNull(shadowOf(form).getNextStartedActivity());
		assertTrue(form.isFinishing());
	}
}

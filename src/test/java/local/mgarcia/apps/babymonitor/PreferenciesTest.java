/*
 * Opens the Preferencies screen the way each mode's screen does, with a MODE extra and, for the
 * walkie-talkie, a MODE_WALKIETALKIE role. It then drives the rows through click and type, which
 * tap list rows and run the main looper, and reads back summaries, enabled states and the default
 * SharedPreferences. Before each test the defaults are written and a one-contact provider is
 * registered, so the alarm-number dialog can resolve a name. The controller field keeps the screen
 * last opened by open, so a test can recreate, pause, resume or destroy it.
 */
package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import local.mgarcia.apps.babymonitor.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings of each mode as their screens open them, and the alarm number picked from the
 * contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenciesTest {

	/**
	 * The single contact. The alarm test expects the setting's summary to read NUMBER, then " - ",
	 * then NAME in upper case.
	 */
	private static final String NAME = "Marta Puig";
	private static final String NUMBER = "600111222";

	/** The phone's contacts: one person, as the contacts provider answers the app's two lookups. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
			// Lookup by typed number: the path must start with the PhoneLookup filter path and end
			// with NUMBER. Typing "611000000" therefore gets no row, and the dialog clears the
			// name.
			boolean byNumber = uri.getPath().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPath()) && NUMBER.equals(uri.getLastPathSegment());
			// Lookup by picked row: the Phone URI with first selection argument "7", the id the
			// alarm test appends to the pick result. The null check keeps args[0] from being read
			// when no arguments are given.
			boolean byRow = uri.equals(Phone.CONTENT_URI) && args != null && "7".equals(args[0]);
			if (byNumber || byRow) cursor.addRow(new Object[] {NAME, NUMBER});
			return cursor;
		}

		/**
		 * Returns true so the provider counts as started. The writing methods do nothing, because
		 * only query is used.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open. The walkie test uses it to recreate and destroy the screen, and the alarm test
	 * uses it to pause and resume the screen around the picker.
	 */
	private ActivityController<Preferencies> controller;

	@Before
	public void menuRan() {
		// The menu writes every default when the app starts.
		PreferenceManager.setDefaultValues(app, R.xml.preferencies, false);
		// Registered under the contacts authority, so the app's queries on Phone and PhoneLookup
		// URIs reach Contacts instead of a real provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	// Job 6: the babysitter settings (MODE 1, as the babysitter screen opens them) show each value
	// in its summary and follow a change made through the list's dialog.
	@Test
	public void babysitterSettingsShowValuesAndFollowChanges() {
		Preferencies settings = open(new Intent().putExtra("MODE", 1));
		ListPreference alarmAfter = (ListPreference) settings.findPreference("tempsSorollAlarma");
		// The summary shows the written default before anything is chosen.
		assertEquals("10 segons", alarmAfter.getSummary().toString());
		assertNotNull(settings.findPreference("numTelefonAvis"));
		// Mode 1 leaves the retransmission setting off this screen; clicking it would fail in
		// click.
		assertNull(settings.findPreference("tempsRetransmissio"));

		click(settings, alarmAfter);
		// The fourth entry of the list dialog. The next lines show that it stores "20000" and that
		// the summary turns into "20 segons".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Lets the change listener run on the main looper before the stored value and the summary
		// are read.
		idle();
		assertEquals("20000", prefs().getString("tempsSorollAlarma", null));
		assertEquals("20 segons", alarmAfter.getSummary().toString());

		// Keys the service writes that are not on this screen leave it as it is.
		prefs().edit().putInt("sensivilitatMicrofonNado", 40).putString("darreraIpUtilitzada", "127.0.0.1").commit();
		// Writing keys that are not on the screen must not make it finish.
		assertFalse(settings.isFinishing());
	}

	// Job 6: the walkie-talkie settings (MODE 2) enable each option on the side that uses it, and
	// a text setting shows its value, back to the default name when emptied.
	@Test
	public void walkieSettingsFollowTheUnitsRoleAndTheirTexts() {
		// The listener role: multiple-connection settings are enabled, while parent-side ones such
		// as vibration and retransmission are not.
		Preferencies baby = open(new Intent().putExtra("MODE", 2).putExtra("MODE_WALKIETALKIE", ServeiWalkieTalkie.modeListener));
		assertTrue(baby.findPreference("connexionsSimultanies").isEnabled());
		assertFalse(baby.findPreference("alertarParesVibracio").isEnabled());
		Preference resend = baby.findPreference("tempsRetransmissio");
		assertFalse(resend.isEnabled());
		// A disabled parent-side setting shows the prefs_valorCostatPares text instead of its
		// value.
		assertEquals(app.getString(R.string.prefs_valorCostatPares), resend.getSummary().toString());

		EditTextPreference name = (EditTextPreference) baby.findPreference("nomDispositiuNado");
		assertEquals(app.getString(R.string.etq_DispositiuNado), name.getSummary().toString());
		type(baby, name, "Habitacio");
		assertEquals("Habitacio", name.getSummary().toString());
		// Emptying the text stores the default device name again, not an empty string, and the
		// summary follows it.
		type(baby, name, "");
		assertEquals(app.getString(R.string.etq_DispositiuNado), prefs().getString("nomDispositiuNado", null));
		assertEquals(app.getString(R.string.etq_DispositiuNado), name.getSummary().toString());

		// Turned: the recreated screen keeps each option on its side.
		baby = controller.recreate().get();
		assertTrue(baby.findPreference("connexionsSimultanies").isEnabled());
		// The first screen is fully destroyed before open replaces controller with the sender-role
		// screen.
		controller.pause().stop().destroy();

		// The sender role reverses every enabled state checked above.
		Preferencies parents = open(new Intent().putExtra("MODE", 2).putExtra("MODE_WALKIETALKIE", ServeiWalkieTalkie.modeSender));
		assertFalse(parents.findPreference("connexionsSimultanies").isEnabled());
		assertTrue(parents.findPreference("alertarParesVibracio").isEnabled());
		assertTrue(parents.findPreference("tempsRetransmissio").isEnabled());
	}

	// Job 7: the alarm number is picked in its dialog, which names the contact as the number is
	// typed or picked from the contacts; the setting then shows number and name.
	@Test
	public void alarmNumberIsPickedFromContactsAndShownWithTheName() {
		Preferencies settings = open(new Intent().putExtra("MODE", 1));
		// The number row starts DialogSeleccionarContacte for a result with request code 1,
		// instead of showing a dialog on this screen.
		click(settings, settings.findPreference("numTelefonAvis"));
		ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(DialogSeleccionarContacte.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(1, opened.requestCode);
		// Paused while the picker is in front, so that resume later triggers the summary refresh.
		controller.pause();

		DialogSeleccionarContacte picker = Robolectric.buildActivity(DialogSeleccionarContacte.class, opened.intent).setup().get();
		TextView contact = picker.findViewById(R.id.dialogContacte_nom);
		EditText number = picker.findViewById(R.id.dialogContacte_numero);
		// Each edit runs the by-number lookup; a match puts the upper-cased name in the label.
		number.setText(NUMBER);
		assertEquals(NAME.toUpperCase(), contact.getText().toString());
		number.setText("611000000");
		assertEquals("", contact.getText().toString());

		picker.findViewById(R.id.dialogContacte_seleccionar).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Phone.CONTENT_URI, pick.intent.getData());
		// Answers the contacts pick with row 7 of Phone, which Contacts resolves through byRow
		// into both the name and the number.
		shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
		assertEquals(NAME.toUpperCase(), contact.getText().toString());
		assertEquals(NUMBER, number.getText().toString());

		// OK stores the number in the preferences and finishes the picker with RESULT_OK.
		picker.findViewById(R.id.dialogContacte_ok).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(NUMBER, prefs().getString("numTelefonAvis", null));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result intent is handed to the settings screen under the request it opened
		// with.
		shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		controller.resume();
		assertEquals(NUMBER + " - " + NAME.toUpperCase(), settings.findPreference("numTelefonAvis").getSummary().toString());
	}

	private Preferencies open(Intent intent) {
		// setClass points the intent at Preferencies and keeps its extras; setup creates, starts
		// and resumes the screen.
		controller = Robolectric.buildActivity(Preferencies.class, intent.setClass(app, Preferencies.class)).setup();
		idle();
		return controller.get();
	}

	/** Taps the setting's row in the list. */
	private static void click(Preferencies settings, Preference preference) {
		ListView list = settings.getListView();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			// Rows are matched by identity against the adapter's items, so the row's position
			// follows whatever the screen lists.
			if (list.getAdapter().getItem(row) == preference) {
				shadowOf(list).performItemClick(row);
				idle();
				return;
			}
		}
		// Reached when the preference is not a row, for example tempsRetransmissio in mode 1.
		throw new AssertionError(preference.getKey() + " is not on the screen");
	}

	/** Opens a text setting, types the text and presses OK. */
	private static void type(Preferencies settings, EditTextPreference preference, String text) {
		// The tap opens the text dialog; the text goes into the preference's own EditText, and the
		// positive button commits it.
		click(settings, preference);
		preference.getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static void idle() {
		// Runs what is queued on the main looper, so listeners, dialogs and result handlers have
		// acted before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

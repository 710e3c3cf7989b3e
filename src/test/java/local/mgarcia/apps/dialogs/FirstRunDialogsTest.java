/*
 * Robolectric tests of the first-run EULA and confirm dialogs. Each step shows a dialog, takes it
 * with shownDialog, clicks a button and checks the codes that the shared callback received.
 * Acceptance and the "don't show again" tick carry over to later dialog instances on the same
 * activity. Later show calls in a test therefore depend on the earlier steps.
 */
package local.mgarcia.apps.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import local.mgarcia.apps.babymonitor.demo.R;

@RunWith(RobolectricTestRunner.class)
public class FirstRunDialogsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Integer> results = new ArrayList<Integer>();
	private final DialogCallback callback = new DialogCallback() {
		public void onResult(int result) { results.add(result); }
	};

	/**
	 * Idles the looper so that the dialog is shown, then takes the latest dialog and resets the
	 * shadow so the next call cannot return it again. It returns null when no dialog is showing.
	 */
	private static AlertDialog shownDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ShadowAlertDialog.reset();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * The looper is idled after the click so that the handlers posted by the click run.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eulaAcceptedOnceIsNotAskedAgainAndDecliningClosesTheScreen() {
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(new EulaDialog(other, callback).show());
		AlertDialog eula = shownDialog();
		TextView text = (TextView) eula.findViewById(R.id.alertdialog_textview_fonsblanc);
		assertTrue(text.getText().toString().contains("Google Play"));
		// Declining finishes the activity the dialog was shown on, which is why a separate
		// activity is used for it.
		click(eula, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(other.isFinishing());

		assertTrue(new EulaDialog(activity, callback).show());
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());

		// After acceptance, show returns false and nothing appears. The callback codes are 1 for
		// the decline, 0 for the accept and 3 for this skipped show.
		assertFalse(new EulaDialog(activity, callback).show());
		assertNull(shownDialog());
		assertEquals(List.of(1, 0, 3), results);
	}

	@Test
	public void helpTickedNotToShowStaysHiddenUntilForcedAndUnticked() {
		new ConfirmDialog(activity, callback).show(R.string.dlg_Titol_Eula, R.string.dlg_Titol_Novetats, "menu.ajuda");
		AlertDialog help = shownDialog();
		((CheckBox) help.findViewById(R.id.alertdialog_checkbox)).setChecked(true);
		click(help, DialogInterface.BUTTON_POSITIVE);

		new ConfirmDialog(activity, callback).show(R.string.dlg_Titol_Eula, R.string.dlg_Titol_Novetats, "menu.ajuda");
		// With the box ticked, a dialog with the same key "menu.ajuda" is not shown.
		assertNull(shownDialog());

		// The help menu item forces it; unticking there shows it again next time.
		new ConfirmDialog(activity, true).show(R.string.dlg_Titol_Eula, R.string.dlg_Titol_Novetats, "menu.ajuda");
		// The forced dialog is shown despite the tick, and its box starts ticked from the saved
		// choice.
		AlertDialog forced = shownDialog();
		CheckBox box = (CheckBox) forced.findViewById(R.id.alertdialog_checkbox);
		assertTrue(box.isChecked());
		box.setChecked(false);
		click(forced, DialogInterface.BUTTON_POSITIVE);

		new ConfirmDialog(activity, callback).show(R.string.dlg_Titol_Eula, R.string.dlg_Titol_Novetats, "menu.ajuda");
		assertTrue(shownDialog() != null);
		// The codes are 0 from the first accept and 3 from the skipped show. The forced dialog has
		// no callback, and the last dialog is never clicked.
		assertEquals(List.of(0, 3), results);
	}
}

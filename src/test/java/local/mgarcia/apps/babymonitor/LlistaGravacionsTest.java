/*
 * Exercises the recordings list against real .3ga files in the shared audio folder, which setUp
 * empties before each test. Tests write files, register their durations with ShadowMediaPlayer,
 * build the activity, and read rows straight from the adapter. Play, rename and delete are driven
 * through item clicks, menu items from contextItem and the dialogs those open, with the main
 * looper idled after each dialog button. Playback shows a ProgressTextDialog whose positive button
 * stops the player. rotated and contextItem are package-visible so the music list test can reuse
 * them.
 */
package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import local.mgarcia.apps.babymonitor.demo.BabyMonitorApp;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.dialogs.ProgressTextDialog;
import local.mgarcia.apps.storage.StringListStoreTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The recordings list: durations, play and stop, rename, delete, the recorder, Up. */
@RunWith(RobolectricTestRunner.class)
public class LlistaGravacionsTest {

	private File folder;

	@Before
	public void setUp() {
		folder = new File(AppConstants.audioDir);
		// AppConstants fixes the folder when it loads, so in one JVM it holds earlier tests' files.
		File[] left = folder.listFiles();
		// listFiles returns null when the folder does not exist, as on the first run, hence the
		// check.
		if (left != null) for (File file : left) file.delete();
		folder.mkdirs();
	}

	@Test
	public void listsPlaysRenamesDeletesAndOpensTheRecorder() throws IOException {
		File take = recording("Bressol", new byte[3000]);
		// 65000 ms is 1 min 5 s, shown as "01:05".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
		LlistaGravacions list = Robolectric.buildActivity(LlistaGravacions.class).setup().get();
		View row = row(list, 0);
		assertEquals("Bressol", text(row, R.id.nom_audio));
		assertEquals("01:05", text(row, R.id.duracio_audio));
		// 3000 bytes appear as "2 Kb", matching whole kibibytes rounded down (3000 / 1024 = 2.93).
		assertEquals("2 Kb", text(row, R.id.tamany_audio));

		list.listView.performItemClick(row, 0, 0);
		assertTrue(list.mediaPlayer.isPlaying());
		// The latest dialog is the playback progress dialog; its positive button stops playing.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressTextDialog);
		((AlertDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.mediaPlayer.isPlaying());

		rename(list, 0, "Nit");
		assertEquals(list.getText(R.string.fitxerRenombratOK), ShadowToast.getTextOfLatestToast());
		// A successful rename moves the file, so the old path no longer exists.
		assertFalse(take.exists());
		assertEquals("Nit", text(row(list, 0), R.id.nom_audio));

		list.onContextItemSelected(contextItem(R.id.opcEliminar, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getText(R.string.fitxerEliminatOK), ShadowToast.getTextOfLatestToast());
		// The rename kept the ".3ga" extension, so deleting "Nit" removes "Nit.3ga".
		assertFalse(new File(folder, "Nit.3ga").exists());
		assertEquals(0, list.listView.getAdapter().getCount());

		// The record button starts the recorder screen.
		list.recordButton.performClick();
		assertEquals(GravadorVeu.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void renamingOntoATakenNameFailsAndItsOwnNameKeepsTheFile() throws IOException {
		byte[] first = {1, 2, 3};
		byte[] second = {4, 5};
		File a = recording("A", first);
		File b = recording("B", second);
		LlistaGravacions list = Robolectric.buildActivity(LlistaGravacions.class).setup().get();

		// The list's order is not fixed here, so the row holding "A" is located first.
		int position = "A".equals(text(row(list, 0), R.id.nom_audio)) ? 0 : 1;
		// Renaming onto an existing name must fail, and the byte checks below show that neither
		// file was overwritten.
		rename(list, position, "B");
		assertEquals(list.getText(R.string.fitxerRenombratError), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(first, Files.readAllBytes(a.toPath()));
		assertArrayEquals(second, Files.readAllBytes(b.toPath()));

		// Renaming a take to its own name must leave its content intact.
		rename(list, position, "A");
		assertArrayEquals(first, Files.readAllBytes(a.toPath()));
	}

	@Test
	public void anHourLongTakeWithDotsInItsNameKeepsPlayingThroughARotation() throws IOException {
		// Only the extension is stripped, so the name keeps its inner dots.
		File take = recording("Nit.de.reis", new byte[3000]);
		// 3725000 ms is 62 min 5 s. It shows as "62:05", meaning minutes are not folded into
		// hours.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3725000, 0));
		ActivityController<LlistaGravacions> controller = Robolectric.buildActivity(LlistaGravacions.class).setup();
		LlistaGravacions list = controller.get();
		assertEquals("Nit.de.reis", text(row(list, 0), R.id.nom_audio));
		assertEquals("62:05", text(row(list, 0), R.id.duracio_audio));

		list.listView.performItemClick(row(list, 0), 0, 0);
		// Playback must survive the configuration change, and the row must still show the full
		// length afterwards.
		controller.configurationChange(rotated(list));
		assertTrue(list.mediaPlayer.isPlaying());
		assertEquals("62:05", text(row(list, 0), R.id.duracio_audio));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTakeThePlayerCannotOpenSaysSoAndOneOfNoLengthPlaysThrough() throws Exception {
		// "Trencada" gets no media info, so the shadow player cannot open it.
		recording("Trencada", new byte[3000]);
		File shortTake = recording("Curta", new byte[3000]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shortTake.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(0, 0));
		LlistaGravacions list = Robolectric.buildActivity(LlistaGravacions.class).setup().get();
		int broken = "Trencada".equals(text(row(list, 0), R.id.nom_audio)) ? 0 : 1;

		list.listView.performItemClick(row(list, broken), broken, 0);
		// Idling lets the failure reach the toast and close the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getText(R.string.errReproduccio), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// 1 - broken selects the other row, the zero-length "Curta".
		list.listView.performItemClick(row(list, 1 - broken), 1 - broken, 0);
		assertTrue(list.mediaPlayer.isPlaying());
		// Waits up to ten seconds for the play task, so a zero-length take must finish rather than
		// hang; otherwise get throws a TimeoutException.
		list.playTask.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void renamingIntoAFolderThatIsNotThereFailsAndLeavesTheTakeClosed() throws IOException {
		File take = recording("Bressol", new byte[3000]);
		LlistaGravacions list = Robolectric.buildActivity(LlistaGravacions.class).setup().get();
		// The slash names a file inside a subfolder that is not there, so the move cannot succeed.
		rename(list, 0, "Nits/Bressol");
		assertEquals(list.getText(R.string.fitxerRenombratError), ShadowToast.getTextOfLatestToast());
		assertTrue(take.exists());
		// The file stays in place, and StringListStoreTest.isOpen reports it is not open.
		assertFalse(StringListStoreTest.isOpen(take));
	}

	@Test
	public void upGoesBackToTheModeItCameFrom() {
		// Robolectric does not carry out navigateUpTo, so this asks for the intent Up hands to it.
		LlistaGravacions list = Robolectric.buildActivity(LlistaGravacions.class).setup().get();
		// Navigating Up from the default mode gives BMWalkieTalkie with MODE set to modeListener.
		// The -1 default makes a missing extra fail the check.
		Intent up = list.getParentActivityIntent();
		assertEquals(BMWalkieTalkie.class.getName(), up.getComponent().getClassName());
		assertEquals(ServeiWalkieTalkie.modeListener, up.getIntExtra("MODE", -1));

		((BabyMonitorApp) list.getApplication()).setDisplayMode(1);
		assertEquals(BMCangur.class.getName(), list.getParentActivityIntent().getComponent().getClassName());
	}

	/** Renames the recording the list shows at the position through its context menu and dialog. */
	private static void rename(LlistaGravacions list, int position, String name) {
		// The menu item carries the row position that the rename handler reads from its menu info.
		list.onContextItemSelected(contextItem(R.id.opcRenombrar, position));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.dialog_text)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's configuration turned a quarter, as a rotation hands it over. */
	static Configuration rotated(android.app.Activity screen) {
		// The configuration is copied so the activity's own one is left unchanged.
		Configuration turned = new Configuration(screen.getResources().getConfiguration());
		// Landscape becomes portrait and any other value becomes landscape, so the result always
		// differs from the current orientation.
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		return turned;
	}

	private File recording(String name, byte[] content) throws IOException {
		File file = new File(folder, name + ".3ga");
		Files.write(file.toPath(), content);
		return file;
	}

	private static View row(LlistaGravacions list, int position) {
		// Passing a null convertView makes the adapter build a fresh row from the current data.
		return list.listView.getAdapter().getView(position, null, list.listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A context-menu choice on the given row, as the framework hands it over after a long press. */
	static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The target view is null; both the position and the id are set to the row
				// position.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}
}

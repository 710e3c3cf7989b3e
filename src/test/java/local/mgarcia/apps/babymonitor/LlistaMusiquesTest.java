/*
 * Exercises the music list, whose entries are file paths kept in a StringListStore named
 * "llista_musiques". A song is added by picking with ACTION_GET_CONTENT; the returned content URI
 * is resolved by querying the provider under the "media" authority. The test's MediaStoreProvider
 * answers every query with one "_data" row holding the path it was given. Other tests seed the
 * store with listed() before building the activity, and stored() reads it back. Play, stop and
 * remove run through item clicks, the progress dialog and LlistaGravacionsTest's menu helper.
 */
package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.StringListStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The music list: add a song through the picker, list, play and stop, remove. */
@RunWith(RobolectricTestRunner.class)
public class LlistaMusiquesTest {

	@Test
	public void addsThroughThePickerPlaysStopsAndRemoves() throws IOException {
		File song = new File(AppConstants.appDir, "Cancons/Nana.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[100]);
		String songPath = song.getAbsolutePath();
		// 125000 ms is 2 min 5 s, shown as "02:05".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songPath), new ShadowMediaPlayer.MediaInfo(125000, 0));
		// setupContentProvider returns the registered instance, whose path becomes the answer to
		// every query.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media").path = songPath;
		LlistaMusiques list = Robolectric.buildActivity(LlistaMusiques.class).setup().get();

		list.addButton.performClick();
		ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("audio/*", picker.intent.getType());
		// This URI uses the "media" authority, so the screen resolves it through the provider
		// above, which ignores the id at the end.
		shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/audio/media/7")));

		View row = list.listView.getAdapter().getView(0, null, list.listView);
		assertEquals("Nana", ((TextView) row.findViewById(R.id.nom_audio)).getText().toString());
		assertEquals("02:05", ((TextView) row.findViewById(R.id.duracio_audio)).getText().toString());
		// The store now holds the song's absolute path as its only entry.
		assertEquals(Collections.singletonList(songPath), stored(list));

		list.listView.performItemClick(row, 0, 0);
		assertTrue(list.mediaPlayer.isPlaying());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.mediaPlayer.isPlaying());

		list.onContextItemSelected(LlistaGravacionsTest.contextItem(R.id.opcEliminar, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.listView.getAdapter().getCount());
		assertEquals(Collections.emptyList(), stored(list));
		// Removing a song changes only the list; the file on disk remains.
		assertTrue(song.exists());
	}

	@Test
	public void anHourLongTrackKeepsItsLengthAndPlaysThroughARotation() throws IOException {
		listed(song("Pluja", 3725000));
		ActivityController<LlistaMusiques> controller = Robolectric.buildActivity(LlistaMusiques.class).setup();
		LlistaMusiques list = controller.get();
		assertEquals("62:05", duration(list, 0));

		// A null view is enough here, because the click is handled by position.
		list.listView.performItemClick(null, 0, 0);
		controller.configurationChange(LlistaGravacionsTest.rotated(list));
		assertTrue(list.mediaPlayer.isPlaying());
		assertEquals("62:05", duration(list, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTrackThePlayerCannotOpenOrAPickWithNoFileSaysSoAndOneOfNoLengthPlaysThrough() throws Exception {
		// Store order gives the rows, so "Soroll" (length 0) is row 0 and "Trencada" (not
		// registered) is row 1.
		listed(song("Soroll", 0), song("Trencada", -1));
		LlistaMusiques list = Robolectric.buildActivity(LlistaMusiques.class).setup().get();

		list.listView.performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getText(R.string.errReproduccio), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		list.listView.performItemClick(null, 0, 0);
		assertTrue(list.mediaPlayer.isPlaying());
		// A zero-length track must let the play task finish within ten seconds.
		list.playTask.get(10, TimeUnit.SECONDS);

		list.addButton.performClick();
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://downloads/public_downloads/5")));
		assertEquals(list.getText(R.string.errAfegirMusica), ShadowToast.getTextOfLatestToast());
	}

	/** A song file in the music folder, known to the player with this length unless it is negative. */
	private static String song(String name, int length) throws IOException {
		File song = new File(AppConstants.appDir, "Cancons/" + name + ".mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[100]);
		// A negative length skips registration, so the player cannot open that file.
		if (length >= 0) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(length, 0));
		return song.getAbsolutePath();
	}

	/** Stores the songs as the music list the screen opens with. */
	private static void listed(String... songs) {
		// The application context is used because no activity exists yet.
		StringListStore store = new StringListStore(RuntimeEnvironment.getApplication(), "llista_musiques");
		// Loading first keeps any saved entries; save writes the list the screen will read.
		store.load();
		for (String song : songs) store.add(song);
		store.save();
	}

	private static String duration(LlistaMusiques list, int position) {
		View row = list.listView.getAdapter().getView(position, null, list.listView);
		return ((TextView) row.findViewById(R.id.duracio_audio)).getText().toString();
	}

	/** The list file as the services read it. */
	private static Object stored(LlistaMusiques list) {
		// A fresh store reads what the screen saved, not its in-memory copy.
		StringListStore store = new StringListStore(list.getApplicationContext(), "llista_musiques");
		store.load();
		return store.getItems();
	}

	/** The media store's audio table, holding the one picked song. */
	public static final class MediaStoreProvider extends ContentProvider {
		/**
		 * Set by the test; until then each query returns a row holding null.
		 */
		String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The reply is the same for every URI, projection and selection: one row with the
			// single "_data" column.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insert, delete and update do nothing; the screen only queries this provider.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}

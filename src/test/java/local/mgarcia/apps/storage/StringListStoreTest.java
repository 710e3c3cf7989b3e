/*
 * Checks that StringListStore round-trips its items through the app's private file and that
 * unreadable content loads as an empty list with no descriptor left open.
 */
package local.mgarcia.apps.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringListStoreTest {

	@Test
	public void keepsDistinctItemsSortedIgnoringCaseAcrossSaveAndLoad() {
		Context context = RuntimeEnvironment.getApplication();
		StringListStore songs = new StringListStore(context, "llista_musiques");
		songs.load();
		songs.add("/music/zeta.mp3");
		songs.add("/music/Alfa.mp3");
		songs.add("/music/beta.mp3");
		assertFalse(songs.add("/music/beta.mp3"));
		songs.add(null);
		songs.save();

		StringListStore reloaded = new StringListStore(context, "llista_musiques");
		reloaded.load();
		assertEquals(List.of("/music/Alfa.mp3", "/music/beta.mp3", "/music/zeta.mp3"), reloaded.getItems());
	}

	@Test
	public void aCorruptFileLoadsAsAnEmptyListAndIsLeftClosed() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		// The same file name the store is given, resolved under the app's files directory.
		File file = context.getFileStreamPath("llista_musiques");
		Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
		StringListStore songs = new StringListStore(context, "llista_musiques");
		songs.load();
		assertEquals(List.of(), songs.getItems());
		assertFalse(isOpen(file));
	}

	/** Whether this process holds the file open, as Linux lists it under /proc/self/fd. */
	public static boolean isOpen(File file) throws IOException {
		// toRealPath resolves links, so the result compares equal to the targets that
		// readSymbolicLink returns for /proc/self/fd entries; this works only on Linux.
		Path target = file.toPath().toRealPath();
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				// Entries such as the directory stream's own descriptor can close between listing
				// and reading.
				try {
					if (target.equals(Files.readSymbolicLink(descriptor))) return true;
				} catch (IOException closedMeanwhile) {
					// the descriptor went away while listed
				}
			}
		}
		return false;
	}
}

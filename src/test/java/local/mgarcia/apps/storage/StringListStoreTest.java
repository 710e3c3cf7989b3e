package local.mgarcia.apps.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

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
}

package local.mgarcia.apps.devices;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import local.mgarcia.apps.storage.StringListStore;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Reads the stored JSON item back as id -> record object. */
	private HashMap<String, JSONObject> stored() throws Exception {
		StringListStore file = new StringListStore(context, "dispositius_aparellats");
		file.load();
		assertEquals(1, file.getItems().size());
		JSONArray array = new JSONArray((String) file.getItems().get(0));
		HashMap<String, JSONObject> byId = new HashMap<String, JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			byId.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
		}
		return byId;
	}

	@Test
	public void savedDevicesAreReadBackByANewStore() throws Exception {
		String awkwardName = "Habitació \"nadó\" \\ 1\n\t\u0001/fi";
		DeviceStore first = new DeviceStore(context);
		first.addDevice(new DeviceRecord("aa:01", awkwardName, "tauleta", 1234L));
		first.addDevice(new DeviceRecord("bb:02", "Pares"));
		first.save();

		// A new store loads both from the file; saving again must keep them next to the new one.
		DeviceStore second = new DeviceStore(context);
		second.addDevice(new DeviceRecord("cc:03", "Avis"));
		second.save();

		HashMap<String, JSONObject> devices = stored();
		assertEquals(3, devices.size());
		assertEquals(awkwardName, devices.get("aa:01").getString("nom"));
		assertEquals("tauleta", devices.get("aa:01").getString("descripcio"));
		assertEquals(1234L, devices.get("aa:01").getLong("timestampAparellament"));
		assertEquals("Pares", devices.get("bb:02").getString("nom"));
	}

	@Test
	public void aDeviceSavedAgainReplacesItsEarlierRecord() throws Exception {
		DeviceStore first = new DeviceStore(context);
		first.addDevice(new DeviceRecord("aa:01", "Nom antic"));
		first.save();

		DeviceStore second = new DeviceStore(context);
		second.addDevice(new DeviceRecord("aa:01", "Nom nou"));
		second.save();

		HashMap<String, JSONObject> devices = stored();
		assertEquals(1, devices.size());
		assertEquals("Nom nou", devices.get("aa:01").getString("nom"));
	}

	@Test
	public void anUnreadableStoredListIsReplacedOnTheNextSave() throws Exception {
		StringListStore file = new StringListStore(context, "dispositius_aparellats");
		file.load();
		file.add("[{\"id\":");
		file.save();

		DeviceStore store = new DeviceStore(context);
		store.addDevice(new DeviceRecord("aa:01", "Pares"));
		store.save();

		assertEquals("Pares", stored().get("aa:01").getString("nom"));
	}
}

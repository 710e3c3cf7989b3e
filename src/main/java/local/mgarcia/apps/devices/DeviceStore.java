/*
 * Keeps paired device records in memory, keyed by id, and persists them as one JSON array string
 * held as the only item of a StringListStore. The constructor loads that store and parses the
 * string into DeviceRecord objects. addDevice replaces any record with the same id, and save
 * rebuilds the array from the map and writes it back.
 */
package local.mgarcia.apps.devices;

import android.content.Context;

import java.io.StringReader;
import java.util.HashMap;

import org.prilavo.JsonParser;
import org.prilavo.JsonArray;
import org.json.JSONObject;
import local.mgarcia.apps.storage.StringListStore;


public class DeviceStore {
	
	private static final String TAG = DeviceStore.class.getSimpleName();
	
	private HashMap devices = new HashMap();
	private StringListStore storage;
	JsonArray jsonArray;
	
	public DeviceStore(Context context) {
		
		storage = new StringListStore(context, "dispositius_aparellats");
		storage.load();
		
		// The whole device list is stored as a single JSON string
		if (storage.getItems().size() > 0) {
			// Only the first stored item is read, because save always leaves exactly one item.
			parseJson((String) storage.getItems().get(0));
		} else
			jsonArray = new JsonArray();
	}
	
	private void parseJson(String json) {
		
		try {
			jsonArray = (JsonArray)JsonParser.parse(new StringReader(json));
			
			for (int i = 0; i < jsonArray.size(); i++) {
				
				try {
					JSONObject deviceObject = new JSONObject(jsonArray.get(i).toString());
					
					// Missing keys give empty strings and a zero timestamp, which DeviceRecord
					// turns into the current time. A malformed entry is skipped by the inner
					// catch, and the other entries still load.
					addDevice(new DeviceRecord(
							deviceObject.optString("id"),
							deviceObject.optString("nom"),
							deviceObject.optString("descripcio"),
							deviceObject.optLong("timestampAparellament")));					
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// An unparseable list leaves an empty array, so a later save can still clear it and
			// add to it.
			jsonArray = new JsonArray();
		}
	}
	
	public final void addDevice(DeviceRecord device) {
		devices.remove(device.id);
		devices.put(device.id, device);
	}
	
	public final void save() {
		
		Object[] keys = devices.keySet().toArray();
		// Clearing first keeps the rebuilt array string as the store's sole item.
		storage.clear();
		jsonArray.clear();
		
		for (int i = 0; i < keys.length; i++) {
			
			jsonArray.add(devices.get(keys[i]));
		}
		
		storage.add(jsonArray.toJson());
		storage.save();
	}
}

package local.mgarcia.apps.conversa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details a device sends of itself in the handshake, in JSON with the keys of
 * devices.DeviceRecord.
 */
public class Device {
	public String deviceId;
	public String name;
	public String description;

	public Device() {
	}

	/** Reads the details sent by the remote device; keys that are missing stay null. */
	public Device(String json) {
		// Malformed JSON is swallowed and leaves every field null, the same as a message with no
		// keys.
		try {
			JSONObject object = new JSONObject(json);
			deviceId = object.optString("id", null);
			name = object.optString("nom", null);
			description = object.optString("descripcio", null);
		} catch (JSONException e) {
		}
	}

	/**
	 * A null field is left out of the object, because JSONObject.put with null removes the key,
	 * and the other side reads it back as null.
	 */
	public final JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("id", deviceId);
			object.put("nom", name);
			object.put("descripcio", description);
		} catch (JSONException e) {
		}
		return object;
	}
}

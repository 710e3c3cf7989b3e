package local.mgarcia.apps.devices;

import org.json.JSONObject;

import org.prilavo.JsonSerializable;


/**
 * Serialized by toJson() into a JSON object whose keys DeviceStore.parseJson reads back; renaming a key
 * here breaks loading of stored devices.
 */
public final class DeviceRecord implements JsonSerializable {
	
	public String id;
	public String name;
	public String description;
	public Long timestamp;
	
	public DeviceRecord(String id, String name) {
		init(id, name, null, 0L);
	}
	public DeviceRecord(String id, String name, String description, Long timestamp) {
		init(id, name, description, timestamp);
	}
	
	/**
	 * A timestamp of 0 is replaced by the current time, so a stored record never keeps 0.
	 */
	private void init(String id, String name, String description, Long timestamp) {
		this.id = id;
		this.name = name;
		this.description = description;
		// A zero timestamp means "now"
		if (timestamp == 0)
			this.timestamp = System.currentTimeMillis();
		else
			this.timestamp = timestamp;
	}
	
	@Override
	public final String toJson() {
		JSONObject json = new JSONObject();
	    try {
	        json.put("id", this.id);
	        json.put("nom", this.name);
	        json.put("descripcio", this.description);
	        json.put("timestampAparellament", this.timestamp);
	    } catch (Exception e) {
	    }
	    return json.toString();
	}
}

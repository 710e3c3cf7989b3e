package org.prilavo;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Clase JsonParser.
 * Lee un texto JSON y lo devuelve como JsonArray, JsonObject
 * o valor simple.
 */
public final class JsonParser {
    /**
     * Lee todo el texto del reader y lo convierte: los arrays
     * en JsonArray, los objetos en JsonObject y null en null.
     *
     * @param reader texto JSON
     * @return Object valor leido
     */
    public static Object parse(Reader reader) throws IOException, JSONException {
        // The whole reader is read before parsing, and the reader is not closed here.
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[1024];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            text.append(buffer, 0, n);
        }
        // Only the first value is read and any text after it is ignored. Empty text throws
        // JSONException.
        return convert(new JSONTokener(text.toString()).nextValue());
    }
    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            JsonArray list = new JsonArray();
            // Converts recursively, so arrays and objects become JsonArray and JsonObject at every
            // depth.
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject)value;
            JsonObject map = new JsonObject();
            // Key order follows JSONObject's iteration, which need not match the order in the
            // text.
            Iterator keys = object.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        // A nested null becomes a null entry inside the enclosing JsonArray or JsonObject.
        if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans pass through exactly as JSONTokener produced them.
        return value;
    }
}

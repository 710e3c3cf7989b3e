package org.prilavo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Clase JsonObject.
 * Contenedor de atributos. Almacena los atributos en pares
 * (nombre: valor) que como resultado devuelve una cadena en
 * formato JSON.
 */
public final class JsonObject extends HashMap implements Map, JsonSerializable {
    /**
     * Convierte un mapa clave: valor en su correspondiente
     * cadena JSON de texto.
     *
     * @param map mapa con pares valor - clave
     * @return String map cadena JSON correspondiente al mapa
     */
    public static String mapToJson(Map map) {
        // A null map becomes the JSON literal null.
        if (map == null) {
            return "null";
        }
        StringBuffer b = new StringBuffer();
        // HashMap gives no set order, so key order in the output can vary.
        Iterator it = map.entrySet().iterator();
        boolean first = true;
        b.append('{');
        while (it.hasNext()) {
            if (first) {
                first = false;
            }
            else {
                b.append(',');
            }
            Map.Entry entry = (Map.Entry)it.next();
            // Any key is turned to text; String.valueOf gives "null" for a null key, so the check
            // below never sees null.
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            // Property name, quoted and escaped
            b.append('\"');
            if (key == null) {
                b.append("null");
            }
            else {
                // The key is escaped inside quotes, so quotes or control characters in it stay
                // valid JSON.
                JsonWriter.escape(key, b);
            }
            b.append('\"').append(':');
            // Property value as JSON
            b.append(JsonWriter.toJsonString(value));
        }
        b.append('}');
        return b.toString();
    }
    /**
     * Convierte un mapa de atributos en su correspondiente
     * cadena en formato JSON.
     *
     * @return String cadena JSON correspondiente al mapa
     */
    @Override
    public final String toJson() {
        // An empty map gives "{}".
        return mapToJson(this);
    }
    @Override
    public final String toString() {
        return toJson();
    }
}

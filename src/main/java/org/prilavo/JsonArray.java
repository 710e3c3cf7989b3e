package org.prilavo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Clase JsonArray.
 * Esta clase extiende de ArrayList e
 * implementa la interface JsonSerializable que permite
 * convertir la lista a su correspondiente cadena JSON.
 */
public final class JsonArray extends ArrayList implements List, JsonSerializable {
    /**
     * Convierte una lista de objetos de tipo List
     * a su correspondiente cadena en formato JSON.
     *
     * @param list lista de objetos
     * @return String json array cadena JSON correspondiente
     */
    public static String arrayToJson(List list) {
        // A null list becomes the JSON literal null rather than failing.
        if (list == null) {
            return "null";
        }
        // An empty list gives "[]".
        StringBuffer b = new StringBuffer();
        Iterator it = list.iterator();
        boolean first = true;
        b.append('[');
        while (it.hasNext()) {
            // The comma goes before every item but the first, so there is no trailing comma.
            if (first) {
                first = false;
            }
            else {
                b.append(',');
            }
            Object o = it.next();
            // Null items are written here without going to JsonWriter.
            if (o == null) {
                b.append("null");
            }
            else {
                // Nested values go through JsonWriter, which may call back into these classes.
                b.append(JsonWriter.toJsonString(o));
            }
        }
        b.append(']');
        return b.toString();
    }
    /**
     * Convierte un array de objetos en su correspondiente
     * cadena en formato JSON.
     *
     * @return String cadena JSON correspondiente al array
     */
    @Override
    public final String toJson() {
        // Only the list contents are written, in iteration order.
        return arrayToJson(this);
    }
    /**
     * toString gives the JSON form, so concatenation and logging print JSON.
     */
    @Override
    public final String toString() {
        return toJson();
    }
}

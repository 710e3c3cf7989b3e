package org.prilavo;

import java.util.List;
import java.util.Map;

/**
 * Clase JsonWriter.
 * Convierte un valor cualquiera en su cadena JSON.
 */
public final class JsonWriter {
    /**
     * Convierte un valor en su correspondiente cadena JSON:
     * null, objetos JsonSerializable, numeros, booleanos,
     * mapas, listas y, para el resto, su texto entre comillas.
     *
     * @param value valor a convertir
     * @return String cadena JSON correspondiente al valor
     */
    public static String toJsonString(Object value) {
        if (value == null) {
            return "null";
        }
        // Checked before Map and List, so a JsonSerializable map or list writes itself.
        if (value instanceof JsonSerializable) {
            return ((JsonSerializable)value).toJson();
        }
        if (value instanceof Number || value instanceof Boolean) {
            // Written without quotes. For example, Integer 3 gives 3 and Boolean true gives true.
            return value.toString();
        }
        if (value instanceof Map) {
            return JsonObject.mapToJson((Map)value);
        }
        if (value instanceof List) {
            return JsonArray.arrayToJson((List)value);
        }
        // Everything else, including characters and enums, becomes the quoted and escaped text of
        // toString.
        StringBuffer b = new StringBuffer();
        b.append('\"');
        escape(value.toString(), b);
        b.append('\"');
        return b.toString();
    }
    /**
     * Escribe la cadena en el buffer con las comillas, la barra
     * invertida y los caracteres de control escapados.
     *
     * @param s cadena a escapar
     * @param b buffer de salida
     */
    public static void escape(String s, StringBuffer b) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // The slash is not escaped, since JSON allows it unescaped.
                case '\"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < ' ') {
                        b.append(String.format("\\u%04x", (int)c));
                    }
                    else {
                        // Everything from space upward, including non-ASCII characters, is copied
                        // unescaped.
                        b.append(c);
                    }
            }
        }
    }
}

package org.prilavo;

/**
 * Interface JsonSerializable.
 * La implementan los objetos que saben escribirse
 * como cadena en formato JSON.
 */
public interface JsonSerializable {
    /**
     * @return String cadena JSON correspondiente al objeto
     */
    String toJson();
}

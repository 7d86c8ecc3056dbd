package core.preferences;

/**
 * tipo de um campo
 */
public enum FieldType {
    /**
     * Each constant maps to one SharedPreferences getter and putter pair.
     */
    BOOLEAN, FLOAT, INTEGER, LONG, STRING
}

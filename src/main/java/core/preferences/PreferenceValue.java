/*
 * Reads one stored preference on demand: each accessor looks up the key in the manager's
 * SharedPreferences on every call, with no caching, and falls back to the default value of the
 * field declared under that key. The field comes from findField, which matches names ignoring case
 * and throws CoreException when none is declared, while the stored value is read under the key
 * exactly as given.
 */
package core.preferences;

/**
 * value de um campo de armazenamento
 */
public class PreferenceValue {
    private String key;

    private PreferencesManager manager;

    /**
     * método construtor
     *
     * @param manager gerenciador
     * @param key     key
     */
    public PreferenceValue(PreferencesManager manager, String key) {
        setManager(manager);
        setKey(key);
    }

    /**
     * retorna boolean
     *
     * @return boolean
     */
    public boolean asBoolean() {
        // The declared default is turned to text and parsed, so the default true and the default
        // "true" both give true, and any text other than "true" (ignoring case) gives false.
        return getManager().getPreferences().getBoolean(
                getKey(),
                Boolean.parseBoolean(getManager().findField(getKey()).getValue().toString())
        );
    }

    /**
     * retorna integer
     *
     * @return integer
     */
    public int asInt() {
        // The default is parsed before the lookup, so a default whose text is not a whole number,
        // such as 2.5, throws NumberFormatException even when a stored value exists.
        return getManager().getPreferences().getInt(
                getKey(),
                Integer.parseInt(getManager().findField(getKey()).getValue().toString())
        );
    }

    /**
     * retorna string
     *
     * @return string
     */
    @Override
    public String toString() {
        return getManager().getPreferences().getString(
                getKey(),
                getManager().findField(getKey()).getValue().toString()
        );
    }

    /**
     * retorna value conforme o tipo
     *
     * @return value
     */
    public Object getValue() {
        PreferenceField field = getManager().findField(getKey());
        // The getter is picked by the declared type; STRING, and a null type, fall through to
        // getString.
        return field.getType() == FieldType.BOOLEAN ? getManager().getPreferences().getBoolean(
                getKey(),
                Boolean.parseBoolean(field.getValue().toString())
        ) : field.getType() == FieldType.FLOAT ? getManager().getPreferences().getFloat(
                getKey(),
                Float.parseFloat(field.getValue().toString())
        ) : field.getType() == FieldType.INTEGER ? getManager().getPreferences().getInt(
                getKey(),
                Integer.parseInt(field.getValue().toString())
        ) : field.getType() == FieldType.LONG ? getManager().getPreferences().getLong(
                getKey(),
                Long.parseLong(field.getValue().toString())
        ) : getManager().getPreferences().getString(
                getKey(),
                field.getValue().toString()
        );
    }

    /**
     * retorna key
     *
     * @return string
     */
    private String getKey() {
        return key;
    }

    /**
     * armazena key
     *
     * @param key key
     */
    private void setKey(String key) {
        this.key = key;
    }

    /**
     * retorna gerenciador
     *
     * @return gerenciador
     */
    private PreferencesManager getManager() {
        return manager;
    }

    /**
     * armazena gerenciador
     *
     * @param manager gerenciador
     */
    private void setManager(PreferencesManager manager) {
        this.manager = manager;
    }
}

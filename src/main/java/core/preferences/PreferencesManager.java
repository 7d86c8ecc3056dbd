package core.preferences;

import android.content.SharedPreferences;
import android.util.Log;

import core.CoreConfig;
import core.CoreException;

/**
 * gerenciador de armazenamento SharedPreferences
 */
public class PreferencesManager {
    /**
     * Single shared manager; replaced whenever a config with a different name is requested, so
     * only one preferences file is open at a time.
     */
    private static PreferencesManager instance;

    private SharedPreferences preferences;

    private PreferencesConfig config;

    /**
     * método construtor privado
     *
     * @param config configurações
     */
    private PreferencesManager(PreferencesConfig config) {
        setConfig(config);
        init();
    }

    /**
     * retorna única instância de gerenciador e sobrecarrega configuração
     *
     * @param config configurações
     * @return instância
     */
    public static PreferencesManager getInstance(PreferencesConfig config) {
        // First call builds the manager from whatever config is passed in.
        if (instance == null) {
            instance = new PreferencesManager(config);
            return instance;
        }
        // Names are compared with case, as getSharedPreferences treats "App" and "app" as
        // different files.
        if (instance.getConfig().getName().equals(config.getName())) {
            return instance;
        } else {
            // A different name discards the old manager; earlier references keep pointing at the
            // previous preferences file.
            instance = new PreferencesManager(config);
        }
        return instance;
    }

    /**
     * retorna instância do gerenciador
     *
     * @return instância
     */
    public static PreferencesManager getInstance() {
        // Lazily creates the default config, which in turn resets the singleton through its
        // constructor.
        if (CoreConfig.store == null) {
            CoreConfig.store = new PreferencesConfig();
        }
        return getInstance(CoreConfig.store);
    }

    /**
     * reseta instância
     */
    public static void reset() {
        instance = null;
    }


    /**
     * inicializa gerenciador
     */
    private void init() {
        // Needs CoreConfig.context set before the first getInstance call, or this throws
        // NullPointerException.
        setPreferences(
            CoreConfig.context.getSharedPreferences(
                getConfig().getName(),
                getConfig().getMode()
            )
        );
    }

    /**
     * retorna configuração
     *
     * @return configuração
     */
    private PreferencesConfig getConfig() {
        return config;
    }

    /**
     * armazena configuração
     *
     * @param config configuração
     */
    private void setConfig(PreferencesConfig config) {
        this.config = config;
    }

    /**
     * retorna SharedPreferences
     *
     * @return SharedPreferences
     */
    protected SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * armazena SharedPreferences
     *
     * @param preferences SharedPreferences
     */
    private void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * retorna tipo de um campo
     *
     * @param name name do campo
     * @return type
     */
    private FieldType getFieldType(String name) {
        // Lookup is case-insensitive and the first match wins, so duplicate names shadow later
        // fields.
        FieldType detected = null;
        for (PreferenceField field : getConfig().getFields()) {
            if (field.getName().equalsIgnoreCase(name)) {
                detected = field.getType();
                break;
            }
        }
        // An undeclared name is a configuration error, not a missing value.
        if (detected == null) {
            throw new CoreException(String.format(
                "Campo %s não foi definido em PreferencesConfig", name
            ));
        }
        return detected;
    }

    /**
     * retorna um campo, informando key
     *
     * @param key key
     * @return PreferenceField
     */
    protected PreferenceField findField(String key) {
        // Same case-insensitive first-match rule as getFieldType, but returns the whole field so
        // callers can read its default.
        PreferenceField detected = null;
        for (PreferenceField field : getConfig().getFields()) {
            if (field.getName().equalsIgnoreCase(key)) {
                detected = field;
                break;
            }
        }
        if (detected == null) {
            throw new CoreException("Campo " + key + " não foi definido em PreferencesConfig");
        }
        return detected;
    }

    /**
     * grava um valor em uma key exatamente na key informada
     *
     * @param key   key
     * @param value valor
     */
    public PreferencesManager setValue(String key, Object value) {
        // The key is stored exactly as given, so "Name" and "name" write separate entries even
        // though both resolve to the same field.
        SharedPreferences.Editor editor = getPreferences().edit();
        // Logs before validation; a null value throws NullPointerException here, before any type
        // check.
        log(String.format("Definiu %s=%s", key, value.toString()));
        FieldType type = getFieldType(key);
        boolean executed = false;
        if (type == FieldType.BOOLEAN) {
            // parseBoolean never fails: anything other than "true" (ignoring case) stores false.
            editor.putBoolean(key, Boolean.parseBoolean(value.toString()));
            executed = true;
        }
        if (type == FieldType.FLOAT) {
            // Parse failures (e.g. "abc" for INTEGER) throw NumberFormatException before apply, so
            // nothing is written.
            editor.putFloat(key, Float.parseFloat(value.toString()));
            executed = true;
        }
        if (type == FieldType.INTEGER) {
            editor.putInt(key, Integer.parseInt(value.toString()));
            executed = true;
        }
        if (type == FieldType.LONG) {
            editor.putLong(key, Long.parseLong(value.toString()));
            executed = true;
        }
        if (type == FieldType.STRING) {
            editor.putString(key, value.toString());
            executed = true;
        }
        // Applied even when no type matched; the editor is empty then, so apply writes nothing
        // before the exception below.
        editor.apply();
        // Only reachable when the field was declared with a null type.
        if (!executed) {
            throw new CoreException(
                String.format(
                    "Campo %s possui um tipo inválido ou não definido em PreferencesConfig", key
                )
            );
        }
        return this;
    }

    /**
     * retorna um value, informando key exata
     *
     * @param key key exata
     * @return value
     */
    public PreferenceValue getValue(String key) {
        // Reads are deferred: the value object resolves the stored value each time it is asked.
        PreferenceValue value = new PreferenceValue(this, key);
        // Checked here so getValue, which hits storage, is only called in debug mode.
        if (getConfig().isDebug()) {
            log(String.format("Recuperou %s=%s", key, value.getValue()));
        }
        return value;
    }

    /**
     * grava em log
     *
     * @param text texto
     */
    protected void log(String text) {
        if (getConfig().isDebug()) {
            Log.d("core.preferences", text);
        }
    }
}

package core.preferences;

import android.content.Context;

import core.CoreConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * configuração de gerenciador de armazenamento SharedPreferences
 */
public class PreferencesConfig {
    /**
     * Used as the SharedPreferences file name and as the singleton's identity key.
     */
    private String name;
    private int mode;
    private PreferenceField[] fields;
    private boolean debug;

    /**
     * método construtor
     */
    public PreferencesConfig() {
        // Default file name is the app id with dots replaced, e.g. "com.example.app" becomes
        // "com-example-app".
        this(
                CoreConfig.appId.replace(".", "-"),
                Context.MODE_PRIVATE
        );
    }

    /**
     * método construtor
     *
     * @param name name
     * @param mode mode
     */
    public PreferencesConfig(String name, int mode) {
        setName(name);
        setMode(mode);
        setFields(new PreferenceField[]{});
        // Every new config drops the current manager, so the next getInstance call rebuilds it
        // from the config it is given.
        PreferencesManager.reset();
    }

    /**
     * retorna name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * armazena name
     *
     * @param name name
     */
    private void setName(String name) {
        this.name = name;
    }

    /**
     * retorna mode
     *
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * armazena mode
     *
     * @param mode mode
     */
    private void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * retorna fields
     *
     * @return fields
     */
    public PreferenceField[] getFields() {
        return fields;
    }

    /**
     * armazena fields
     *
     * @param fields fields
     */
    private void setFields(PreferenceField[] fields) {
        this.fields = fields;
    }

    /**
     * adiciona uma lista de campos
     *
     * @param fields campos
     * @return this
     */
    public PreferencesConfig addFields(PreferenceField... fields) {
        // Fields are appended in order; duplicates are kept but only the first of each name is
        // ever found.
        for (int index = 0; index != fields.length; index++) {
            addField(fields[index]);
        }
        return this;
    }

    /**
     * adiciona um campo
     *
     * @param field campo
     * @return this
     */
    private PreferencesConfig addField(PreferenceField field) {
        // Copies into a new array on each add, so adding n fields costs O(n²) copies; fine for
        // small configs.
        List<PreferenceField> list = new ArrayList<>();
        for (PreferenceField entry : getFields()) {
            list.add(entry);
        }
        list.add(field);
        setFields(list.toArray(new PreferenceField[]{}));
        return this;
    }

    /**
     * retorna debug
     *
     * @return debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * armazena debug
     *
     * @param debug debug
     */
    public PreferencesConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}

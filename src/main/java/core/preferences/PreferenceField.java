package core.preferences;

/**
 * campo de armazenamento
 */
public class PreferenceField {
    /**
     * Matched against keys ignoring case by the manager.
     */
    private String name;

    /**
     * Default used when the key is absent; it is turned into text and parsed by type, so it must
     * be non-null and parseable, e.g. "0" for INTEGER.
     */
    private Object value;

    private FieldType type;

    /**
     * Stored but never read.
     */
    private String suffix;

    /**
     * método construtor
     *
     * @param name   name
     * @param value  valor detafult
     * @param type   type
     * @param suffix sufixo de key
     */
    public PreferenceField(String name, Object value, FieldType type, String suffix) {
        setName(name);
        setValue(value);
        setType(type);
        setSuffix(suffix);
    }

    /**
     * método construtor
     *
     * @param name  name
     * @param value valor
     * @param type  type
     */
    public PreferenceField(String name, Object value, FieldType type) {
        // Empty suffix by default.
        this(name, value, type, "");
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
    public void setName(String name) {
        this.name = name;
    }

    /**
     * retorna type
     *
     * @return type
     */
    public FieldType getType() {
        return type;
    }

    /**
     * armazena type
     *
     * @param type type
     */
    public PreferenceField setType(FieldType type) {
        this.type = type;
        return this;
    }

    /**
     * armazena sufixo de key
     *
     * @param suffix sufixo de key
     * @return this
     */
    public PreferenceField setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    /**
     * retorna value
     *
     * @return value
     */
    public Object getValue() {
        return value;
    }

    /**
     * armazena value
     *
     * @param value valor
     */
    public void setValue(Object value) {
        this.value = value;
    }
}

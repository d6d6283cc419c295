package unnamed;

/**
 * The game's settings: a table from section name to the ConfigTable of that section.
 */
public final class SettingsStore extends ObjectTable {
    /** Sets key to value in section, creating the section when it is new. */
    public final void set(String section, String key, String value) {
        ConfigTable table = (ConfigTable) get(section);
        if (table == null) {
            table = new ConfigTable();
            put(section, table);
        }
        table.put(key, value);
    }
}

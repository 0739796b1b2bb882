package org.renranex.dbeaver.model.preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's DBPPreferenceStore: preference values that the host sets.
 */
public class DBPPreferenceStore {

    private final Map<String, Boolean> values = new HashMap<>();

    public boolean getBoolean(String key) {
        return values.getOrDefault(key, false);
    }

    public void setValue(String key, boolean value) {
        values.put(key, value);
    }
}

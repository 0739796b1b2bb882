package org.renranex.dbeaver.model;

import java.util.HashMap;
import java.util.Map;

import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * Stand-in for the host's DBPDataSourceRegistry: keeps each updated connection's configuration
 * as saved, in memory; it writes no file.
 */
public class DBPDataSourceRegistry {

    private final Map<String, DBPConnectionConfiguration> saved = new HashMap<>();

    public void updateDataSource(DBPDataSourceContainer dataSource) {
        saved.put(dataSource.getId(), new DBPConnectionConfiguration(dataSource.getConnectionConfiguration()));
    }

    public DBPConnectionConfiguration getSavedConfiguration(String id) {
        return saved.get(id);
    }
}

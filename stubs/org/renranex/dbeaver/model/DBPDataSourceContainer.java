package org.renranex.dbeaver.model;

import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * Stand-in for the host's DBPDataSourceContainer: one saved or temporary connection, with its own
 * registry and preferences.
 */
public class DBPDataSourceContainer {

    private final String id;
    private final String name;
    private final boolean temporary;
    private final DBPProject project;
    private final DBPDriver driver;
    private final DBPConnectionConfiguration connectionConfiguration;
    /**
     * Each container makes its own registry here, so no two containers share one, whereas the host
     * keeps one registry for all of a project's connections.
     */
    private final DBPDataSourceRegistry registry = new DBPDataSourceRegistry();
    private final DBPPreferenceStore preferenceStore = new DBPPreferenceStore();

    public DBPDataSourceContainer(
        String id,
        String name,
        boolean temporary,
        DBPProject project,
        DBPDriver driver,
        DBPConnectionConfiguration connectionConfiguration
    ) {
        this.id = id;
        this.name = name;
        this.temporary = temporary;
        this.project = project;
        this.driver = driver;
        this.connectionConfiguration = connectionConfiguration;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public DBPProject getProject() {
        return project;
    }

    public DBPDriver getDriver() {
        return driver;
    }

    public DBPDataSourceRegistry getRegistry() {
        return registry;
    }

    public DBPPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    // The stand-in has no live connection, so the configuration in use is the saved one.
    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return connectionConfiguration;
    }
}

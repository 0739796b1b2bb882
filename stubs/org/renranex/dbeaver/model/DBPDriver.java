package org.renranex.dbeaver.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * Stand-in for the host's DBPDriver: a JDBC driver, its URL template and default properties.
 */
public class DBPDriver {

    private final String fullId;
    private final String driverClassName;
    private final String urlTemplate;
    private final Map<String, Object> connectionProperties = new LinkedHashMap<>();

    public DBPDriver(String fullId, String driverClassName, String urlTemplate) {
        this.fullId = fullId;
        this.driverClassName = driverClassName;
        this.urlTemplate = urlTemplate;
    }

    public String getFullId() {
        return fullId;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public Map<String, Object> getConnectionProperties() {
        return connectionProperties;
    }

    public String getConnectionURL(DBPConnectionConfiguration configuration) throws DBException {
        // Only {file} is filled here, so any other parameter such as {host} throws, whereas the
        // host's driver also fills host, port and database.
        try {
            // {file} is the database path, as in the SQLite driver's template.
            return StringTemplate.fill(urlTemplate, name -> "file".equals(name) ? configuration.getDatabaseName() : null);
        } catch (StringTemplate.StringTemplateMissingParametersException e) {
            throw new DBException("Cannot build the connection URL of " + fullId, e);
        }
    }
}

package org.renranex.dbeaver.model.connection;

import java.util.function.Function;

import org.renranex.dbeaver.model.DBPDataSourceContainer;

/**
 * Stand-in for the host's DataSourceVariableResolver: a variable from the connection, else from
 * the environment.
 */
public class DataSourceVariableResolver implements Function<String, String> {

    private final DBPConnectionConfiguration configuration;

    public DataSourceVariableResolver(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration
    ) {
        this.configuration = configuration;
    }

    @Override
    public String apply(String name) {
        return "database".equals(name) ? configuration.getDatabaseName() : System.getenv(name);
    }
}

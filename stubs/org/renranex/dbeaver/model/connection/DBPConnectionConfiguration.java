package org.renranex.dbeaver.model.connection;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.renranex.dbeaver.utils.GeneralUtils;

/**
 * Stand-in for the host's DBPConnectionConfiguration. The database name is the database path that
 * fills the driver's URL template.
 */
public class DBPConnectionConfiguration {

    private String url;
    private String databaseName;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, String> providerProperties = new HashMap<>();
    private final DBPConnectionBootstrap bootstrap = new DBPConnectionBootstrap();
    private final Map<String, Object> runtimeAttributes = new HashMap<>();

    public DBPConnectionConfiguration() {
    }

    /**
     * An independent copy that keeps the runtime attributes.
     */
    public DBPConnectionConfiguration(DBPConnectionConfiguration source) {
        url = source.url;
        databaseName = source.databaseName;
        properties.putAll(source.properties);
        providerProperties.putAll(source.providerProperties);
        bootstrap.getInitQueries().addAll(source.bootstrap.getInitQueries());
        runtimeAttributes.putAll(source.runtimeAttributes);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProviderProperty(String name) {
        return providerProperties.get(name);
    }

    public void setProviderProperty(String name, String value) {
        providerProperties.put(name, value);
    }

    public DBPConnectionBootstrap getBootstrap() {
        return bootstrap;
    }

    public Object getRuntimeAttribute(String name) {
        return runtimeAttributes.get(name);
    }

    public void setRuntimeAttribute(String name, Object value) {
        runtimeAttributes.put(name, value);
    }

    /**
     * Replaces ${name} in the database path, the URL and the connection properties.
     */
    public void resolveDynamicVariables(Function<String, String> resolver) {
        // Only the database path, URL and properties are resolved here, whereas the host's
        // configuration also resolves fields such as host, port and user name.
        databaseName = GeneralUtils.replaceVariables(databaseName, resolver);
        url = GeneralUtils.replaceVariables(url, resolver);
        properties.replaceAll((name, value) -> GeneralUtils.replaceVariables(value, resolver));
    }
}

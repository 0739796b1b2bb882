/*
 * Captures what decides whether SQLite native extensions may load and reduces it to SHA-256 keys.
 * Capture works on a copy of the configuration and fills in the URL and driver properties. It then
 * derives the enabled flag, the libraries and the resolved init queries. The fingerprint covers
 * all of these, so any change needs new approval.
 */
package org.renranex.dbeaver.ext.sqlite;

import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading.ENABLE_LOAD_EXTENSION;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading.PROP_ENABLED;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading.PROP_EXTENSIONS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.StringTemplate;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DataSourceVariableResolver;
import org.renranex.dbeaver.utils.GeneralUtils;
import org.renranex.utils.CommonUtils;

public record SQLiteExtensionSettings(
    @NotNull String connectionKey,
    @NotNull String fingerprint,
    @NotNull String connectionName,
    @NotNull String url,
    @NotNull List<String> libraries,
    @NotNull List<String> initQueries,
    boolean enabled,
    boolean temporary,
    @NotNull String temporaryKey
) {

    /**
     * PROP_ENABLED is forced to true on a copy, so the result describes the configuration as it
     * will be once loading is on.
     */
    @NotNull
    public static SQLiteExtensionSettings captureForLoading(@NotNull DBPDataSourceContainer dataSource) throws DBException {
        var configuration = resolvedConfiguration(dataSource);
        configuration.setProviderProperty(PROP_ENABLED, Boolean.TRUE.toString());
        return capture(dataSource, configuration);
    }

    @NotNull
    public static SQLiteExtensionSettings capture(@NotNull DBPDataSourceContainer dataSource) throws DBException {
        return capture(dataSource, resolvedConfiguration(dataSource));
    }

    @NotNull
    private static SQLiteExtensionSettings capture(
        @NotNull DBPDataSourceContainer dataSource,
        @NotNull DBPConnectionConfiguration configuration
    ) throws DBException {
        var url = configuration.getUrl();
        if (url == null || url.isEmpty()) {
            // An empty URL is built by the driver; missing template parameters give an empty URL,
            // while other errors propagate.
            try {
                url = dataSource.getDriver().getConnectionURL(configuration);
            } catch (DBException e) {
                if (!(CommonUtils.getRootCause(e) instanceof StringTemplate.StringTemplateMissingParametersException)) {
                    throw e;
                }
                url = "";
            }
        }
        var properties = new Properties();
        // This seeds the value, but driver properties and then connection properties are copied
        // afterwards and override it, so a user-set enable_load_extension wins.
        var nativeProperty = configuration.getProviderProperty(PROP_ENABLED);
        if (nativeProperty != null) {
            properties.setProperty(ENABLE_LOAD_EXTENSION, nativeProperty);
        } else if (CommonUtils.isNotEmpty(configuration.getProviderProperty(PROP_EXTENSIONS))) {
            properties.setProperty(ENABLE_LOAD_EXTENSION, Boolean.TRUE.toString());
        }
        dataSource.getDriver().getConnectionProperties().forEach((key, value) -> {
            if (value != null) {
                properties.setProperty(key, value.toString());
            }
        });
        configuration.getProperties().forEach((key, value) -> {
            if (value != null) {
                properties.setProperty(key, value);
            }
        });
        return capture(dataSource, configuration, url, properties);
    }

    /**
     * Reads provider settings from a copy of the actual connection configuration, without
     * resolving variables.
     */
    @NotNull
    public static SQLiteExtensionSettings capture(
        @NotNull DBPDataSourceContainer dataSource,
        @Nullable String url,
        @NotNull Properties properties
    ) {
        return capture(
            dataSource,
            new DBPConnectionConfiguration(dataSource.getActualConnectionConfiguration()),
            url,
            properties
        );
    }

    @NotNull
    private static SQLiteExtensionSettings capture(
        @NotNull DBPDataSourceContainer dataSource,
        @NotNull DBPConnectionConfiguration configuration,
        @Nullable String url,
        @NotNull Properties properties
    ) {
        // An explicit PROP_ENABLED alone decides. Example: PROP_ENABLED="false" with
        // enable_load_extension=true gives enabled false, though the property still enters the
        // fingerprint.
        var nativeSetting = configuration.getProviderProperty(PROP_ENABLED);
        var enabled = nativeSetting == null
            ? SQLiteExtensionLoading.isEnabled(url, properties)
            : Boolean.parseBoolean(nativeSetting);
        var libraryPaths = configuration.getProviderProperty(PROP_EXTENSIONS);
        // Paths are split with the platform separator, ':' on Unix-like systems and ';' on
        // Windows.
        var libraries = libraryPaths == null || libraryPaths.isEmpty()
            ? List.<String>of()
            : List.of(libraryPaths.split(File.pathSeparator));
        var resolver = new DataSourceVariableResolver(dataSource, configuration);
        var initQueries = configuration.getBootstrap().getInitQueries().stream()
            .map(query -> GeneralUtils.replaceVariables(query, resolver))
            .toList();
        var actualUrl = url == null ? "" : url;
        var temporaryKey = digest(List.of(
            dataSource.getProject().getAbsolutePath().toAbsolutePath().normalize().toString(),
            dataSource.getId()
        ));
        var actualDataSource = dataSource;
        // A temporary test container takes its source's connectionKey, so persistent approvals of
        // the saved connection apply to it, while temporaryKey stays its own.
        var testConnectionSource = configuration.getRuntimeAttribute("test-connection-source");
        if (dataSource.isTemporary() && testConnectionSource instanceof DBPDataSourceContainer original) {
            actualDataSource = original;
        }
        var connectionKey = digest(List.of(
            actualDataSource.getProject().getAbsolutePath().toAbsolutePath().normalize().toString(),
            actualDataSource.getId()
        ));
        // Raw inputs are hashed as well as the derived flag, so reaching the same outcome through
        // a different source still changes the fingerprint.
        var fingerprint = digest(List.of(
            dataSource.getDriver().getFullId(),
            dataSource.getDriver().getDriverClassName(),
            actualUrl,
            Boolean.toString(enabled),
            nativeSetting == null ? "" : nativeSetting,
            properties.getProperty(ENABLE_LOAD_EXTENSION, ""),
            digest(libraries),
            digest(initQueries)
        ));
        return new SQLiteExtensionSettings(
            connectionKey,
            fingerprint,
            dataSource.getName(),
            actualUrl,
            libraries,
            initQueries,
            enabled,
            dataSource.isTemporary(),
            temporaryKey
        );
    }

    @NotNull
    private static DBPConnectionConfiguration resolvedConfiguration(@NotNull DBPDataSourceContainer dataSource) {
        // Copying first keeps variable resolution from altering the container's own configuration.
        var configuration = new DBPConnectionConfiguration(dataSource.getConnectionConfiguration());
        if (dataSource.getPreferenceStore().getBoolean("database.connect.processEnvVars")) {
            configuration.resolveDynamicVariables(new DataSourceVariableResolver(dataSource, configuration));
        }
        return configuration;
    }

    @NotNull
    private static String digest(@NotNull List<String> items) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // Each item is length-prefixed so that item boundaries cannot be confused
            for (var item : items) {
                var bytes = item.getBytes(StandardCharsets.UTF_8);
                // Example: ["ab","c"] hashes "2:ab1:c" while ["a","bc"] hashes "1:a2:bc"; lengths
                // count UTF-8 bytes.
                digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
                digest.update((byte) ':');
                digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}

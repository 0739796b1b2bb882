/*
 * Tests how capture builds the settings of a container. The URL comes from the driver template,
 * and the enabled flag is decided first by the explicit flag, then by a library list, then by
 * connection properties over driver properties. Variables are resolved in init queries always, but
 * in the URL only under a preference. A test connection shares its original's connection key. The
 * connection helper here is also used by the loading and permission store tests.
 */
package org.renranex.dbeaver.ext.sqlite;

import static org.junit.jupiter.api.Assertions.*;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading.ENABLE_LOAD_EXTENSION;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading.PROP_ENABLED;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading.PROP_EXTENSIONS;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionSettings.capture;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPDriver;
import org.renranex.dbeaver.model.DBPProject;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;

class SQLiteExtensionSettingsTest {

    @TempDir
    Path folder;

    // A connection as the example builds it, with its database in the project folder.
    static DBPDataSourceContainer connection(Path folder, String id, boolean temporary) {
        var configuration = new DBPConnectionConfiguration();
        configuration.setDatabaseName(folder.resolve(id + ".db").toString());
        var driver = new DBPDriver("sqlite:sqlite_jdbc", "org.sqlite.JDBC", "jdbc:sqlite:{file}");
        return new DBPDataSourceContainer(id, id, temporary, new DBPProject(folder), driver, configuration);
    }

    @Test
    void urlComesFromTheDriverTemplateAndIsEmptyWithoutItsParameter() throws DBException {
        var saved = connection(folder, "saved", false);
        assertEquals("jdbc:sqlite:" + folder.resolve("saved.db"), capture(saved).url());
        saved.getConnectionConfiguration().setDatabaseName(null);
        // With no database name, the {file} parameter cannot be filled, and capture gives ""
        // instead of failing.
        assertEquals("", capture(saved).url());
    }

    @Test
    void enabledComesFromTheFlagThenLibrariesThenConnectionOverDriverProperties() throws DBException {
        var saved = connection(folder, "saved", false);
        var configuration = saved.getConnectionConfiguration();
        // Libraries are split on the platform path separator.
        configuration.setProviderProperty(PROP_EXTENSIONS, "a.so" + File.pathSeparator + "b.so");
        var settings = capture(saved);
        // No flag is set, so the presence of libraries enables loading.
        assertTrue(settings.enabled());
        assertEquals(List.of("a.so", "b.so"), settings.libraries());
        configuration.setUrl("jdbc:sqlite:a.db?enable_load_extension=true");
        // The explicit "false" flag wins over both the URL parameter and the libraries.
        configuration.setProviderProperty(PROP_ENABLED, "false");
        assertFalse(capture(saved).enabled());

        configuration.setProviderProperty(PROP_EXTENSIONS, null);
        configuration.setProviderProperty(PROP_ENABLED, null);
        saved.getDriver().getConnectionProperties().put(ENABLE_LOAD_EXTENSION, "false");
        // The connection's "true" beats the driver's "false".
        configuration.getProperties().put(ENABLE_LOAD_EXTENSION, "true");
        assertTrue(capture(saved).enabled());
    }

    @Test
    void variablesResolveInInitQueriesAndInTheConnectionOnlyWithThePreference() throws DBException {
        var saved = connection(folder, "saved", false);
        var configuration = saved.getConnectionConfiguration();
        configuration.setUrl("jdbc:sqlite:${database}");
        configuration.getBootstrap().getInitQueries().add("attach '${database}' as copy");
        var database = folder.resolve("saved.db");
        var settings = capture(saved);
        // Init queries are resolved even without the preference: ${database} becomes the database
        // path.
        assertEquals(List.of("attach '" + database + "' as copy"), settings.initQueries());
        // Without the preference, the URL keeps ${database} as written.
        assertEquals("jdbc:sqlite:${database}", settings.url());
        saved.getPreferenceStore().setValue("database.connect.processEnvVars", true);
        // With database.connect.processEnvVars set, the URL is resolved as well.
        assertEquals("jdbc:sqlite:" + database, capture(saved).url());
    }

    @Test
    void aTestConnectionIsApprovedUnderItsOriginal() throws DBException {
        var saved = connection(folder, "saved", false);
        var original = capture(saved);
        var test = connection(folder, "test", true);
        // This attribute links the test connection to the saved connection it was made from.
        test.getConnectionConfiguration().setRuntimeAttribute("test-connection-source", saved);
        var settings = capture(test, "jdbc:sqlite:test.db", new Properties());
        // The test connection shares the original's connection key, so the saved approval applies
        // to it, but it gets a temporary key of its own.
        assertEquals(original.connectionKey(), settings.connectionKey());
        assertNotEquals(original.temporaryKey(), settings.temporaryKey());
    }
}

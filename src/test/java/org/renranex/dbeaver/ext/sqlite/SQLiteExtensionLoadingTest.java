/*
 * Tests the gate against the real SQLite driver and a permission file in a fresh temporary folder.
 * Each test starts from a new store and a saved connection made by the settings test's helper. The
 * private open runs validate on empty Properties and returns whatever the gate set. Its
 * confirmation supplier stands in for the dialog, and a supplier that calls fail asserts that no
 * prompt happens. loadExtension connects with those properties and asks to load a library that
 * does not exist, returning the wrapped failure.
 */
package org.renranex.dbeaver.ext.sqlite;

import static org.junit.jupiter.api.Assertions.*;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading.*;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionSettingsTest.connection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.sql.DBSQLException;

class SQLiteExtensionLoadingTest {

    @TempDir
    Path folder;
    SQLiteExtensionPermissionStore store;
    DBPDataSourceContainer saved;

    @BeforeEach
    void setUp() {
        // The file does not exist until an approval is written; the second test relies on this.
        store = new SQLiteExtensionPermissionStore(folder.resolve("permissions.json"));
        saved = connection(folder, "saved", false);
    }

    @Test
    void requestEnableStoresTheApprovalAndSavesTheFlag() throws DBException {
        assertTrue(requestEnable(saved, store, settings -> true));
        // The flag must reach the registry's saved copy, not only the live configuration.
        assertEquals("true", saved.getRegistry().getSavedConfiguration("saved").getProviderProperty(PROP_ENABLED));
        // This open fails if it prompts, so validate must find the approval that requestEnable
        // stored.
        assertEquals("true", open(() -> fail("asked again")).getProperty(ENABLE_LOAD_EXTENSION));
    }

    @Test
    void requestEnableChangesNothingWhenTemporaryRefusedOrEditedMeanwhile() throws DBException {
        var temporary = connection(folder, "temporary", true);
        // For a temporary connection, requestEnable returns false without prompting.
        assertFalse(requestEnable(temporary, store, settings -> fail("asked")));
        assertFalse(requestEnable(saved, store, settings -> false));
        // Adding an init query inside the confirmation makes the settings differ from those the
        // user approved, so requestEnable throws instead of storing them.
        var error = assertThrows(DBException.class, () -> requestEnable(saved, store, settings -> {
            saved.getConnectionConfiguration().getBootstrap().getInitQueries().add("select 1");
            return true;
        }));
        assertTrue(error.getMessage().contains("settings changed during approval"));
        // No file means none of the three calls wrote an approval.
        assertFalse(Files.exists(folder.resolve("permissions.json")));
    }

    @Test
    void validateAsksForNewSettingsAndRevokesWhenDisabled() throws DBException {
        var configuration = saved.getConnectionConfiguration();
        configuration.setProviderProperty(PROP_ENABLED, "true");
        var asked = new AtomicInteger();
        // This supplier always approves and counts prompts; the refusing one below counts too but
        // returns false.
        BooleanSupplier approve = () -> asked.incrementAndGet() > 0;
        assertEquals("true", open(approve).getProperty(ENABLE_LOAD_EXTENSION));
        // This second open reuses the approval, so the count stays at 1.
        open(approve);
        configuration.getBootstrap().getInitQueries().add("select 1");
        // The added init query changes the settings, so the gate prompts again (count 2) and the
        // refusal is thrown.
        var refused = assertThrows(DBCException.class, () -> open(() -> asked.incrementAndGet() < 0));
        assertTrue(refused.getMessage().contains("was not approved"));
        // The refusal dropped the stale approval, so undoing the edit asks again.
        configuration.getBootstrap().getInitQueries().clear();
        open(approve);
        // The three prompts are the first open, the refused edit and the open after the edit was
        // undone.
        assertEquals(3, asked.get());

        // Captured before disabling, so it holds exactly the settings that were approved.
        var approved = SQLiteExtensionSettings.capture(saved);
        configuration.setProviderProperty(PROP_ENABLED, "false");
        // With the flag false, the gate does not prompt, sets the property to "false" and removes
        // the stored approval.
        assertEquals("false", open(() -> fail("asked")).getProperty(ENABLE_LOAD_EXTENSION));
        assertFalse(store.isApproved(approved));
    }

    @Test
    void validateFailsWhenTheStoreCannotBeRead() {
        // The store points at a directory, so reading it fails and validate must refuse with
        // "Cannot authorize".
        store = new SQLiteExtensionPermissionStore(folder);
        saved.getConnectionConfiguration().setProviderProperty(PROP_ENABLED, "true");
        assertTrue(assertThrows(DBCException.class, () -> open(() -> true)).getMessage().startsWith("Cannot authorize"));
    }

    @Test
    void isEnabledPrefersPropertiesThenTheLastNonEmptyUrlPair() {
        var properties = new Properties();
        // With no property set, the URL decides: false, then true, then an empty value that is
        // skipped, which leaves true.
        assertTrue(isEnabled(
            "jdbc:sqlite:a.db?enable_load_extension=false&enable_load_extension=true&enable_load_extension=", properties
        ));
        properties.setProperty(ENABLE_LOAD_EXTENSION, "false");
        // A property in Properties overrides the URL.
        assertFalse(isEnabled("jdbc:sqlite:a.db?enable_load_extension=true", properties));
    }

    @Test
    void isLoadingDeniedRecognisesOnlyTheDisabledDriversRefusal() throws Exception {
        // With the flag unset, the driver refuses load_extension, and that refusal is recognised;
        // an unrelated "not authorized" error is not.
        assertTrue(isLoadingDenied(loadExtension(open(() -> fail("asked")))));
        assertFalse(isLoadingDenied(new DBSQLException("select * from secrets", new SQLException("not authorized"))));
        saved.getConnectionConfiguration().setProviderProperty(PROP_ENABLED, "true");
        var failure = loadExtension(open(() -> true));
        // Once loading is enabled, the failure comes from the missing file and is not a denial.
        assertTrue(failure.getMessage().contains("cannot open shared object"));
        assertFalse(isLoadingDenied(failure));
    }

    private Properties open(BooleanSupplier confirmation) throws DBException {
        var properties = new Properties();
        new SQLiteExtensionLoading().validate(SQLiteExtensionSettings.capture(saved), properties, store, confirmation);
        return properties;
    }

    private DBSQLException loadExtension(Properties properties) throws DBException {
        var sql = "select load_extension(?)";
        try (var connection = DriverManager.getConnection(SQLiteExtensionSettings.capture(saved).url(), properties);
             var statement = connection.prepareStatement(sql)) {
            statement.setString(1, folder.resolve("missing").toString());
            // fail throws, so this return happens only if the load unexpectedly succeeds.
            return fail("loaded: " + statement.execute());
        } catch (SQLException e) {
            return new DBSQLException(sql, e);
        }
    }
}

/*
 * Keeps SQLite's enable_load_extension driver property off unless the user has approved the
 * current settings. requestEnable records an approval and then saves the provider property.
 * validate runs while connection properties are built and sets the flag only after an approval or
 * confirmation. isLoadingDenied and isEnabled interpret failures and flag sources.
 */
package org.renranex.dbeaver.ext.sqlite;

import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.sql.DBSQLException;

public final class SQLiteExtensionLoading {

    public static final String ENABLE_LOAD_EXTENSION = "enable_load_extension";
    public static final String PROP_ENABLED = "sqlite-native-extensions";
    public static final String PROP_EXTENSIONS = "sqlite-extensions";

    /**
     * Returns false without asking for temporary containers. The settings are captured with
     * PROP_ENABLED forced to true, and the approval is stored before that property is saved, so
     * the approved fingerprint already matches the configuration being written.
     */
    public static boolean requestEnable(
        @NotNull DBPDataSourceContainer dataSource,
        @NotNull SQLiteExtensionPermissionStore permissions,
        @NotNull Predicate<SQLiteExtensionSettings> confirmation
    ) throws DBException {
        if (dataSource.isTemporary()) {
            return false;
        }
        var settings = SQLiteExtensionSettings.captureForLoading(dataSource);
        if (!confirmation.test(settings)) {
            return false;
        }
        // Captures again after the confirmation; record equality compares every component, so any
        // edit made meanwhile aborts the request.
        if (!settings.equals(SQLiteExtensionSettings.captureForLoading(dataSource))) {
            throw new DBException("SQLite connection settings changed during approval. Try again");
        }
        permissions.approve(settings);
        dataSource.getConnectionConfiguration().setProviderProperty(PROP_ENABLED, Boolean.TRUE.toString());
        dataSource.getRegistry().updateDataSource(dataSource);
        return true;
    }

    public synchronized void validate(
        @NotNull SQLiteExtensionSettings settings,
        @NotNull Properties properties,
        @NotNull SQLiteExtensionPermissionStore permissions,
        @NotNull BooleanSupplier confirmation
    ) throws DBCException {
        // Starting from false means every early return and every exception leaves loading off.
        properties.setProperty(ENABLE_LOAD_EXTENSION, Boolean.FALSE.toString());
        if (!settings.enabled()) {
            try {
                // A failed revoke is only logged, since loading stays off anyway.
                permissions.revoke(settings);
            } catch (DBException e) {
                Log.getLog(SQLiteExtensionLoading.class)
                    .warn("Cannot revoke SQLite native extension permission", e);
            }
            return;
        }
        try {
            permissions.invalidate(settings);
            if (!permissions.isApproved(settings)) {
                // The user is asked only when no matching approval exists; declining cancels the
                // connection.
                if (!confirmation.getAsBoolean()) {
                    throw new DBCException(
                        "SQLite native extension loading was not approved. Connection cancelled"
                    );
                }
                permissions.approve(settings);
            }
            properties.setProperty(ENABLE_LOAD_EXTENSION, Boolean.TRUE.toString());
        } catch (DBCException e) {
            throw e;
        } catch (DBException e) {
            throw new DBCException("Cannot authorize SQLite native extension loading", e);
        }
    }

    /**
     * Needs, anywhere in the cause chain, both an authorization signal and a sign that
     * load_extension was involved. Example: a DBSQLException for "select load_extension('x')"
     * caused by "not authorized" gives true, while "not authorized" alone gives false.
     */
    public static boolean isLoadingDenied(@NotNull Throwable failure) {
        boolean authorizationFailure = false;
        boolean extensionQuery = false;
        for (var current = failure; current != null; current = current.getCause()) {
            if (current instanceof DBSQLException sql) {
                extensionQuery |= sql.getSqlQuery().toLowerCase(Locale.ENGLISH).contains("load_extension");
            }
            var message = current.getMessage();
            if (message == null) {
                continue;
            }
            var lower = message.toLowerCase(Locale.ENGLISH);
            authorizationFailure |= lower.contains("not authorized")
                || lower.contains("no such function: load_extension");
            extensionQuery |= lower.contains("load_extension");
        }
        return authorizationFailure && extensionQuery;
    }

    /**
     * An explicit property wins over the URL. Otherwise URL parameters are scanned from last to
     * first, so "db?enable_load_extension=false&enable_load_extension=true" gives true and an
     * empty trailing value is skipped. A null URL or one without '?' gives false.
     */
    public static boolean isEnabled(@Nullable String url, @NotNull Properties properties) {
        if (properties.containsKey(ENABLE_LOAD_EXTENSION)) {
            return Boolean.parseBoolean(properties.getProperty(ENABLE_LOAD_EXTENSION));
        }
        var delimiter = url == null ? -1 : url.indexOf('?');
        if (delimiter >= 0) {
            var parts = url.substring(delimiter + 1).split("&");
            for (int i = parts.length - 1; i >= 0; i--) {
                var pair = parts[i].trim().split("=");
                if (pair.length > 1 && ENABLE_LOAD_EXTENSION.equalsIgnoreCase(pair[0].trim())) {
                    var value = pair[1].trim();
                    if (!value.isEmpty()) {
                        return Boolean.parseBoolean(value);
                    }
                }
            }
        }
        return false;
    }
}

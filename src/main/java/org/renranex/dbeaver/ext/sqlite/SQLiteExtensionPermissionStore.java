/*
 * Remembers which SQLite extension settings the user approved, through one lazily created instance
 * backed by a global configuration file. Saved connections get persistent
 * "connectionKey:fingerprint" entries, and temporary containers get in-memory entries from
 * temporaryKey to fingerprint. An approval counts only while the fingerprint still matches.
 */
package org.renranex.dbeaver.ext.sqlite;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.preferences.ConfirmedActionsStore;
import org.renranex.dbeaver.runtime.DBWorkbench;

public final class SQLiteExtensionPermissionStore {

    private static final String PERMISSIONS_FILE_NAME = "sqlite-extension-permissions.json";
    /**
     * When the limit is exceeded, the oldest inserted key is evicted, because LinkedHashMap
     * iterates in insertion order and putting an existing key again keeps its position.
     */
    private static final int MAX_TEMPORARY_PERMISSIONS = 100;

    private static SQLiteExtensionPermissionStore instance;

    private final ConfirmedActionsStore actions;
    private final Map<String, String> temporaryPermissions = new LinkedHashMap<>();

    public static synchronized SQLiteExtensionPermissionStore getInstance() {
        if (instance == null) {
            instance = new SQLiteExtensionPermissionStore(
                DBWorkbench.getPlatform().getGlobalConfigurationFile(PERMISSIONS_FILE_NAME)
            );
        }
        return instance;
    }

    SQLiteExtensionPermissionStore(@NotNull Path storeFile) {
        actions = new ConfirmedActionsStore(storeFile);
    }

    /**
     * Because && binds tighter than ||, the persistent check also covers temporary settings, so a
     * test connection that shares its original's connectionKey is covered by that original's
     * approval.
     */
    public synchronized boolean isApproved(@NotNull SQLiteExtensionSettings settings) throws DBException {
        return settings.enabled()
            && (settings.temporary()
                && settings.fingerprint().equals(temporaryPermissions.get(settings.temporaryKey()))
                || actions.contains(approval(settings)));
    }

    public synchronized void approve(@NotNull SQLiteExtensionSettings settings) throws DBException {
        if (!settings.enabled()) {
            revoke(settings);
        } else if (settings.temporary()) {
            temporaryPermissions.put(settings.temporaryKey(), settings.fingerprint());
            if (temporaryPermissions.size() > MAX_TEMPORARY_PERMISSIONS) {
                temporaryPermissions.remove(temporaryPermissions.keySet().iterator().next());
            }
        } else {
            actions.replaceWithPrefix(settings.connectionKey() + ":", approval(settings));
        }
    }

    /**
     * For disabled settings isApproved is false, so this always revokes them.
     */
    public synchronized void invalidate(@NotNull SQLiteExtensionSettings settings) throws DBException {
        if (!isApproved(settings)) {
            revoke(settings);
        }
    }

    public synchronized void revoke(@NotNull SQLiteExtensionSettings settings) throws DBException {
        if (settings.temporary()) {
            temporaryPermissions.remove(settings.temporaryKey());
        } else {
            actions.replaceWithPrefix(settings.connectionKey() + ":", null);
        }
    }

    private static String approval(SQLiteExtensionSettings settings) {
        return settings.connectionKey() + ":" + settings.fingerprint();
    }
}

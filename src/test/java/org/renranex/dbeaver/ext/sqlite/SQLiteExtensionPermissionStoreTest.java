/*
 * Tests where approvals are kept. A saved connection's approval goes through the singleton into
 * the global configuration file, and a second store reading that file sees it; each connection
 * holds one approval at a time. Temporary connections' approvals stay in memory only and are
 * capped by count.
 */
package org.renranex.dbeaver.ext.sqlite;

import static org.junit.jupiter.api.Assertions.*;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionSettings.captureForLoading;
import static org.renranex.dbeaver.ext.sqlite.SQLiteExtensionSettingsTest.connection;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.DBException;

class SQLiteExtensionPermissionStoreTest {

    @TempDir
    Path folder;

    @Test
    void savedApprovalsStayInTheConfigurationFolderOnePerConnection() throws DBException {
        // DBWorkbench reads this property for the global configuration folder, so the singleton
        // writes into the temporary folder.
        System.setProperty("renranex.config.dir", folder.toString());
        var saved = connection(folder, "saved", false);
        var first = captureForLoading(saved);
        SQLiteExtensionPermissionStore.getInstance().approve(first);

        // sqlite-extension-permissions.json is the file name the singleton is expected to use.
        var store = new SQLiteExtensionPermissionStore(folder.resolve("sqlite-extension-permissions.json"));
        assertTrue(store.isApproved(first));
        saved.getConnectionConfiguration().getBootstrap().getInitQueries().add("select 1");
        var changed = captureForLoading(saved);
        assertFalse(store.isApproved(changed));
        store.approve(changed);
        // Approving the edited settings replaced the first approval rather than adding a second
        // one.
        assertFalse(store.isApproved(first));
    }

    @Test
    void temporaryApprovalsStayInMemoryAndTheOldestIsDropped() throws DBException {
        var store = new SQLiteExtensionPermissionStore(folder.resolve("permissions.json"));
        var oldest = captureForLoading(connection(folder, "temporary0", true));
        var second = captureForLoading(connection(folder, "temporary1", true));
        store.approve(oldest);
        store.approve(second);
        assertTrue(store.isApproved(oldest));
        // Temporary approvals never create the file.
        assertFalse(Files.exists(folder.resolve("permissions.json")));
        // Together with the two above, this makes 101 temporary approvals. Only the first is
        // expected to be dropped, while the second stays approved.
        for (int i = 2; i <= 100; i++) {
            store.approve(captureForLoading(connection(folder, "temporary" + i, true)));
        }
        assertFalse(store.isApproved(oldest));
        assertTrue(store.isApproved(second));
    }
}

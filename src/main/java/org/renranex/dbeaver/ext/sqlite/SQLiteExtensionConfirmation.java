/*
 * Contract for asking whether native extension loading may go ahead for captured settings.
 */
package org.renranex.dbeaver.ext.sqlite;

import org.renranex.code.NotNull;

public interface SQLiteExtensionConfirmation {
    boolean confirmExtensionLoading(@NotNull SQLiteExtensionSettings settings, boolean forNewConnection);
}

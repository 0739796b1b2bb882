/*
 * Carries a fixed message for a refused native extension load, keeping the cause and execution
 * context.
 */
package org.renranex.dbeaver.ext.sqlite;

import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCExecutionContext;

public class SQLiteExtensionLoadingException extends DBCException {

    public SQLiteExtensionLoadingException(Throwable cause, DBCExecutionContext context) {
        super(
            "SQLite native extension loading is disabled. Enable native extensions in this connection's Extensions settings, then reconnect. The failed query will not be retried automatically.",
            cause,
            context
        );
    }
}

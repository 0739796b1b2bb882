package org.renranex.dbeaver.model.exec;

import org.renranex.dbeaver.DBException;

/**
 * Stand-in for the host's DBCException, an error while a connection opens or executes.
 */
public class DBCException extends DBException {

    public DBCException(String message) {
        super(message);
    }

    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBCException(String message, Throwable cause, DBCExecutionContext context) {
        super(message, cause);
    }
}

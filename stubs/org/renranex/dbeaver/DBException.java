package org.renranex.dbeaver;

/**
 * Stand-in for the host's checked DBException.
 */
public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}

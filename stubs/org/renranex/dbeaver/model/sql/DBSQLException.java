package org.renranex.dbeaver.model.sql;

import java.sql.SQLException;

import org.renranex.dbeaver.model.exec.DBCException;

/**
 * Stand-in for the host's DBSQLException: a failed SQL statement, with the driver's message.
 */
public class DBSQLException extends DBCException {

    private final String sqlQuery;

    public DBSQLException(String sqlQuery, SQLException cause) {
        super(cause.getMessage(), cause);
        this.sqlQuery = sqlQuery;
    }

    public String getSqlQuery() {
        return sqlQuery;
    }
}

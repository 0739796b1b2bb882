package org.renranex.dbeaver.model.exec;

/**
 * Stand-in for the host's execution context of an open connection; this module only passes it along.
 */
public interface DBCExecutionContext {
}

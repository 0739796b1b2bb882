package org.renranex.code;

/**
 * Stand-in for the host's NotNull annotation: marks what must never be null.
 */
public @interface NotNull {
}

package org.renranex.code;

/**
 * Stand-in for the host's Nullable annotation: marks what may be null.
 */
public @interface Nullable {
}

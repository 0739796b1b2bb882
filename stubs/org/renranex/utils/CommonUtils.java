package org.renranex.utils;

/**
 * Stand-in for the host's CommonUtils, with the two helpers this module calls.
 */
public final class CommonUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static Throwable getRootCause(Throwable failure) {
        var root = failure;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}

package org.renranex.dbeaver.utils;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's GeneralUtils, with its variable replacement.
 */
public final class GeneralUtils {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Replaces each ${name} that the resolver knows; an unknown one stays as written.
     */
    public static String replaceVariables(String text, Function<String, String> resolver) {
        if (text == null) {
            return null;
        }
        return VARIABLE.matcher(text).replaceAll(match -> {
            var value = resolver.apply(match.group(1));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}

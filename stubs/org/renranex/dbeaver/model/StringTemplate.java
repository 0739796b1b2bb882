package org.renranex.dbeaver.model;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's StringTemplate: fills the {name} parameters of a URL template.
 */
public final class StringTemplate {

    private static final Pattern PARAMETER = Pattern.compile("\\{(\\w+)}");

    public static String fill(String template, Function<String, String> values)
        throws StringTemplateMissingParametersException {
        var matcher = PARAMETER.matcher(template);
        var result = new StringBuilder();
        while (matcher.find()) {
            var value = values.apply(matcher.group(1));
            if (value == null || value.isEmpty()) {
                throw new StringTemplateMissingParametersException(matcher.group(1));
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }

    public static class StringTemplateMissingParametersException extends Exception {
        public StringTemplateMissingParametersException(String parameter) {
            super("Missing template parameter " + parameter);
        }
    }
}

package org.renranex.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's Log: hands on to java.util.logging.
 */
public final class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void warn(Object message, Throwable failure) {
        logger.log(Level.WARNING, String.valueOf(message), failure);
    }
}

package org.renranex.dbeaver.runtime;

import java.nio.file.Path;

/**
 * Stand-in for the host's DBWorkbench and its platform. The global configuration folder is the
 * system property renranex.config.dir, else .renranex in the user's home.
 */
public final class DBWorkbench {

    private static final DBWorkbench PLATFORM = new DBWorkbench();

    public static DBWorkbench getPlatform() {
        return PLATFORM;
    }

    public Path getGlobalConfigurationFile(String name) {
        var folder = System.getProperty("renranex.config.dir", System.getProperty("user.home") + "/.renranex");
        return Path.of(folder, name);
    }
}

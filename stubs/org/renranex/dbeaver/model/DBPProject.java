package org.renranex.dbeaver.model;

import java.nio.file.Path;

/**
 * Stand-in for the host's DBPProject: the project folder a connection belongs to.
 */
public class DBPProject {

    private final Path absolutePath;

    public DBPProject(Path folder) {
        absolutePath = folder.toAbsolutePath();
    }

    public Path getAbsolutePath() {
        return absolutePath;
    }
}

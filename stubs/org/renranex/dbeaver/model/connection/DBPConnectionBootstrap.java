package org.renranex.dbeaver.model.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's DBPConnectionBootstrap: the queries run when a connection opens.
 */
public class DBPConnectionBootstrap {

    private final List<String> initQueries = new ArrayList<>();

    public List<String> getInitQueries() {
        return initQueries;
    }
}

package org.renranex.dbeaver.model.preferences;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import org.renranex.dbeaver.DBException;

/**
 * Stand-in for the host's ConfirmedActionsStore: confirmed actions as a JSON array of strings in a
 * file, read on every call so that each store on the file sees the others' writes.
 */
public class ConfirmedActionsStore {

    private final Path file;

    public ConfirmedActionsStore(Path file) {
        this.file = file;
    }

    public boolean contains(String action) throws DBException {
        return read().contains(action);
    }

    public void replaceWithPrefix(String prefix, String value) throws DBException {
        var actions = read();
        actions.removeIf(action -> action.startsWith(prefix));
        if (value != null) {
            actions.add(value);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, new Gson().toJson(actions));
        } catch (IOException e) {
            throw new DBException("Cannot write " + file, e);
        }
    }

    private Set<String> read() throws DBException {
        try {
            var actions = Files.exists(file) ? new Gson().fromJson(Files.readString(file), String[].class) : null;
            return new LinkedHashSet<>(actions == null ? Set.of() : Arrays.asList(actions));
        } catch (IOException | JsonParseException e) {
            throw new DBException("Cannot read " + file, e);
        }
    }
}

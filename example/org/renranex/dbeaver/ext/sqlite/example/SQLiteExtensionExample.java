/*
 * Opens a SQLite connection from the command line through the extension gate, then runs console
 * input against it. main turns the first argument into the connection's URL or database path and
 * the remaining arguments into the extensions property, builds a container, and calls open. Each
 * later input line is either "enable", which asks through requestEnable and then reopens, or SQL
 * for execute. open closes any previous connection, sends the captured settings and a copy of the
 * connection properties through validate, connects, and then loads each library. The static
 * connection and Scanner are shared by all three methods.
 */
package org.renranex.dbeaver.ext.sqlite.example;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;

import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.sqlite.SQLiteExtensionConfirmation;
import org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoading;
import org.renranex.dbeaver.ext.sqlite.SQLiteExtensionLoadingException;
import org.renranex.dbeaver.ext.sqlite.SQLiteExtensionPermissionStore;
import org.renranex.dbeaver.ext.sqlite.SQLiteExtensionSettings;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPDriver;
import org.renranex.dbeaver.model.DBPProject;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.sql.DBSQLException;

/**
 * Plays the host's part: one saved SQLite connection opened through the extension gate with the
 * real SQLite JDBC driver, then SQL a line at a time, or "enable" for the host's enable action.
 */
public final class SQLiteExtensionExample {

    /**
     * The command loop and the confirmation prompt read the same Scanner, so a y/N answer is used
     * up by the prompt and is never run as SQL.
     */
    private static final Scanner input = new Scanner(System.in);
    // The host asks in a dialog; here the console asks.
    private static final SQLiteExtensionConfirmation confirmation = (settings, forNewConnection) -> {
        // forNewConnection only picks the first word of the prompt: open passes true as it
        // connects, and the enable command passes false.
        System.out.printf("%s: native extensions for %s%n  URL: %s%n  Libraries: %s%n  Init queries: %s%nAllow? [y/N] ",
            forNewConnection ? "Connecting" : "Enable", settings.connectionName(), settings.url(),
            settings.libraries(), settings.initQueries());
        // If input has ended, or the trimmed answer is anything other than y in either case,
        // loading is refused.
        return input.hasNextLine() && input.nextLine().trim().equalsIgnoreCase("y");
    };
    /**
     * Null until open succeeds, and null again after a refused or failed gate; execute reports
     * that state as "Not connected".
     */
    @Nullable
    private static Connection connection;

    public static void main(String[] args) throws SQLException {
        if (args.length == 0) {
            System.out.println("usage: DATABASE [LIBRARY ...]  (DATABASE: a SQLite file or a jdbc:sqlite: URL)");
            return;
        }
        var configuration = new DBPConnectionConfiguration();
        // A jdbc: argument is used as the URL as given; anything else is a database path that
        // fills {file} in the driver template below.
        if (args[0].startsWith("jdbc:")) {
            configuration.setUrl(args[0]);
        } else {
            configuration.setDatabaseName(args[0]);
        }
        // For example, "a.db x.so y.so" gives "x.so:y.so" where the separator is ":". With the
        // database argument alone, the property is set to "".
        var libraries = String.join(File.pathSeparator, Arrays.asList(args).subList(1, args.length));
        configuration.setProviderProperty(SQLiteExtensionLoading.PROP_EXTENSIONS, libraries);
        var driver = new DBPDriver("sqlite:sqlite_jdbc", "org.sqlite.JDBC", "jdbc:sqlite:{file}");
        // The argument serves as both id and name, and Path.of("") makes the current directory the
        // project folder.
        var container = new DBPDataSourceContainer(args[0], args[0], false, new DBPProject(Path.of("")), driver, configuration);
        open(container);
        while (input.hasNextLine()) {
            var line = input.nextLine().trim();
            if (line.equals("enable")) {
                try {
                    var enabled = SQLiteExtensionLoading.requestEnable(container, SQLiteExtensionPermissionStore.getInstance(),
                        settings -> confirmation.confirmExtensionLoading(settings, false));
                    System.out.println("Native extension loading is " + (enabled ? "enabled" : "not enabled"));
                } catch (DBException e) {
                    System.out.println(e.getMessage());
                }
                // The connection is reopened after every enable attempt, including one that threw,
                // so it always reflects the flag as it now stands.
                open(container);
            } else if (!line.isEmpty()) {
                execute(line, null);
            }
        }
        if (connection != null) {
            connection.close();
        }
    }

    // Opens the connection as the host does: the gate, the driver, then the libraries.
    private static void open(DBPDataSourceContainer container) throws SQLException {
        // Clearing the old connection first means a refusal leaves no connection at all, rather
        // than the previous one.
        if (connection != null) {
            connection.close();
            connection = null;
        }
        try {
            var settings = SQLiteExtensionSettings.capture(container);
            var properties = new Properties();
            // validate may set enable_load_extension on this copy, and the copy is what the driver
            // receives.
            properties.putAll(container.getConnectionConfiguration().getProperties());
            new SQLiteExtensionLoading().validate(settings, properties, SQLiteExtensionPermissionStore.getInstance(),
                () -> confirmation.confirmExtensionLoading(settings, true));
            // The URL comes from the captured settings. A SQLException here is not caught and ends
            // main.
            connection = DriverManager.getConnection(settings.url(), properties);
            // Libraries load only after the gate and the connect have succeeded. execute catches
            // each failure, so one bad library does not stop the rest.
            for (var library : settings.libraries()) {
                execute("select load_extension(?)", library);
            }
        } catch (DBException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * parameter, when not null, is bound as the only placeholder, at index 1.
     */
    private static void execute(String sql, @Nullable String parameter) {
        if (connection == null) {
            System.out.println("Not connected; type enable");
            return;
        }
        try (var statement = connection.prepareStatement(sql)) {
            if (parameter != null) {
                statement.setString(1, parameter);
            }
            // A statement that returns no result set prints nothing; update counts are ignored.
            var rows = statement.execute() ? statement.getResultSet() : null;
            while (rows != null && rows.next()) {
                var row = new StringBuilder();
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    // Columns are numbered from 1 and joined as "a | b".
                    row.append(i > 1 ? " | " : "").append(rows.getString(i));
                }
                System.out.println(row);
            }
        } catch (SQLException e) {
            var failure = new DBSQLException(sql, e);
            // The driver's refusal because loading is disabled gets the extension exception's
            // message; any other failure prints the driver's own message.
            System.out.println(SQLiteExtensionLoading.isLoadingDenied(failure)
                ? new SQLiteExtensionLoadingException(failure, null).getMessage() : failure.getMessage());
        }
    }
}

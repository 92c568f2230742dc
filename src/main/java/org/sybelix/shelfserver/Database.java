package org.sybelix.shelfserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.sybelix.shelfserver.util.Closer;

/**
 * Opens connections to the user and audit database named in shelfserver.properties.
 */
public final class Database {

    /** Property: JDBC URL of the database. */
    public static final String DB_URL = "shelf.db.url";
    /** Property: database user. */
    public static final String DB_USER = "shelf.db.user";
    /** Property: database password. */
    public static final String DB_PASSWORD = "shelf.db.password";

    private Database() {
    }

    /**
     * Opens a new connection; the caller closes it.
     *
     * @return the connection.
     * @throws SQLException if the settings can't be read or the database can't be reached.
     */
    public static Connection getConnection() throws SQLException {
        final Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(ConfigBootstrap.PROPS_FILE));
            props.load(fis);
        } catch (final IOException ex) {
            throw new SQLException("Error reading config file: " + ex.getMessage(), ex);
        } finally {
            Closer.close(fis);
        }
        return DriverManager.getConnection(props.getProperty(DB_URL, ""),
                props.getProperty(DB_USER), props.getProperty(DB_PASSWORD));
    }
}

/*
 * Lazily created singleton that reads database.properties once, in its private constructor. Every
 * getConnection call then opens a new JDBC connection from the db.url, db.user and db.password
 * entries. getInstance is synchronized, so callers racing on first use get the same instance.
 * freeConnection closes the connection rather than pooling it and logs a failed close only at
 * debug level.
 */
package databasemanager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives connections to the database named in database.properties on the class path.
 */
public class DatabaseManager {
    private static final String SETTINGS_FILE = "/database.properties";
    private static DatabaseManager instance;

    private final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);
    private final Properties settings = new Properties();

    private DatabaseManager() {
        // The leading slash makes the lookup start at the class path root.
        try (InputStream in = DatabaseManager.class.getResourceAsStream(SETTINGS_FILE)) {
            settings.load(in);
        } catch (IOException e) {
            logger.error("Could not read {}", SETTINGS_FILE, e);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(settings.getProperty("db.url"), settings.getProperty("db.user"), settings.getProperty("db.password"));
    }

    public void freeConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            logger.debug("Could not close connection", e);
        }
    }
}

// Stand-in for the platform's SystemConfig: settings from config.properties on the classpath.
package net.obsavex.cloud.word.config;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class SystemConfig {

    private static final SystemConfig INSTANCE = new SystemConfig();

    private final Properties properties = new Properties();

    private SystemConfig() {
        try (InputStream in = SystemConfig.class.getClassLoader().getResourceAsStream("config.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("config.properties cannot be read", e);
        }
    }

    public static SystemConfig getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    /** Folder that holds the report templates. */
    public static String getReportHome() {
        return INSTANCE.getString("report.home");
    }

    public static String getAppKey() {
        return INSTANCE.getString("app.key");
    }

    /** Codes of the query views whose single row supplies query parameters, null when none. */
    public String[] getQviewParams() {
        String value = getString("qview_params");
        return StringUtils.isBlank(value) ? null : StringUtils.split(value, ", ");
    }

    /** A new connection from the jdbc.* settings; this stand-in knows one data source only. */
    public Connection getConnection(String dataSourceName) throws SQLException {
        return DriverManager.getConnection(getString("jdbc.url"), getString("jdbc.username"), getString("jdbc.password"));
    }

    public void returnConnection(String dataSourceName, Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException ignore) {
        }
    }
}

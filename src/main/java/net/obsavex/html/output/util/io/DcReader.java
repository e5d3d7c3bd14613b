/*
 * Loads the active rows of the sys_direct_conn table once, at construction, into an in-memory map
 * from dc_id to a Properties set. Each row's dc_value is parsed as a JSON object, and its
 * string-valued entries become that section's properties. The JDBC driver, URL and credentials
 * come from SystemConfig. The getters only read this map, and nothing reloads it after the
 * constructor runs.
 */
package net.obsavex.html.output.util.io;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.word.config.SystemConfig;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DcReader {

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Keyed by dc_id. Each value holds the string entries of that row's JSON, filled through
	 * setValue while the rows are read.
	 */
	protected Map<String, Properties> sections = new ConcurrentHashMap<String, Properties>();

	private SystemConfig config = SystemConfig.getInstance();

	public DcReader() {
		readerDb();
	}

	public void readerDb() {
		Connection con = null;
		PreparedStatement state = null;
		ResultSet rs = null;
		try {
			String dbClass = config.getString("jdbc.driverClassName");
			// Without a configured driver class nothing is loaded, so sections stays empty and
			// every lookup returns null or an empty list.
			if (dbClass == null) {
				System.err.println("jdbc.driverClassName = null");
				return;
			}
			Class.forName(dbClass);
			con = DriverManager.getConnection(config.getString("jdbc.url"), config.getString("jdbc.username"), config.getString("jdbc.password"));
			String sql = "select dc_id , dc_value from sys_direct_conn where dc_status=1 ";
			state = con.prepareStatement(sql);
			rs = state.executeQuery();
			String section = null;
			if (rs != null) {
				while (rs.next()) {
					section = rs.getString(1);
					// Rows with a blank id are skipped before their value is parsed.
					if (StringUtils.isNotBlank(section)) {
						String value = rs.getString(2);
						try {
							// A value that is not valid JSON only loses its own row, because the
							// catch sits inside the loop and later rows still load.
							JSONObject obj = JSONObject.fromObject(value);
							for (Object keyObject : obj.keySet()) {
								if (keyObject instanceof String) {
									String key = (String) keyObject;
									// Non-string JSON values are dropped. For example
									// {"ftp.port":21} produces no ftp.port entry, so
									// IoStreamFactory falls back to port 21.
									if (obj.get(key) instanceof String) {
										setValue(section, key, (String) obj.get(keyObject));
									}
								}
							}
						} catch (Exception ex) {
							// the stored value may hold credentials, so only the section id is logged
							logger.info(ex.getMessage() + " -- " + section);
						}
					}
				}
			}

		} catch (SQLException ex) {
			logger.info(ex.getMessage() + " sys_direct_conn");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closes the result set, then the statement, then the connection. Each close failure
			// is ignored so the next close still runs.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ignore) {}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {}
			}
		}

	}

	public Iterable<String> getSections() {
		return sections.keySet();
	}

	/**
	 * Returns an empty list, never null, for a section that was not loaded.
	 */
	public List<String> getKeys(String section) {
		List<String> list = new ArrayList<String>();
		Properties props = sections.get(section);
		if (props != null) {
			Enumeration<Object> e = props.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				if (key != null)
					list.add(key.toString());
			}
			return list;
		} else
			return list;
	}

	/**
	 * Returns null when either the section or the key is absent.
	 */
	public String getValue(String section, String key) {
		Properties props = sections.get(section);
		if (props == null)
			return null;
		return props.getProperty(key);
	}

	public Properties getProperties(String section) {
		return sections.get(section);
	}

	/**
	 * Creates the section's Properties on first use, so the first key of a section both registers
	 * the section and stores the value.
	 */
	public void setValue(String section, String key, String value) {
		Properties props = sections.get(section);
		if (props == null) {
			props = new Properties();
			sections.put(section, props);
		}
		props.setProperty(key, value);
	}
}

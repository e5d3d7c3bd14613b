// Stand-in for the platform's DbReader: query views kept in CR_QVIEW, and queries with :NAME parameters.
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.cloud.word.service.report.QViewConfig;
import net.obsavex.cloud.word.service.report.QViewParams;

import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.RowSetDynaClass;

/**
 * Runs on the connection it is given. This stand-in knows one database, so a view's data source
 * is not used.
 */
public class DbReader {

    private static final Pattern PARAMETER = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

    private final Connection conn;
    private DbParamGetter paramGetter;

    public DbReader(Connection conn) {
        this.conn = conn;
    }

    public void setParamGetter(DbParamGetter paramGetter) {
        this.paramGetter = paramGetter;
    }

    /** The view with this code, whatever its case, or null. */
    public QViewConfig findQView(String code) {
        List<String[]> rows = query("SELECT QV_SQL, QV_DATASOURCE FROM CR_QVIEW WHERE UPPER(QV_CODE) = UPPER(?)", code);
        return rows.isEmpty() ? null : new QViewConfig(rows.get(0)[0], rows.get(0)[1]);
    }

    /** Codes of the views whose code is like the pattern. */
    public String[] findInitViewName(String likePattern) {
        List<String> codes = new ArrayList<String>();
        for (String[] row : query("SELECT QV_CODE FROM CR_QVIEW WHERE LOWER(QV_CODE) LIKE ? ORDER BY QV_CODE", likePattern)) {
            codes.add(row[0]);
        }
        return codes.toArray(new String[0]);
    }

    /** Upper-case column names of the table, null when the table is unknown. */
    public Set<String> getTableColumns(String tableName, String dataSource) {
        Set<String> columns = new HashSet<String>();
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, tableName.toUpperCase(), null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME").toUpperCase());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return columns.isEmpty() ? null : columns;
    }

    /**
     * Each :NAME is bound from params under its upper-case name, or else from the parameter getter.
     * Rows have lower-case property names.
     */
    public RowSetDynaClass queryByParams(String sql, QViewParams params, String dataSource) {
        List<Object> values = new ArrayList<Object>();
        Matcher m = PARAMETER.matcher(sql);
        while (m.find()) {
            String name = m.group(1);
            Object value = params != null && params.containsKey(name.toUpperCase()) ? params.get(name.toUpperCase())
                    : paramGetter != null ? paramGetter.get(name) : null;
            values.add(value instanceof Date && !(value instanceof java.sql.Date) ? new Timestamp(((Date) value).getTime()) : value);
        }
        try (PreparedStatement ps = conn.prepareStatement(m.replaceAll("?"))) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return new Rows(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private List<String[]> query(String sql, String arg) {
        List<String[]> rows = new ArrayList<String[]>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String[] row = new String[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Rows that answer null for a name they do not hold, and whose contains(name, key) says whether they hold it. */
    private static class Rows extends RowSetDynaClass {
        private static final long serialVersionUID = 1L;

        Rows(ResultSet rs) throws SQLException {
            super(rs);
        }

        @Override
        protected DynaBean createDynaBean() {
            return new Row(this);
        }
    }

    private static class Row extends BasicDynaBean {
        private static final long serialVersionUID = 1L;

        Row(DynaClass dynaClass) {
            super(dynaClass);
        }

        @Override
        public Object get(String name) {
            return contains(name, "") ? super.get(name) : null;
        }

        @Override
        public boolean contains(String name, String key) {
            return getDynaClass().getDynaProperty(name) != null;
        }
    }
}

// Stand-in for the platform's query view definition: the SQL of a view and its data source.
package net.obsavex.cloud.word.service.report;

public class QViewConfig {
    private final String sql;
    private final String dataSource;

    public QViewConfig(String sql, String dataSource) {
        this.sql = sql;
        this.dataSource = dataSource;
    }

    public String getSql() {
        return sql;
    }

    public String getDataSource() {
        return dataSource;
    }
}

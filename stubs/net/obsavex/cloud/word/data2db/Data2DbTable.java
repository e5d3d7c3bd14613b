// Stand-in for the platform's mapped table: its columns in the order their items came.
package net.obsavex.cloud.word.data2db;

import java.util.ArrayList;
import java.util.List;

public class Data2DbTable {

    private final String name;
    private final List<Data2DbColumn> columns = new ArrayList<Data2DbColumn>();

    public Data2DbTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Data2DbColumn> getColumns() {
        return columns;
    }

    /** A column already held is not added again. */
    void addColumn(String columnName, boolean fileControl) {
        for (Data2DbColumn column : columns) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return;
            }
        }
        columns.add(new Data2DbColumn(columnName, fileControl));
    }
}

// Stand-in for the platform's data-to-database mapping: the tables and columns that items map to.
package net.obsavex.cloud.word.data2db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.template.mapping.DocumentMapping;

public class Data2DbMapping {

    private final Map<String, Data2DbTable> tables = new LinkedHashMap<String, Data2DbTable>();

    /** Adds the tables and columns of the named items; items that map to no table are passed over. */
    public void load(DocumentMapping map, List<?> itemNames) {
        for (Object name : itemNames) {
            DocumentMapping.Item item = map.getItem(String.valueOf(name));
            if (item == null || StringUtils.isEmpty(item.getTable())) {
                continue;
            }
            Data2DbTable table = tables.get(item.getTable());
            if (table == null) {
                table = new Data2DbTable(item.getTable());
                tables.put(item.getTable(), table);
            }
            table.addColumn(item.getColumn(), item.isFileControl());
        }
    }

    /** The tables in the order their first items came. */
    public List<Data2DbTable> getTableList() {
        return new ArrayList<Data2DbTable>(tables.values());
    }
}

// Stand-in for the XBRL library's value mapping: a cell filled from table.column, with a default value.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

public abstract class MapItemType implements IMapInfo {

    private final String name;
    private final String tableColumnName;
    private final String defaultValue;
    private final String concept;

    protected MapItemType(String name, String tableColumnName, String defaultValue, String concept) {
        this.name = name;
        this.tableColumnName = tableColumnName;
        this.defaultValue = defaultValue;
        this.concept = concept;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<IMapInfo> getChildren() {
        return null;
    }

    /** "table.column" */
    public String getTableColumnName() {
        return tableColumnName;
    }

    /** The column part of getTableColumnName. */
    public String getColumnName() {
        return tableColumnName.substring(tableColumnName.indexOf('.') + 1);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getConcept() {
        return concept;
    }
}

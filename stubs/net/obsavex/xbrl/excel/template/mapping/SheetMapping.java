// Stand-in for the XBRL library's sheet mapping: its map items, and the table whose rows each give a copy of the sheet.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

public class SheetMapping implements IMapInfo {

    private final String name;
    private final String tableName;
    private final List<IMapInfo> mapItems = new ArrayList<IMapInfo>();
    private Sheet activeSheet;

    public SheetMapping(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;
    }

    /** The sheet's name. */
    @Override
    public String getName() {
        return name;
    }

    /** The map items. */
    @Override
    public List<IMapInfo> getChildren() {
        return mapItems;
    }

    /** A sheet is no map item, so it has no map type. */
    @Override
    public MapType getMapType() {
        return null;
    }

    public List<IMapInfo> getMapItems() {
        return mapItems;
    }

    /** Empty when the sheet is filled once. */
    public String getTableName() {
        return tableName;
    }

    public Sheet getActiveSheet() {
        return activeSheet;
    }

    public void setActiveSheet(Sheet activeSheet) {
        this.activeSheet = activeSheet;
    }
}

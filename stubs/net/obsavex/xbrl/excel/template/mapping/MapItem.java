// Stand-in for the XBRL library's item mapping.
package net.obsavex.xbrl.excel.template.mapping;

public class MapItem extends MapItemType {

    public MapItem(String name, String tableColumnName, String defaultValue, String concept) {
        super(name, tableColumnName, defaultValue, concept);
    }

    @Override
    public MapType getMapType() {
        return MapType.Item;
    }
}

// Stand-in for the XBRL library's multiple mapping: a cell whose text gives the unit multiple.
package net.obsavex.xbrl.excel.template.mapping;

public class MapMultiple extends MapItemType {

    public MapMultiple(String name, String tableColumnName, String defaultValue, String concept) {
        super(name, tableColumnName, defaultValue, concept);
    }

    @Override
    public MapType getMapType() {
        return MapType.Multiple;
    }
}

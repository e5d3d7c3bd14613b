// Stand-in for the XBRL library's mapping node: a defined name of the workbook and what it maps to.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

public interface IMapInfo {

    /** The defined name in the workbook. */
    String getName();

    /** The nested mappings, null for a leaf. */
    List<IMapInfo> getChildren();

    MapType getMapType();
}

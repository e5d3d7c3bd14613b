// Stand-in for the XBRL library's laid-out range: where a mapping node stands on its sheet.
package net.obsavex.xbrl.excel;

import org.apache.poi.ss.usermodel.Sheet;

public class XlRange {

    private final Range range;

    private XlRange(Range range) {
        this.range = range;
    }

    public static XlRange create(Range range) {
        return new XlRange(range);
    }

    public Sheet getWorkSheet() {
        return range.getWorkSheet();
    }

    public int getColIndex() {
        return range.getColIndex();
    }

    public int getColumns() {
        return range.getColumns();
    }
}

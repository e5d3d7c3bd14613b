// Stand-in for the XBRL library's range helpers.
package net.obsavex.xbrl.excel.utils;

import net.obsavex.xbrl.excel.Range;

import org.apache.poi.ss.usermodel.Cell;

public class RangeUtils {

    /** The range of one cell. */
    public static Range create(Cell cell) {
        return new Range(cell.getSheet(), cell.getRowIndex(), cell.getColumnIndex(), cell.getColumnIndex());
    }
}

// Stand-in for the XBRL library's range of an area reference such as Sheet1!$A$5:$C$5.
package net.obsavex.xbrl.excel.utils;

import net.obsavex.xbrl.excel.Range;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

/**
 * Uses the first cell's row and sheet; an unknown sheet name throws.
 */
public class AreaRange extends Range {

    public AreaRange(Workbook workbook, AreaReference area) {
        super(sheet(workbook, area), area.getFirstCell().getRow(), area.getFirstCell().getCol(), area.getLastCell().getCol());
    }

    private static Sheet sheet(Workbook workbook, AreaReference area) {
        Sheet sheet = workbook.getSheet(area.getFirstCell().getSheetName());
        if (sheet == null) {
            throw new IllegalArgumentException("No sheet for " + area.formatAsString());
        }
        return sheet;
    }
}

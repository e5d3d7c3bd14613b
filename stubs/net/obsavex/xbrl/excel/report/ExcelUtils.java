// Stand-in for the XBRL library's sheet helpers, on POI.
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelUtils {

    /** A copy of the sheet, as it is now, added to its workbook under the name. */
    public static Sheet copySheet(Sheet sheet, String name) {
        Workbook workbook = sheet.getWorkbook();
        Sheet copy = workbook.cloneSheet(workbook.getSheetIndex(sheet));
        workbook.setSheetName(workbook.getSheetIndex(copy), name);
        return copy;
    }

    /** Removes the rows that were inserted, moving the rows below them back up. */
    public static void resetSheet(Sheet sheet, List<Row> addedRows) {
        if (addedRows == null) {
            return;
        }
        List<Integer> indexes = new ArrayList<Integer>();
        for (Row row : addedRows) {
            indexes.add(row.getRowNum());
        }
        Collections.sort(indexes, Collections.reverseOrder());
        for (int index : indexes) {
            sheet.removeRow(sheet.getRow(index));
            if (index < sheet.getLastRowNum()) {
                sheet.shiftRows(index + 1, sheet.getLastRowNum(), -1);
            }
        }
    }
}

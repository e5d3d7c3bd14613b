// Stand-in for the XBRL library's workbook mapping: one mapping per sheet.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

public class WorkbookMapping {

    private final List<SheetMapping> sheetMappings = new ArrayList<SheetMapping>();

    public List<SheetMapping> getSheetMappings() {
        return sheetMappings;
    }
}

// Stand-in for the XBRL library's loaded template: the workbook, its mapping and its template.
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookFile {

    private final Workbook workbook;
    private final WorkbookMapping mapping;
    private final XmtTemplate template;

    public WorkbookFile(Workbook workbook, WorkbookMapping mapping, XmtTemplate template) {
        this.workbook = workbook;
        this.mapping = mapping;
        this.template = template;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** Null when the template has no mapping file. */
    public WorkbookMapping getMapping() {
        return mapping;
    }

    public XmtTemplate getTemplate() {
        return template;
    }
}

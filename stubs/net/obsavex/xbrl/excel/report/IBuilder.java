// Stand-in for the XBRL library's report builder interface: the members Db2ExcelProcessor implements.
package net.obsavex.xbrl.excel.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import system.qizx.api.QName;

public interface IBuilder {

    XmtTemplate getActiveTemplate();

    /** The range that the defined name refers to, or null. */
    Range getRange(Sheet workSheet, String name);

    Range getRange(Workbook workbook, String name);

    ProcessContext getProcessContext();

    String getDefaultScheme();

    String getDefaultIdentifier();

    String getPeriodEndDate();

    ContextElementType getDefaultContextElement();

    String getPeriodStartDate();

    String getCurrentPeriodDurationContextId();

    String getCurrentPeriodInstantContextId();

    String[] getCellNames(Cell cell);

    XbrlInstance getXbrlInstance();

    Map<QName, List<Fact>> getAllFacts();

    WorkbookMapping getMapping();

    XbrlStorage getStorage();

    Set<Fact> getInapplicableFacts();

    TaxonomySet getTaxonomySet();

    Object getParameterValue(String paramId);
}

// Stand-in for the platform's query parameters: values bound to :NAME in query views, keyed by upper-case name.
package net.obsavex.cloud.word.service.report;

import java.util.Date;
import java.util.HashMap;

public class QViewParams extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public void setReportType(String reportType) { put("REPORT_TYPE", reportType); }
    public void setStockCode(String stockCode) { put("STOCK_CODE", stockCode); }
    public void setStockId(String stockId) { put("STOCK_ID", stockId); }
    public void setCompCreatedDate(Date date) { put("COMP_CREATED_DATE", date); }
    public void setReportEndDate(Date date) { put("REPORT_END_DATE", date); }
    public void setReportStartDate(Date date) { put("REPORT_START_DATE", date); }
    public void setCompId(String compId) { put("COMP_ID", compId); }
    public void setReportTitle(String title) { put("REPORT_TITLE", title); }
    public void setReportNo(String reportNo) { put("REPORT_NO", reportNo); }
    public void setReportDiscDate(String date) { put("REPORT_DISC_DATE", date); }
    public void setDataReportId(String reportId) { put("DATA_REPORT_ID", reportId); }

    public String getDataReportId() { return (String) get("DATA_REPORT_ID"); }

    /** Revision mode: set by the platform under OVERRIDE. */
    public boolean isOverride() { return Boolean.TRUE.equals(get("OVERRIDE")); }
    public boolean isOverrideClearContent() { return Boolean.TRUE.equals(get("OVERRIDE_CLEAR_CONTENT")); }
    public boolean isOnlyInitBaseInfo() { return Boolean.TRUE.equals(get("ONLY_INIT_BASE_INFO")); }
}

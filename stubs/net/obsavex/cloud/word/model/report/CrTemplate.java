// Stand-in for the platform's template model: its folder under the report home and its report type.
package net.obsavex.cloud.word.model.report;

public class CrTemplate {
    private String relativePath;
    private CrReportType reportType;

    public String getRelativePath() { return relativePath; }
    public void setRelativePath(String relativePath) { this.relativePath = relativePath; }
    public CrReportType getReportType() { return reportType; }
    public void setReportType(CrReportType reportType) { this.reportType = reportType; }
}

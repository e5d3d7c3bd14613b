// Stand-in for the platform's report model: the fields this module reads, filled by CrReportServiceImpl.
package net.obsavex.cloud.word.model.report;

import java.util.Date;

public class CrReport {
    private String id;
    private String name;
    private String taskId;
    private CrTemplate templateId;
    private String compId;
    private String stockCode;
    private String reportType;
    private Date endDate;
    private String bulletinNo;
    private Date createDate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public CrTemplate getTemplateId() { return templateId; }
    public void setTemplateId(CrTemplate templateId) { this.templateId = templateId; }
    public String getCompId() { return compId; }
    public void setCompId(String compId) { this.compId = compId; }
    public String getStockCode() { return stockCode; }
    public void setStockCode(String stockCode) { this.stockCode = stockCode; }
    public String getReportType() { return reportType; }
    public void setReportType(String reportType) { this.reportType = reportType; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getBulletinNo() { return bulletinNo; }
    public void setBulletinNo(String bulletinNo) { this.bulletinNo = bulletinNo; }
    public Date getCreateDate() { return createDate; }
    public void setCreateDate(Date createDate) { this.createDate = createDate; }
}

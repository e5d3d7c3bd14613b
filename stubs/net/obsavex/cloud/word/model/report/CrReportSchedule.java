// Stand-in for the platform's report schedule model, filled from CR_REPORT_SCHEDULE.
package net.obsavex.cloud.word.model.report;

import java.util.Date;

public class CrReportSchedule {
    private Date directorsHeld;
    private Date fieldDay;
    private Date discDate;

    public Date getDirectorsHeld() { return directorsHeld; }
    public void setDirectorsHeld(Date directorsHeld) { this.directorsHeld = directorsHeld; }
    public Date getFieldDay() { return fieldDay; }
    public void setFieldDay(Date fieldDay) { this.fieldDay = fieldDay; }
    public Date getDiscDate() { return discDate; }
    public void setDiscDate(Date discDate) { this.discDate = discDate; }
}

// Stand-in for the platform's report schedule service interface: the member this module calls.
package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrReportSchedule;

public interface CrReportScheduleServiceI {

    /** The schedule of the report with this id, or null. */
    CrReportSchedule getById(String reportId);
}

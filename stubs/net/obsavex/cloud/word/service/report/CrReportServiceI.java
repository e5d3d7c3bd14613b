// Stand-in for the platform's report service interface: the members this module calls.
package net.obsavex.cloud.word.service.report;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrReport;

import org.hibernate.jdbc.ReturningWork;

public interface CrReportServiceI {

    /** The report with its template, or null. */
    CrReport getById(String reportId);

    /** Rows as maps whose keys match the column names in any case. */
    List<Map<String, Object>> findBySql(String sql, Map<String, Object> params);

    /** Runs the work on the current transaction's connection. */
    <T> T doReturningWork(ReturningWork<T> work);

    Date getReportStartDate(String reportId, String taskId);

    /** Names of the files attached to the report in its data folder. */
    List<String> getAttachedFiles(String reportId, String dataPath);
}

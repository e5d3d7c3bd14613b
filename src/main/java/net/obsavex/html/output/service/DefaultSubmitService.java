/*
 * Submits a report for output, given either the report or its task id.
 */
package net.obsavex.html.output.service;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.html.output.service.impl.OutputResult;

public interface DefaultSubmitService {

    OutputResult submit(CrReport crReport);

    OutputResult submit(String taskId);

}

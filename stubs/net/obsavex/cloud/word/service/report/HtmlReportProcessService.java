// Stand-in for the platform's HTML report API interface: the member this module calls.
package net.obsavex.cloud.word.service.report;

import java.util.Map;

public interface HtmlReportProcessService {

    /** Asks for the report to be rendered as xlsx; the answer's message is {"code": ..., "handle": ...}. */
    HtmlReportResult commitPost(String reportId, Map<String, Object> params);
}

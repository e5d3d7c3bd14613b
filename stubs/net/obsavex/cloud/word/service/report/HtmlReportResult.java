// Stand-in for the answer of the platform's HTML report API.
package net.obsavex.cloud.word.service.report;

public class HtmlReportResult {
    private final String ajaxMessage;

    public HtmlReportResult(String ajaxMessage) {
        this.ajaxMessage = ajaxMessage;
    }

    /** The API's JSON answer. */
    public String getAjaxMessage() {
        return ajaxMessage;
    }
}

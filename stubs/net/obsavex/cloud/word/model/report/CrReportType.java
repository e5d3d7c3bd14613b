// Stand-in for the platform's report type model, as a template refers to it.
package net.obsavex.cloud.word.model.report;

public class CrReportType {
    private final String id;

    public CrReportType(String id) { this.id = id; }

    public String getId() { return id; }
}

// Stand-in for the XBRL library's report settings; each value set is also a parameter under its property name.
package net.obsavex.xbrl.excel;

import java.util.HashMap;
import java.util.Map;

public class ReportSetting {

    private final Map<String, Object> parameters = new HashMap<String, Object>();
    private boolean removeErrorMapping;

    public void setReportEndDate(String date) {
        parameters.put("reportEndDate", date);
    }

    public void setReportStartDate(String date) {
        parameters.put("reportStartDate", date);
    }

    public void setDefaultIdentifier(String identifier) {
        parameters.put("defaultIdentifier", identifier);
    }

    public void setDefaultScheme(String scheme) {
        parameters.put("defaultScheme", scheme);
    }

    /** Values by the names that a parameter mapping's paramId uses. */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /** Whether mappings whose names resolve to nothing are dropped. */
    public boolean isRemoveErrorMapping() {
        return removeErrorMapping;
    }
}

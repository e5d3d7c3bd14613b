// Stand-in for the platform's report helpers.
package net.obsavex.cloud.word.util;

import java.io.File;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;

public class ReportUtil {

    /** The report's data folder under report.data.home, ending with a separator. */
    public static String getDataPath(CrReport report) {
        return SystemConfig.getInstance().getString("report.data.home") + File.separator + report.getId() + File.separator;
    }
}

/*
 * Checks that DefaultSubmitService turns each bad setup of a report's task, template and direct
 * connection into its own refusal message, and that a missing template.ini is thrown rather than
 * returned. Class setup inserts one task, task template and connection. Each case then rewrites
 * those rows through configure and submits the same report, reading the exception carried on the
 * returned result.
 */
package net.obsavex.html.output.service;

import static net.obsavex.html.output.TestSupport.sql;
import static net.obsavex.html.output.TestSupport.submitService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.html.output.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every refusal of DefaultSubmitService gives its own message, before any file is written.
 */
public class SubmitRefusalTest {

    /**
     * Shared report bound to task T_R, reused by every refusal call.
     */
    private static CrReport report;

    @BeforeClass
    public static void addTask() {
        // MERGE rather than INSERT, because the single Spring context and its database are shared
        // by all test classes and may already hold these rows.
        sql().update("MERGE INTO CR_TASK VALUES ('T_R', 'TPL_R')");
        sql().update("MERGE INTO CR_TASK_TPL VALUES ('TPL_R', 'SUP1', 'year', 'DC_R')");
        sql().update("MERGE INTO SYS_DIRECT_CONN VALUES ('DC_R', 'db-text', 'FISP', 1, '{}')");
        report = TestSupport.report("RPT_TEXT");
        report.setTaskId("T_R");
    }

    /**
     * Applies one set of values, then reads the message of the exception held on the result;
     * nothing is thrown here.
     */
    private static String refusal(String period, String dcId, String outType, String fileNameType, int status) {
        configure(period, dcId, outType, fileNameType, status);
        return submitService().submit(report).getException().getMessage();
    }

    /**
     * All five values are set on every call, so a setting from an earlier case can't leak into a
     * later one.
     */
    private static void configure(String period, String dcId, String outType, String fileNameType, int status) {
        sql().update("UPDATE CR_TASK_TPL SET TASK_PERIOD = ?, DC_ID = ? WHERE TPL_ID = 'TPL_R'", period, dcId);
        sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = ?, FILE_NAME_TYPE = ?, DC_STATUS = ? WHERE DC_ID = 'DC_R'",
                outType, fileNameType, status);
    }

    @Test
    public void eachRefusalGivesItsMessage() {
        // An unknown report id is refused by id alone, with that id at the end of the message.
        assertEquals("\u62a5\u544a\u672a\u627e\u5230:NOPE", submitService().submit("NOPE").getException().getMessage());
        assertEquals("\u4efb\u52a1\u4e2d\u76f4\u8fde\u901a\u9053\u672a\u8bbe\u7f6e\uff0c\u8bf7\u6838\u5bf9",
                refusal("year", null, "db-text", "FISP", 1));
        assertEquals("\u4efb\u52a1\u7684\u4f20\u8f93\u9891\u7387\u4e0d\u80fd\u4e3a\u7a7a",
                refusal(null, "DC_R", "db-text", "FISP", 1));
        // DC_GONE has no SYS_DIRECT_CONN row, unlike DC_R.
        assertEquals("\u76f4\u8fde\u901a\u9053\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u6838\u5bf9",
                refusal("year", "DC_GONE", "db-text", "FISP", 1));
        // Status 0 instead of 1 is refused even though the connection exists.
        assertEquals("\u76f4\u8fde\u901a\u9053\u662f\u7981\u7528\u72b6\u6001\uff0c\u8bf7\u4fee\u6539",
                refusal("year", "DC_R", "db-text", "FISP", 0));
        assertEquals("\u76f4\u8fde\u901a\u9053\u672a\u8bbe\u7f6e\u8f93\u51fa\u6587\u4ef6\u540d\u683c\u5f0f\uff0c\u8bf7\u6838\u5bf9",
                refusal("year", "DC_R", "db-text", null, 1));
        // db-jxls-excel is refused with the type name appended to the message.
        assertEquals("\u6682\u4e0d\u652f\u6301\u7684\u63d0\u4ea4\u683c\u5f0f\uff1adb-jxls-excel",
                refusal("year", "DC_R", "db-jxls-excel", "FISP", 1));
        // csv gets a message that differs from the db-jxls-excel one and carries no type name.
        assertEquals("\u6682\u4e0d\u652f\u6301\u7684\u63d0\u4ea4\u683c\u5f0f\uff08\u6a21\u677f\u672a\u914d\u7f6e\uff09\uff1a",
                refusal("year", "DC_R", "csv", "FISP", 1));

        // Fresh report object, so the shared one keeps T_R; T_NONE has no CR_TASK row.
        CrReport noTask = TestSupport.report("RPT_TEXT");
        noTask.setTaskId("T_NONE");
        assertEquals("\u4efb\u52a1\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u6838\u5bf9",
                submitService().submit(noTask).getException().getMessage());
    }

    @Test
    public void missingTemplateIniIsThrown() {
        // Valid settings, so the missing template folder is the only fault.
        configure("year", "DC_R", "db-text", "FISP", 1);
        CrReport noIni = TestSupport.report("RPT_TEXT");
        noIni.setTaskId("T_R");
        // Points the template at a folder that doesn't exist. That failure escapes submit as a
        // RuntimeException instead of being returned on the result.
        noIni.getTemplateId().setRelativePath("no-such-template");
        try {
            submitService().submit(noIni);
            fail("template.ini is missing");
        } catch (RuntimeException e) {
            assertEquals("template.ini \u6587\u4ef6\u4e0d\u5b58\u5728", e.getMessage());
        }
    }
}

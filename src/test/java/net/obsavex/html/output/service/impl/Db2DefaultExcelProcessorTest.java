/*
 * Exercises the db-default-excel export of RPT_DEFAULT in two ways. Submitted through the shared
 * submit service, the rendered workbook is moved into the CISP-named folder, optionally zipped,
 * and sent to the test HTTP storage server. A processor can also be built by hand, with its HTML
 * report call replaced by a lambda that returns a fixed ajax message, to check the failure and
 * timeout messages.
 */
package net.obsavex.html.output.service.impl;

import static net.obsavex.html.output.TestSupport.sql;
import static net.obsavex.html.output.TestSupport.submitService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipFile;

import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlReportResult;
import net.obsavex.html.output.TestSupport;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The db-default-excel export of the example's RPT_DEFAULT, rendered by the HTML report API's stand-in.
 */
public class Db2DefaultExcelProcessorTest {

    /**
     * Output folder of RPT_DEFAULT; its tmp subfolder is where rendering happens.
     */
    private static final File DATA = new File("target/test-data/RPT_DEFAULT");
    /** The sample's connection names by the CISP rule. */
    private static final File CISP = new File(DATA, "ANN/6/C001");
    /**
     * Base name shared by the .xlsx and .zip outputs.
     */
    private static final String NAME = "R01-ANNUAL-ANNUAL REPORT 2024";

    @Test
    public void renderedFileIsMovedNamedAndSent() throws Exception {
        OutputResult result = submitService().submit("RPT_DEFAULT");
        assertNull(result.getException());
        File file = new File(CISP, NAME + ".xlsx");
        // The processor reports the moved file, not its temporary location.
        assertEquals(file, new File(result.getOutputFiles().get(0)));
        try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
            assertEquals("Annual Report 2024", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
        }
        assertTrue(new File(TestSupport.httpFolder(), file.getName()).isFile());
        // tmp is left empty, so the rendered file was moved out rather than copied.
        assertEquals(0, new File(DATA, "tmp").list().length);
    }

    @Test
    public void zipHoldsTheRenderedFile() throws Exception {
        // Switches the connection to the zip form; finally puts db-default-excel back for the
        // other tests.
        sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = 'db-default-excel-zip' WHERE DC_ID = 'DC_DEFAULT'");
        try {
            OutputResult result = submitService().submit("RPT_DEFAULT");
            File zip = new File(CISP, NAME + ".zip");
            assertEquals(zip, new File(result.getOutputFiles().get(0)));
            try (ZipFile zipFile = new ZipFile(zip)) {
                // The archive holds exactly one entry, the workbook under the same base name.
                assertEquals(NAME + ".xlsx", Collections.list(zipFile.entries()).get(0).getName());
                assertEquals(1, zipFile.size());
            }
            assertTrue(new File(TestSupport.httpFolder(), zip.getName()).isFile());
        } finally {
            sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = 'db-default-excel' WHERE DC_ID = 'DC_DEFAULT'");
        }
    }

    /**
     * Sets by hand the file name rule, period and connection that the submit service would take
     * from the task and connection. The lambda stands in for the HTML report call, so its answer
     * can be chosen.
     */
    private static OutputResult answered(String ajaxMessage) throws Exception {
        ApplicationContext context = TestSupport.context();
        Db2DefaultExcelProcessor processor = new Db2DefaultExcelProcessor(TestSupport.report("RPT_DEFAULT"),
                context.getBean(CrReportServiceI.class), context.getBean(CrCompanyServiceI.class),
                context.getBean(CrReportScheduleServiceI.class));
        processor.setFileNameType("FISP");
        processor.setTaskPeriod("year");
        processor.setDcId("DC_DEFAULT");
        processor.setHtmlReportProcessService((reportId, params) -> new HtmlReportResult(ajaxMessage));
        // Runs the processor without the submit service.
        return processor.execute(null);
    }

    @Test
    public void refusedAnswerFailsAndMissingFileTimesOut() throws Exception {
        // Code 500 fails the run with a message ending in the report title, and no file is listed.
        OutputResult refused = answered("{\"code\":\"500\"}");
        assertEquals("发生异常：Annual Report 2024", refused.getException().getMessage());
        assertTrue(refused.getOutputFiles().isEmpty());

        long start = System.currentTimeMillis();
        // Code 200 with a handle for which no file ever appears makes the processor wait and then
        // give up.
        OutputResult late = answered("{\"code\":\"200\",\"handle\":\"never\"}");
        assertEquals("生成文件超时：Annual Report 2024", late.getException().getMessage());
        // The wait before giving up lasts at least two seconds.
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }
}

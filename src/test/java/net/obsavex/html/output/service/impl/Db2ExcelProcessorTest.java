/*
 * Tests db-template-excel exports built from the example's Excel template folder. Class setup
 * submits RPT_EXCEL once and keeps the opened workbook, since later runs write the same output
 * file name. Other tests build a Db2ExcelProcessor by hand with a chosen template path, run it
 * through the report service and read the file it reports. variant copies the sample into target,
 * rewrites Template.xml text and edits Template.xlsx, so one mapping or layout change can be tried
 * on its own.
 */
package net.obsavex.html.output.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.html.output.TestSupport;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.xbrl.word.common.util.IniReader;

/**
 * db-template-excel on the example's excel template (example/templates/excel).
 */
public class Db2ExcelProcessorTest {

    /**
     * The trailing slash is needed because "template.ini" is appended directly to the template
     * path.
     */
    private static final String SAMPLE = "example/templates/excel/";
    /** The sample submitted once; later runs write the same file name, so it is read now. */
    private static String sampleName;
    /**
     * Opened once and read by several tests.
     */
    private static Workbook sample;

    @BeforeClass
    public static void submitSample() throws Exception {
        // output also asserts that no exception was returned and that the file exists.
        File xlsx = output(TestSupport.submitService().submit("RPT_EXCEL"));
        sampleName = xlsx.getName();
        sample = open(xlsx);
    }

    @Test
    public void fillsItemsAndTupleAndSendsTheWorkbook() throws Exception {
        // The extension is upper case.
        assertTrue(sampleName.endsWith(".XLSX"));
        assertTrue(new File(TestSupport.httpFolder(), sampleName).isFile());
        Sheet main = sample.getSheet("Main");
        assertEquals("Sample Company Ltd", text(main, 0, 1));
        assertEquals("Annual Report 2024", text(main, 1, 1));
        // this.report_start_date comes from the report's schedule (FIELD_DAY)
        assertEquals("2025-01-15", text(main, 2, 1));
        // the template row 8 is filled, two copies are inserted below it, the footer moves down
        assertEquals("Holder A", text(main, 7, 0));
        // Zero-based rows 7 to 9 are the three holders; the footer moves from row 8 to row 10
        // (index 10).
        assertEquals("Holder B", text(main, 8, 0));
        assertEquals("Holder C", text(main, 9, 0));
        assertEquals("End of holders", text(main, 10, 0));
        // The inserted copy keeps the number and the template row's "#,##0.00" format.
        assertEquals(1500000.5, main.getRow(9).getCell(1).getNumericCellValue(), 0);
        assertEquals("#,##0.00", main.getRow(9).getCell(1).getCellStyle().getDataFormatString());
        assertEquals("2020-05-01", text(main, 7, 2));
        // Holder C's date field is empty in the text export of the same sample; here its cell
        // reads n/a.
        assertEquals("n/a", text(main, 9, 2));
    }

    @Test
    public void zipIsSentAndHoldsTheWorkbook() throws Exception {
        // Zip form of the same connection; finally restores db-template-excel.
        TestSupport.sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = 'db-template-excel-zip' WHERE DC_ID = 'DC_EXCEL'");
        try {
            File zip = output(TestSupport.submitService().submit("RPT_EXCEL"));
            assertTrue(zip.getName().endsWith(".ZIP"));
            assertTrue(new File(TestSupport.httpFolder(), zip.getName()).isFile());
            try (ZipFile z = new ZipFile(zip)) {
                // Zip and workbook share one base name, so the entry name comes from swapping the
                // extension.
                ZipEntry entry = z.getEntry(zip.getName().replace(".ZIP", ".XLSX"));
                assertNotNull(entry);
                try (Workbook wb = new XSSFWorkbook(z.getInputStream(entry))) {
                    assertEquals("Sample Company Ltd", text(wb.getSheet("Main"), 0, 1));
                }
            }
        } finally {
            TestSupport.sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = 'db-template-excel' WHERE DC_ID = 'DC_EXCEL'");
        }
    }

    @Test
    public void copiesTableSheetAndFillsParameter() throws Exception {
        Db2ExcelProcessor processor = processor(SAMPLE);
        File xlsx = output(run(processor));
        try (Workbook wb = open(xlsx)) {
            // Main plus Branch and its copy Branch-2, one table sheet per branch row.
            assertEquals(3, wb.getNumberOfSheets());
            assertEquals("North Branch", text(wb.getSheet("Branch"), 0, 1));
            assertEquals("South Branch", text(wb.getSheet("Branch-2"), 0, 1));
            // A parameter filled inside a text cell of Main.
            assertEquals("Date: 2024-12-31", text(wb.getSheet("Main"), 3, 0));
        }
    }

    @Test
    public void refusesTemplateWithoutMappingAndSkipsDanglingName() throws Exception {
        // The folder is emptied first, so the template.ini copy without REPLACE_EXISTING can't hit
        // an existing file.
        File folder = new File("target/excel-no-mapping");
        FileUtils.deleteDirectory(folder);
        folder.mkdirs();
        Files.copy(new File(SAMPLE, "Template.xlsx").toPath(), new File(folder, "Template.xlsx").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(SAMPLE, "template.ini").toPath(), new File(folder, "template.ini").toPath());
        // The folder has no Template.xml, so the processor finds no mapping.
        Throwable refused = run(processor(folder.getPath() + "/")).getException();
        assertNotNull(refused);
        // The full message is passed as the assertion text, so a different refusal shows what came
        // back.
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("模板文件中无映射信息"));

        // the sample maps NoSuchName, which the workbook does not define, before ReportName
        assertEquals("Annual Report 2024", text(sample.getSheet("Main"), 1, 1));
    }

    @Test
    public void readsUpperCaseColumnOfATextItem() throws Exception {
        // Only Template.xml changes, to an upper-case column name; the workbook is left as it is.
        File xlsx = output(run(variant("excel-upper-column", "cr_company.comp_name", "cr_company.COMP_NAME", wb -> {
        })));
        try (Workbook wb = open(xlsx)) {
            assertEquals("Sample Company Ltd", text(wb.getSheet("Main"), 0, 1));
        }
    }

    @Test
    public void tupleLabelMergedOverColumnsKeepsItsColumns() throws Exception {
        // Adds a label merged over columns F:G on the tuple's template row (index 7).
        File xlsx = output(run(variant("excel-merged-label", "", "", wb -> {
            Sheet main = wb.getSheet("Main");
            main.getRow(7).createCell(5).setCellValue("Label");
            main.addMergedRegion(new CellRangeAddress(7, 7, 5, 6));
        })));
        try (Workbook wb = open(xlsx)) {
            Sheet main = wb.getSheet("Main");
            assertEquals("Holder C", text(main, 9, 0));
            assertEquals(1, main.getNumMergedRegions());
            // After two rows are inserted below row 8, the single region grows from F8:G8 to
            // F8:G10 instead of being copied per row.
            assertEquals("F8:G10", main.getMergedRegion(0).formatAsString());
        }
    }

    /** A copy of the sample whose Template.xml has from replaced by to and whose workbook is edited. */
    private static Db2ExcelProcessor variant(String folderName, String from, String to, Consumer<Workbook> edit) throws Exception {
        File folder = new File("target/" + folderName);
        // Deleted first, so files from an earlier run can't mix into the copy.
        FileUtils.deleteDirectory(folder);
        FileUtils.copyDirectory(new File(SAMPLE), folder);
        File xml = new File(folder, "Template.xml");
        // Empty from and to leave Template.xml unchanged, as the merged-label test relies on.
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace(from, to), "UTF-8");
        File xlsx = new File(folder, "Template.xlsx");
        // open reads the file through a stream it has already closed, so the workbook can be
        // written back over the same file.
        try (Workbook wb = open(xlsx)) {
            edit.accept(wb);
            try (OutputStream out = new FileOutputStream(xlsx)) {
                wb.write(out);
            }
        }
        return processor(folder.getPath() + "/");
    }

    private static Db2ExcelProcessor processor(String templatePath) throws Exception {
        ApplicationContext c = TestSupport.context();
        Db2ExcelProcessor processor = new Db2ExcelProcessor(TestSupport.report("RPT_EXCEL"), c.getBean(CrReportServiceI.class),
                c.getBean(CrCompanyServiceI.class), c.getBean(CrReportScheduleServiceI.class));
        // The template path, ini, file name rule, connection and period would otherwise come from
        // the task and connection.
        processor.setTemplatePath(templatePath);
        processor.setIniReader(new IniReader(templatePath + "template.ini"));
        processor.setFileNameType("FISP");
        processor.setDcId("DC_EXCEL");
        processor.setTaskPeriod("year");
        return processor;
    }

    private static OutputResult run(Db2ExcelProcessor processor) {
        // Runs the processor through the report service's doReturningWork rather than calling it
        // directly.
        return TestSupport.context().getBean(CrReportServiceI.class).doReturningWork(processor);
    }

    private static File output(OutputResult result) {
        // The exception text is used as the assertion message.
        assertNull(String.valueOf(result.getException()), result.getException());
        File file = new File(result.getOutputFiles().get(0));
        assertTrue(file.isFile());
        return file;
    }

    private static Workbook open(File xlsx) throws Exception {
        try (InputStream in = new FileInputStream(xlsx)) {
            // Loading from a stream reads the workbook into memory, so no handle on the file stays
            // open.
            return new XSSFWorkbook(in);
        }
    }

    private static String text(Sheet sheet, int row, int col) {
        // Throws a NullPointerException if the row or cell is missing.
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }
}

/*
 * Checks the db-text export of RPT_TEXT: its pipe-separated line layout, the zip form with
 * attachments, the FISP, CISP and PF naming rules and their refusals, and template folders lacking
 * a mapping or page file. Tests change the shared connection, task template and version rows;
 * restoreSample resets them after every test, so test order doesn't matter.
 */
package net.obsavex.html.output.service.impl;

import static net.obsavex.html.output.TestSupport.sql;
import static net.obsavex.html.output.TestSupport.submitService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.html.output.TestSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The db-text export of the example's RPT_TEXT, as the Spring context joins it.
 */
public class Db2TextProcessorTest {

    /**
     * Output folder, also where attachment files are looked up.
     */
    private static final File DATA = new File("target/test-data/RPT_TEXT");
    /**
     * FISP name of the sample with no stored version, so its sequence is 01.
     */
    private static final String FISP = "R01-E0001_ANN_V01_6_20241231_01_Z";

    @After
    public void restoreSample() {
        sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = 'db-text', FILE_NAME_TYPE = 'FISP' WHERE DC_ID = 'DC_TEXT'");
        sql().update("UPDATE CR_TASK_TPL SET SUP_ID = 'SUP1', TASK_PERIOD = 'year' WHERE TPL_ID = 'TPL_TEXT'");
        // With no version rows left, the sequence goes back to 01.
        sql().update("DELETE FROM CR_REPORT_VERSION");
    }

    /**
     * Only FILE_NAME_TYPE changes; restoreSample resets it afterwards.
     */
    private static OutputResult submit(String fileNameType) {
        sql().update("UPDATE SYS_DIRECT_CONN SET FILE_NAME_TYPE = ? WHERE DC_ID = 'DC_TEXT'", fileNameType);
        return submitService().submit("RPT_TEXT");
    }

    private static String refusal(CrReport report) {
        return submitService().submit(report).getException().getMessage();
    }

    @Test
    public void writesOneLinePerRowAndSendsIt() throws Exception {
        OutputResult result = submitService().submit("RPT_TEXT");
        assertNull(result.getException());
        File file = new File(DATA, FISP + ".TXT");
        assertEquals(Collections.singletonList(file.getPath()), result.getOutputFiles());
        // One report-level line first, then one line per holder. Empty values give empty fields,
        // amounts keep two decimals, and a timestamp keeps its ".0".
        String text = "Annual Report 2024|2024-12-31|2025-01-15\n"
                + "Holder A|5000000.00|true|2020-05-01|holder-a.pdf\n"
                + "Holder B|3000000.00|false|2021-07-15 10:20:30.0|\n"
                + "Holder C|1500000.50|false||\n";
        assertEquals(text, FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        // The HTTP receiver got the same content.
        assertEquals(text, FileUtils.readFileToString(new File(TestSupport.httpFolder(), file.getName()), StandardCharsets.UTF_8));
    }

    @Test
    public void zipHoldsTheTextAndTheAttachmentsThatExist() throws Exception {
        // Only Holder A's attachment exists on disk, so just that one is zipped.
        FileUtils.writeStringToFile(new File(DATA, "holder-a.pdf"), "attachment", StandardCharsets.UTF_8);
        sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = 'db-text-zip' WHERE DC_ID = 'DC_TEXT'");
        OutputResult result = submitService().submit("RPT_TEXT");
        File zip = new File(DATA, FISP + ".ZIP");
        assertEquals(Collections.singletonList(zip.getPath()), result.getOutputFiles());
        List<String> names = new ArrayList<String>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        assertEquals(Arrays.asList(FISP + ".TXT", "holder-a.pdf"), names);
        for (File f : DATA.listFiles()) {
            // A folder with an all-digit name would be a leftover temporary zip folder.
            assertFalse("temporary folder left: " + f, f.isDirectory() && f.getName().matches("\\d+"));
        }
        assertTrue(new File(TestSupport.httpFolder(), zip.getName()).isFile());
    }

    @Test
    public void tableWithoutMappedColumnsWritesNothingAndFileControlStaysWithItsTable() throws Exception {
        File folder = new File("target/test-data/templates/unmapped");
        FileUtils.copyFile(new File("example/templates/text/template.ini"), new File(folder, "template.ini"));
        FileUtils.copyFile(new File("example/templates/text/Template.xlsx"), new File(folder, "Template.xlsx"));
        // rpt_branch has no mapped column, and rpt_note's attach_file is not marked as a file
        // control.
        FileUtils.writeStringToFile(new File(folder, "Normal.map"), "<mapping>"
                + "<item name=\"holderName\" table=\"rpt_holder\" column=\"holder_name\"/>"
                + "<item name=\"attachFile\" table=\"rpt_holder\" column=\"attach_file\" fileControl=\"true\"/>"
                + "<item name=\"branch\" table=\"rpt_branch\"/>"
                + "<item name=\"noteFile\" table=\"rpt_note\" column=\"attach_file\"/></mapping>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, "Normal.page"), "{\"p\": [\"holderName\", \"attachFile\", \"branch\", \"noteFile\"]}",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(DATA, "holder-a.pdf"), "attachment", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(DATA, "note.pdf"), "not an attachment", StandardCharsets.UTF_8);
        // RPT_NOTE is dropped in finally, so a failure can't leave it behind.
        sql().update("CREATE TABLE RPT_NOTE (COMP_ID VARCHAR(64), ATTACH_FILE VARCHAR(255))");
        sql().update("INSERT INTO RPT_NOTE VALUES ('C001', 'note.pdf')");
        sql().update("UPDATE SYS_DIRECT_CONN SET OUT_TYPE = 'db-text-zip' WHERE DC_ID = 'DC_TEXT'");
        try {
            CrReport report = TestSupport.report("RPT_TEXT");
            report.getTemplateId().setRelativePath("../../" + folder.getPath());
            OutputResult result = submitService().submit(report);
            try (ZipFile zip = new ZipFile(result.getOutputFiles().get(0))) {
                // Text plus holder-a.pdf. note.pdf exists but is not zipped, because the
                // fileControl flag applies only to rpt_holder's column.
                assertEquals(2, zip.size());
                // rpt_branch contributes no line, and rpt_note's value is written as plain text.
                assertEquals("Holder A|holder-a.pdf\nHolder B|\nHolder C|\nnote.pdf\n",
                        IOUtils.toString(zip.getInputStream(zip.getEntry(FISP + ".TXT")), StandardCharsets.UTF_8));
                assertNotNull(zip.getEntry("holder-a.pdf"));
            }
        } finally {
            sql().update("DROP TABLE RPT_NOTE");
        }
    }

    @Test
    public void namingRulesAndTheirRefusals() {
        // A stored version 7 makes the next FISP sequence 08.
        sql().update("INSERT INTO CR_REPORT_VERSION VALUES ('RPT_TEXT', CURRENT_DATE, 7)");
        assertEquals(new File(DATA, "R01-E0001_ANN_V01_6_20241231_08_Z.TXT").getPath(), submit("FISP").getOutputFiles().get(0));
        assertEquals(new File(DATA, "ANN/6/C001/R01-ANNUAL-ANNUAL REPORT 2024.TXT").getPath(),
                new File(submit("CISP").getOutputFiles().get(0)).getPath());
        // The PF rule gives an empty base name here.
        assertEquals(new File(DATA, ".TXT").getPath(), submit("PF").getOutputFiles().get(0));
        // Back to FISP before the refusals below.
        sql().update("UPDATE SYS_DIRECT_CONN SET FILE_NAME_TYPE = 'FISP' WHERE DC_ID = 'DC_TEXT'");

        CrReport otherCompany = TestSupport.report("RPT_TEXT");
        // C002 lacks the company code this rule needs.
        otherCompany.setCompId("C002");
        assertEquals("文件名格式不正确：报送机构编码为空", refusal(otherCompany));
        // 'Year' in place of 'year' counts as no period, so the match is case-sensitive.
        sql().update("UPDATE CR_TASK_TPL SET TASK_PERIOD = 'Year' WHERE TPL_ID = 'TPL_TEXT'");
        assertEquals("文件名格式不正确：传输频度为空", refusal(TestSupport.report("RPT_TEXT")));
        // A supplier id with no matching record.
        sql().update("UPDATE CR_TASK_TPL SET SUP_ID = 'SUP_NONE' WHERE TPL_ID = 'TPL_TEXT'");
        assertEquals("文件名格式不正确：数据源编码为空", refusal(TestSupport.report("RPT_TEXT")));
    }

    @Test
    public void templateWithoutMapOrPageEndsInItsMessage() throws Exception {
        File text = new File("example/templates/text");
        File noMap = new File("target/test-data/templates/no-map");
        File noPage = new File("target/test-data/templates/no-page");
        // Each folder misses one file: no-map lacks Normal.map and no-page lacks Normal.page.
        for (String name : new String[] {"template.ini", "Template.xlsx", "Normal.page"}) {
            FileUtils.copyFile(new File(text, name), new File(noMap, name));
        }
        for (String name : new String[] {"template.ini", "Template.xlsx", "Normal.map"}) {
            FileUtils.copyFile(new File(text, name), new File(noPage, name));
        }
        CrReport report = TestSupport.report("RPT_TEXT");
        report.getTemplateId().setRelativePath("../../" + noMap.getPath());
        // A missing Normal.map is not reported as a missing file; the message names the report
        // title instead.
        assertEquals("报告未保存在数据库：Annual Report 2024", refusal(report));
        report.getTemplateId().setRelativePath("../../" + noPage.getPath());
        // A missing Normal.page gives a message ending with that file's path.
        assertTrue(refusal(report).matches("模板文件缺失：.*no-page/Normal.page"));
    }
}

// Stand-in for the platform's HTML report renderer: answers at once and writes a small xlsx a moment later.
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlReportProcessService;
import net.obsavex.cloud.word.service.report.HtmlReportResult;
import net.obsavex.cloud.word.util.ReportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The file appears at &lt;report data path&gt;/tmp/&lt;handle&gt;.xlsx, holding the report's name,
 * written by another thread so that the caller has to wait for it. An unknown report is answered
 * with code 404.
 */
@Service
public class HtmlReportProcessServiceImpl implements HtmlReportProcessService {

    private static final long RENDER_DELAY_MILLIS = 300;

    @Autowired
    private CrReportServiceI reportService;

    @Override
    public HtmlReportResult commitPost(String reportId, Map<String, Object> params) {
        final CrReport report = reportService.getById(reportId);
        if (report == null) {
            return new HtmlReportResult("{\"code\":\"404\"}");
        }
        String handle = UUID.randomUUID().toString().replace("-", "");
        final File target = new File(ReportUtil.getDataPath(report), "tmp" + File.separator + handle + ".xlsx");
        Thread renderer = new Thread(() -> render(report, target));
        renderer.setDaemon(true);
        renderer.start();
        return new HtmlReportResult("{\"code\":\"200\",\"handle\":\"" + handle + "\"}");
    }

    private static void render(CrReport report, File target) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Thread.sleep(RENDER_DELAY_MILLIS);
            workbook.createSheet("Report").createRow(0).createCell(0).setCellValue(report.getName());
            File part = new File(target.getPath() + ".part");
            part.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                workbook.write(out);
            }
            // Moved in one step, so the waiting side never sees a half-written file.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

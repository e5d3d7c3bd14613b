/*
 * Builds one report as a single xlsx through the HTML report service, waits for the file that call
 * produces, moves it into the output directory, optionally zips it, and copies the result to
 * remote storage under dcId. Every failure path returns an OutputResult carrying a
 * RuntimeException instead of throwing. The naming, zip and path settings come from
 * Db2ExportProcessor setters and must be set before execute runs.
 */
package net.obsavex.html.output.service.impl;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlReportProcessService;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.html.output.util.FileUtil;
import net.obsavex.html.output.util.io.IoStreamFactory;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.utils.JSonHelper;

import system.lang.Int32;

/**
 * 报表输出xlsx文件
 * <br>
 * 报表输出Excel 通过调接口的方式来完成，
 * 只输出一个excel文件
 * 1. 要输出的文件数量就是 1
 */
public class Db2DefaultExcelProcessor extends Db2ExportProcessor implements ExportProcessor {

    /**
     * Must be injected before execute, which calls commitPost on it without a null check.
     */
    private HtmlReportProcessService htmlReportProcessService;

    public HtmlReportProcessService getHtmlReportProcessService() {
        return htmlReportProcessService;
    }
    public void setHtmlReportProcessService(HtmlReportProcessService htmlReportProcessService) {
        this.htmlReportProcessService = htmlReportProcessService;
    }

    /**
     * Only the report and services are set here; dcId, isZip, fileNameType and taskPeriod are left
     * to the inherited setters.
     */
    public Db2DefaultExcelProcessor(CrReport report, CrReportServiceI reportService,
                                    CrCompanyServiceI companyService, CrReportScheduleServiceI scheduleService) {
        super(report, reportService);
        this.companyService = companyService;
        this.scheduleService = scheduleService;
    }

    @Override
    public OutputResult execute(Connection conn) throws SQLException {
        // 返回
        OutputResult opResult = new OutputResult();
        // 请求参数
        Map<String, Object> requestParams = new HashMap<>();
        try {
            String fileName = "";
            // 生成文件名格式
            try {
                // Name without extension, uppercased; an unset or unknown fileNameType or an empty
                // lookup makes fileNameFormat throw, which ends the export here.
                fileName = fileNameFormat().toUpperCase();
            } catch (IllegalAccessException e1) {
                return opResult.setException(new RuntimeException("文件名格式不正确：" + e1.getMessage()));
            }
            // The response JSON is read as a flat map: its code decides success and its handle
            // names the temp file to wait for.
            Map<String, String> reportMsg = (Map<String, String>) JSonHelper.fastParse(
                    htmlReportProcessService.commitPost(_report.getId(), requestParams).getAjaxMessage(), Map.class);
            // 只有响应码为 200 是 才下下载
            if (!"200".equals(reportMsg.get("code"))) {
                // Any code other than "200", including a missing one, fails the export.
                return opResult.setException(new RuntimeException("发生异常：" + _report.getName()));
            }
            // 等待接口生成的临时文件
            String tmpExcelName = reportMsg.get("handle").concat(".xlsx");
            // The wait target is <report data path>/tmp/<handle>.xlsx, resolved with ReportUtil,
            // so it does not follow api.data.home.
            String tmpExcelPath = ReportUtil.getDataPath(_report).concat(File.separator).concat("tmp").concat(File.separator).concat(tmpExcelName);
            File tmpExcelFile = null;
            try {
                //从API下载xlsx文件
                tmpExcelFile = new File(tmpExcelPath);
                boolean isContinue = true;
                //最大等待时间
                int maxWaitTime = Int32.parse(SystemConfig.getInstance().getString("api_sync_wait_timeout"), 60);
                // The setting is taken as seconds: a value of 60 puts the deadline 60,000 ms
                // ahead, which with 200 ms sleeps is about 300 checks.
                long deadline = System.currentTimeMillis() + maxWaitTime * 1000;

                // With zip output the xlsx lands in a timestamped tmp directory that
                // createDataFileToZip later packs and deletes; otherwise it goes straight to the
                // data path.
                String exportPath = isZip ? getTmpPath() : getDataPath();
                String targetFileName = fileName + ".xlsx";
                String sourceFileName = exportPath + targetFileName;

                while (System.currentTimeMillis() < deadline && isContinue) {
                    // An existing but empty file keeps the loop waiting; the move happens once,
                    // after which isContinue stops both the sleep and the loop.
                    if (tmpExcelFile.exists() && tmpExcelFile.length() > 0) {
                        //文件存在,移动临时文件到报表输出目录
                        FileUtil.moveFile(tmpExcelPath, sourceFileName);
                        isContinue = false;
                    }
                    if (isContinue) {
                        Thread.sleep(200);
                    }
                }
                // 超时数据异常
                if (isContinue) {
                    // Reached when the deadline passes before a non-empty file appeared.
                    return opResult.setException(new RuntimeException("生成文件超时：" + _report.getName()));
                }
                if (isZip) {
                    String targetZipName = fileName + ".zip";
                    // zip 的输出目录 就是数据存储的地方
                    String targetZipPath = dataPath + targetZipName;
                    // Zips the tmpPath directory holding the moved xlsx and then deletes it, so
                    // only the zip remains locally.
                    createDataFileToZip(null, exportPath, targetZipPath);
                    // 如果要输出 就是zip包
                    targetFileName = targetZipName;
                    sourceFileName = targetZipPath;
                }
                // 添加路径
                String exportPathStr = exportPath();
                // The remote name gets the exportPath prefix, e.g. dataHome /d with CISP gives
                // /d/TYPE/3/COMP/NAME.xlsx; with dataHome empty and a non-CISP format the bare
                // file name is used.
                if (StringUtils.isNotEmpty(exportPathStr)) {
                    targetFileName = exportPathStr + targetFileName;
                }
                // 传输文件到远程存储
                try {
                    IoStreamFactory.write(targetFileName, new File(sourceFileName), dcId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return opResult.setException(new RuntimeException("远程传输失败：", e));
                }
                List<String> outputs = new ArrayList<>();
                // The result lists the local path, not the remote name.
                outputs.add(sourceFileName);
                opResult.setOutputFiles(outputs);
                return opResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return opResult.setException(new RuntimeException("发生异常：" + _report.getName()));
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            return opResult.setException(new RuntimeException("发生异常：" + _report.getName()));
        }
    }

    public Object get(String key) {
        return null;
    }


}

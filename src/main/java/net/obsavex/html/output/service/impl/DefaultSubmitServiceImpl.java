/*
 * Submits a report through the direct-connection channel set on its task's template. submit first
 * reads TASK_PERIOD and DC_ID for the report's task, then OUT_TYPE, FILE_NAME_TYPE and DC_STATUS
 * for that channel. It stops at the first missing or invalid value and returns an OutputResult
 * carrying a RuntimeException. It then loads template.ini from the report's template folder, picks
 * a processor from the channel's output type, gives it the same settings and runs it on a database
 * connection, through reportService.doReturningWork when that service is present. The String
 * overload loads the report by id before delegating.
 */
package net.obsavex.html.output.service.impl;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlReportProcessService;
import net.obsavex.html.output.service.DefaultSubmitService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;

/**
 * 报告提交，按任务所配置的直连通道输出报告
 */
@Service
@Transactional
public class DefaultSubmitServiceImpl implements DefaultSubmitService{

    /**
     * Used for the task and channel SQL lookups, for loading a report by id and for running the
     * chosen processor; companyService and scheduleService below are only handed to the
     * processors.
     */
    @Autowired
    protected CrReportServiceI reportService;
    @Autowired
    private CrCompanyServiceI companyService;
    @Autowired
    private CrReportScheduleServiceI scheduleService;
    /**
     * Given only to the default-excel processor.
     */
    @Autowired
    private HtmlReportProcessService htmlReportProcessService;

    /**
     * 报告模板所在目录（以路径分隔符结尾）
     *
     * @param report
     * @return
     */
    static String getReportTemplatePath(CrReport report) {
        // Template folder with a trailing separator, e.g. report home /srv/reports and relative
        // path bank/q1 give /srv/reports/bank/q1/ on a system whose separator is /.
        return SystemConfig.getReportHome() + File.separator +
                report.getTemplateId().getRelativePath() + File.separator;
    }

    /**
     * Reads template.ini from the template folder; if the IniReader constructor throws IOException
     * the trace is printed and null is returned, which submit turns into a thrown
     * RuntimeException.
     */
    private IniReader loadIniReader(String templatePath) {
        // 默认配置文件
        File defaultIniFile = new File(StorageGate.makePath(templatePath, "template.ini"));
        IniReader reader = null;
        try {
            reader = new IniReader(defaultIniFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reader;
    }

    /**
     * 使用默认直连方式处理輸出当前报表
     *
     * @param report 报备
     * @return
     */
    @Override
    public OutputResult submit(CrReport report) {
        // 直连方式
        final Map<String, Object> taskConfig = findTaskConfig(report);
        // Null when findTaskConfig finds no template row for the report's task id.
        if (taskConfig == null) {
            return new OutputResult().setException(new RuntimeException("\u4efb\u52a1\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u6838\u5bf9"));
        }
        String dcId = "";
        Object oDcId = taskConfig.get("DC_ID");
        // DC_ID must be a String; null or any other type ends the submission, while an empty
        // String passes and is used as is in the channel lookup.
        if (oDcId != null && oDcId instanceof String) {
            dcId = oDcId.toString();
        } else {
            return new OutputResult().setException(new RuntimeException("\u4efb\u52a1\u4e2d\u76f4\u8fde\u901a\u9053\u672a\u8bbe\u7f6e\uff0c\u8bf7\u6838\u5bf9"));
        }
        //获取任务类型
        String transmissionRate = "";
        // TASK_PERIOD follows the same String rule and reaches the processor as its task period.
        Object oTransmissionRate = taskConfig.get("TASK_PERIOD");
        if (oTransmissionRate != null && oTransmissionRate instanceof String) {
            transmissionRate = oTransmissionRate.toString();
        } else {
            return new OutputResult().setException(new RuntimeException("\u4efb\u52a1\u7684\u4f20\u8f93\u9891\u7387\u4e0d\u80fd\u4e3a\u7a7a"));
        }
        final Map<String, Object> oDirectConn = findDirectConnConfig(dcId);
        // Null when no SYS_DIRECT_CONN row has this DC_ID.
        if (oDirectConn == null) {
            return new OutputResult().setException(new RuntimeException("\u76f4\u8fde\u901a\u9053\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u6838\u5bf9"));
        }
        Object oStatus = oDirectConn.get("DC_STATUS");
        // DC_STATUS must arrive as an Integer object; null or any other numeric type ends the
        // submission here.
        if (oStatus == null || !(oStatus instanceof Integer)) {
            return new OutputResult().setException(new RuntimeException("\u4efb\u52a1\u4e2d\u76f4\u8fde\u901a\u9053\u672a\u8bbe\u7f6e\uff0c\u8bf7\u6838\u5bf9"));
        }
        // Status 0 blocks submission; any other Integer value lets it continue.
        if (((Integer) oStatus).intValue() == 0) {
            return new OutputResult().setException(new RuntimeException("\u76f4\u8fde\u901a\u9053\u662f\u7981\u7528\u72b6\u6001\uff0c\u8bf7\u4fee\u6539"));
        }
        String outType = "";
        boolean isZip = false;
        Object oOutType = oDirectConn.get("OUT_TYPE");
        // OUT_TYPE is matched by prefix and any -zip suffix is read separately, e.g.
        // db-template-excel-zip gives outType db-template-excel with isZip true, and db-text gives
        // db-text with isZip false. A null, empty or unmatched value leaves outType empty, which
        // the final branch rejects.
        if (oOutType != null && oOutType instanceof String) {
            String outTypeValue = oOutType.toString();
            if (StringUtils.isNotEmpty(outTypeValue)) {
                if (outTypeValue.startsWith("db-text")) {
                    outType = "db-text";
                } else if (outTypeValue.startsWith("db-jxls-excel")) {
                    outType = "db-jxls-excel";
                } else if (outTypeValue.startsWith("db-template-excel")) {
                    outType = "db-template-excel";
                } else if (outTypeValue.startsWith("db-default-excel")) {    // 默认方式传输
                    outType = "db-default-excel";
                }
                // The zip flag does not depend on the prefix match, so an unknown type ending in
                // -zip still sets it.
                if(outTypeValue.endsWith("-zip")) {
                    isZip = true;
                }
            }
        }
        String fileNameType = "";
        Object oFileNameType = oDirectConn.get("FILE_NAME_TYPE");
        if (oFileNameType != null && oFileNameType instanceof String) {
            fileNameType = oFileNameType.toString();
        }
        // FILE_NAME_TYPE must be a non-empty String; it is passed unchanged to the processor.
        if(StringUtils.isEmpty(fileNameType)) {
            return new OutputResult().setException(new RuntimeException("\u76f4\u8fde\u901a\u9053\u672a\u8bbe\u7f6e\u8f93\u51fa\u6587\u4ef6\u540d\u683c\u5f0f\uff0c\u8bf7\u6838\u5bf9"));
        }
        final String templatePath = getReportTemplatePath(report);
        final IniReader iniReader = loadIniReader(templatePath);
        // Unlike the checks above, a null reader is thrown rather than returned, so it leaves
        // submit as an exception; by Spring's default rule for unchecked exceptions it also rolls
        // back the surrounding transaction.
        if (iniReader == null) {
            throw new RuntimeException("template.ini \u6587\u4ef6\u4e0d\u5b58\u5728");
        }

        // Each supported type gets its own processor configured with the same six settings;
        // db-jxls-excel is recognised but answered with an error result without running anything.
        if ("db-text".equalsIgnoreCase(outType)) {
            Db2TextProcessor processor = new Db2TextProcessor(report, reportService, companyService, scheduleService);
            processor.setIniReader(iniReader);
            processor.setTemplatePath(templatePath);
            processor.setZip(isZip);
            processor.setFileNameType(fileNameType);
            processor.setDcId(dcId);
            processor.setTaskPeriod(transmissionRate);
            try {
                // With reportService present the processor runs through doReturningWork and its
                // OutputResult is returned as is; the connection code below runs only when
                // reportService is null.
                if (reportService != null) {
                    return reportService.doReturningWork(processor);
                }
                String dataSourceName = null;
                // Borrows a connection from SystemConfig under a null data-source name and, in
                // finally, returns it whether execute succeeded or threw, so a failing processor
                // does not keep the connection.
                Connection conn = SystemConfig.getInstance().getConnection(dataSourceName);
                try {
                    return processor.execute(conn);
                } catch (Throwable ex) {
                    return new OutputResult().setException(ex);
                } finally {
                    SystemConfig.getInstance().returnConnection(dataSourceName, conn);
                }
            } catch (Throwable e) {
                // Anything thrown by doReturningWork or by getConnection is wrapped in the result
                // instead of propagating.
                return new OutputResult().setException(e);
            }
        } else if ("db-jxls-excel".equalsIgnoreCase(outType)) {
            //暂不支持jxls模式
            return new OutputResult().setException(new RuntimeException("\u6682\u4e0d\u652f\u6301\u7684\u63d0\u4ea4\u683c\u5f0f\uff1a" + outType));
        }else if ("db-template-excel".equalsIgnoreCase(outType)) {
            // Same wiring as the db-text branch, with Db2ExcelProcessor.
            Db2ExcelProcessor processor = new Db2ExcelProcessor(report, reportService, companyService, scheduleService);
            processor.setIniReader(iniReader);
            processor.setTemplatePath(templatePath);
            processor.setZip(isZip);
            processor.setFileNameType(fileNameType);
            processor.setDcId(dcId);
            processor.setTaskPeriod(transmissionRate);
            try {
                if (reportService != null) {
                    return reportService.doReturningWork(processor);
                }
                String dataSourceName = null;
                Connection conn = SystemConfig.getInstance().getConnection(dataSourceName);
                try {
                    return processor.execute(conn);
                } catch (Throwable ex) {
                    return new OutputResult().setException(ex);
                } finally {
                    SystemConfig.getInstance().returnConnection(dataSourceName, conn);
                }
            } catch (Throwable e) {
                return new OutputResult().setException(e);
            }
        } else if ("db-default-excel".equals(outType)) {    //默认传输excel
            Db2DefaultExcelProcessor processor = new Db2DefaultExcelProcessor(report, reportService, companyService, scheduleService);
            processor.setIniReader(iniReader);
            processor.setTemplatePath(templatePath);
            processor.setZip(isZip);
            processor.setFileNameType(fileNameType);
            processor.setDcId(dcId);
            processor.setTaskPeriod(transmissionRate);
            // Only this processor also receives htmlReportProcessService.
            processor.setHtmlReportProcessService(htmlReportProcessService);
            try {
                if (reportService != null) {
                    return reportService.doReturningWork(processor);
                }
                String dataSourceName = null;
                Connection conn = SystemConfig.getInstance().getConnection(dataSourceName);
                try {
                    return processor.execute(conn);
                } catch (Throwable ex) {
                    return new OutputResult().setException(ex);
                } finally {
                    SystemConfig.getInstance().returnConnection(dataSourceName, conn);
                }
            } catch (Throwable e) {
                return new OutputResult().setException(e);
            }

        } else{
            // Reached when outType is empty, that is when OUT_TYPE was null, empty or had none of
            // the known prefixes; the message therefore ends with an empty type.
            return new OutputResult().setException(new RuntimeException("\u6682\u4e0d\u652f\u6301\u7684\u63d0\u4ea4\u683c\u5f0f\uff08\u6a21\u677f\u672a\u914d\u7f6e\uff09\uff1a" + outType));

        }
    }

    /**
     * 按报告id查找报告后提交
     * @param reportId 报告id
     */
    @Override
    public OutputResult submit(String reportId) {
        CrReport report = reportService.getById(reportId);
        // A missing report gives an error result naming the id rather than an exception.
        if (report == null) {
            return new OutputResult().setException(new RuntimeException("\u62a5\u544a\u672a\u627e\u5230:" + reportId));
        }
        return submit(report);
    }

    /**
     * 获取对应的任务信息对象
     *
     * @param report 报备对象
     */
    private Map<String, Object> findTaskConfig(CrReport report) {
        // Joins the task to its template on TPL_ID and returns only the first row; an empty or
        // null result list gives null, which submit reports as an error.
        String sql = "SELECT B.TASK_PERIOD,B.DC_ID FROM CR_TASK A,CR_TASK_TPL B " +
                "WHERE A.TPL_ID = B.TPL_ID AND A.TASK_ID =:taskId";
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("taskId", report.getTaskId());
        List<Map<String, Object>> list = this.reportService.findBySql(sql, parameters);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * 获取对应的直连通道对象
     *
     * @param dcId 直连id
     */
    private Map<String, Object> findDirectConnConfig(String dcId) {
        // Reads the channel's output settings by DC_ID, again returning the first row or null.
        String sql = " SELECT OUT_TYPE,FILE_NAME_TYPE,DC_STATUS FROM SYS_DIRECT_CONN WHERE DC_ID = :dcId";
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("dcId", dcId);
        List<Map<String, Object>> list = this.reportService.findBySql(sql, parameters);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }


}

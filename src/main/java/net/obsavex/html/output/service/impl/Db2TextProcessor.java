/*
 * Exports one report's database data as a delimited text file, optionally zipped, and sends the
 * result through IoStreamFactory. generateExport finds the template folder and requires that it
 * uses database storage. It loads Normal.map and Normal.page into a Data2DbMapping. For each
 * mapped table it fetches rows through loadTableRows and appends one separator-joined line per row
 * to a single buffer. loadTableRows chooses its SQL from the QView configuration, from the special
 * names "my_agency" and "this", or from a built default, and caches rows per table name.
 * buildParams must run before any table is loaded, because the queries read its QViewParams and
 * buildThisRow reads the schedule it stores.
 */
package net.obsavex.html.output.service.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.data2db.Data2DbColumn;
import net.obsavex.cloud.word.data2db.Data2DbMapping;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.data2db.Data2DbTable;
import net.obsavex.cloud.word.data2db.PageLinkedMaps;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.QViewConfig;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.impl.DbReader;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.html.output.util.io.IoStreamFactory;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;

/**
 * Instances hold per-report state (reader, params, schedule and two caches) that generateExport
 * fills and loadTableRows reads, so one instance serves one report's export.
 */
public class Db2TextProcessor extends Db2ExportProcessor implements ExportProcessor {

    /**
     * 一次处理执行同一个报告的导出（防止重复查询）
     * 
     * @param report 被导出报告
     */
    public Db2TextProcessor(CrReport report, CrReportServiceI reportService,
                    CrCompanyServiceI companyService, CrReportScheduleServiceI scheduleService) {
        super(report, reportService);
        this.companyService = companyService;
        this.scheduleService = scheduleService;
    }

    /**
     * 对同一个报告执行导出。
     */
    @Override
    public OutputResult execute(Connection conn) throws SQLException {
        // The caches are never cleared, so a second call on the same instance reuses the rows
        // fetched in the first call; only the DbReader is rebuilt from the new connection.
        return this.generateExport(conn);
    }

    /**
     * Default field separator; generateExport replaces it with the "io/separator" setting on every
     * export and falls back to "|" when that is empty.
     */
    private String separator = "|";

    /**
     * Stays empty until generateExport reads "io/line_split", which falls back to "\n".
     */
    private String lineSplit = "";

    // 生成文本文件并保存到指定目录
    private OutputResult generateExport(Connection conn) {
        CrReport report = this._report;
        OutputResult result = new OutputResult();

        try {
            // 首先尝试由数据库填充输出文件。
            reader = new DbReader(conn);

            // The upper-case name is tried first and the lower-case one second, which matters on
            // case-sensitive file systems; only the file's parent folder is used afterwards.
            String path = StorageGate.makePath(templatePath, "Template.xlsx");
            if (!new File(path).exists())
                path = StorageGate.makePath(templatePath, "template.xlsx");
            File tmpl = new File(path);
            if (!tmpl.exists()) {
                return result.setException(
                                new RuntimeException("模板文件不存在：" + path));
            }

            String docFolder = tmpl.getParent().toString()
                            + File.separator;
            if (!Data2DbProcessor.isDbStorage(docFolder)) {
                return result.setException(new RuntimeException(
                                "报告未保存在数据库：" + this._report.getName()));
            }
            // The map file parsed here supplies the column definitions that the page lists below
            // select from.
            String mapName = Data2DbProcessor.UnityPrefix(StorageGate.makePath(docFolder, "Normal.map"));
            // 加载map文件
            DocumentMapping map = new DocumentMapping();
            XdmDocument doc = new XdmDocument();
            try {
                doc.load(mapName);
                map.load(doc);
            } catch (Exception e1) {
                return result
                                .setException(new RuntimeException("解析模板文件时发生异常："
                                                + e1.getMessage()));
            }

            // 加载page文件
            String pageName = Data2DbProcessor.UnityPrefix(StorageGate.makePath(docFolder, "Normal.page"));
            File pageFile = new File(pageName);
            if (pageFile.exists() == false) {
                return result.setException(
                                new RuntimeException("模板文件缺失：" + pageName));
            }
            // Normal.page is UTF-8 JSON mapping keys to string lists; each list is loaded into the
            // same Data2DbMapping, so tables from all pages accumulate in one table list.
            String pageJson = IOHelper.readAllUtf8(pageName);
            PageLinkedMaps pageLinkedMaps = JSonHelper.readValue(pageJson, PageLinkedMaps.class);
            Data2DbMapping mapping = new Data2DbMapping();
            for (String key : pageLinkedMaps.keySet()) {
                List<String> list = pageLinkedMaps.get(key);
                mapping.load(map, list);
            }

            List<String> columnNames = new ArrayList<String>();

            CrTemplate crt = report.getTemplateId();
            String formatedFileName = "";
            // 数据输出完成后，判断是否需要打包数据文件夹
            String outFileFolder = "";
            // A zipped export first writes the text file to the temporary folder and later places
            // the zip under dataPath; otherwise the text file goes straight to the data folder.
            if (isZip) {
                outFileFolder = getTmpPath();
            } else {
                outFileFolder = getDataPath();
            }
            String exportFileName = "";
            String exportFilePath = "";
            try {
                formatedFileName = fileNameFormat();
            } catch (IllegalAccessException ile) {
                return result.setException(
                                new RuntimeException("文件名格式不正确：" + ile.getMessage()));
            }
            // txt文件路径组装
            exportFileName = formatedFileName.concat(".txt").toUpperCase(); // 生成文件名
            exportFilePath = outFileFolder.concat(exportFileName);

            String tmpFilePathName = exportFilePath;
            File file = new File(exportFilePath);
            // Creates the output folder on first use; an existing file is simply overwritten by
            // writeTextFile.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            // 构建查询参数
            params = buildParams(crt, report);
            // The complete file content is held in memory until writeTextFile writes it in one go.
            StringBuffer buffer = new StringBuffer("");

            // 从配置中读取分隔符、换行符和编码
            separator = iniReader.getValue("io", "separator");
            if (StringUtils.isEmpty(separator)) {
                separator = "|";
            }
            lineSplit = iniReader.getValue("io", "line_split");
            if (StringUtils.isEmpty(lineSplit)) {
                lineSplit = "\n";
            }
            String encoding = iniReader.getValue("io", "encoding");
            if (StringUtils.isEmpty(encoding)) {
                encoding = "UTF-8";
            }

            // hasData and fcField are reset for each table, but handleFC stays true once any table
            // has a file-control column, and fileControlValues collects values across all tables.
            boolean hasData = false;
            boolean handleFC = false;
            List<String> fileControlValues = new ArrayList<String>();
            List<String> fcField = new ArrayList<>();
            // 对表循环
            for (Data2DbTable mt : mapping.getTableList()) {
                columnNames.clear();
                hasData = false;
                fcField.clear();
                String tableName = mt.getName();
                // 对表字段循环
                for (Data2DbColumn column : mt.getColumns()) {
                    String dbFieldName = column.getName();
                    // Columns without a name produce no field, so they shift nothing and leave no
                    // empty slot in the line.
                    if (StringUtils.isNotEmpty(dbFieldName)) {
                        columnNames.add(dbFieldName.toUpperCase());
                        if (column.isFileControl()) {
                            fcField.add(dbFieldName.toUpperCase());
                        }
                    }
                }
                if (columnNames.size() > 0) { // 对于map文件中没有此表的情况
                    hasData = true;
                }
                if (fcField.size() > 0) {
                    handleFC = true;
                }

                // Rows are fetched even when the table has no named columns; such rows are then
                // skipped and write no line.
                List<DynaBean> rowList = loadTableRows(tableName);

                for (int rowIdx = 0; rowIdx < rowList.size(); rowIdx++) {
                    // 没有匹配的字段，不处理
                    DynaBean figureRow = rowList.get(rowIdx);
                    if (hasData) {
                        // 处理每一行，生成一行文本
                        for (int colIdx = 0; colIdx < columnNames.size(); colIdx++) {
                            // Bean properties are looked up upper-case first, then lower-case; for
                            // column "comp_id" this tries "COMP_ID" and then "comp_id", which is
                            // how the lower-case keys of buildThisRow are found.
                            Object value = figureRow.get(columnNames.get(colIdx));
                            if (value == null)
                                value = figureRow.get(columnNames.get(colIdx).toLowerCase());
                            String text = "";
                            if (value != null) {
                                text = value.toString();

                                // A timestamp at exactly midnight loses its " 00:00:00.0" suffix,
                                // leaving only the date part in the text.
                                if (value instanceof Timestamp) {
                                    if (text.endsWith(" 00:00:00.0"))
                                        text = StringUtils.removeEnd(text, " 00:00:00.0");
                                }
                                if (!StringUtils.isEmpty(text)) {
                                    // Boolean text is normalised to lower case, so "TRUE" is
                                    // written as "true".
                                    if ("TRUE".equalsIgnoreCase(text)
                                                    || "FALSE".equalsIgnoreCase(text))
                                        text = text.toLowerCase();
                                } else if (params.isOverride() && params.isOverrideClearContent()) {
                                    // 修订模式下设置了清空内容时，输出空串
                                    text = "";
                                }

                                // Only non-null values are recorded for file control, in row and
                                // column order; a null field adds nothing to that list.
                                if (handleFC
                                                && fcField.contains(columnNames.get(colIdx).toUpperCase()))
                                    fileControlValues.add(text);
                            }
                            // A null value writes an empty field, and the separator goes only
                            // between columns: values a, null, c give "a||c" followed by
                            // lineSplit.
                            buffer.append(text);

                            if (colIdx < columnNames.size() - 1) {
                                buffer.append(separator);
                            }
                        }
                        // 处理换行问题
                        buffer.append(lineSplit);
                    }
                }
            }
            // A write failure is returned rather than thrown, so the zip step below still runs
            // before the error is reported.
            Throwable throwable = writeTextFile(buffer, exportFilePath, encoding);
            // 判断是否需要生成压缩文件
            if (isZip) {
                // The zip uses the same base name with ".ZIP" and lives under dataPath; the
                // file-control values collected above are handed to createDataFileToZip together
                // with the temporary text file.
                exportFileName = formatedFileName.concat(".zip").toUpperCase(); // 生成文件名
                exportFilePath = dataPath.concat(exportFileName);
                // 把txt文件生成到压缩包
                createDataFileToZip(fileControlValues, tmpFilePathName, exportFilePath);
                // The temporary text file is removed after zipping, and tmpFilePathName switches
                // to the zip so the result lists the zip instead.
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                tmpFilePathName = exportFilePath;
            }

            if (throwable != null)
                return result.setException(new RuntimeException(
                                "未能生成导出文件! 可能原因：报告尚未填写任何内容。", throwable));

            // 输出文件改变名字并按照ID隔离;
            String instanceName = this.exportPath();

            if (StringUtils.isNotEmpty(instanceName)) {
                exportFileName = instanceName.concat(exportFileName);
            }

            // 传输生成的文件
            try {
                // On a transfer failure the local file is left in place and the error is returned
                // without output files.
                IoStreamFactory.write(exportFileName, new File(exportFilePath), dcId);
            } catch (Exception e) {
                e.printStackTrace();
                return result
                                .setException(new RuntimeException("远程传输失败：", e));
            }
            // On success the result lists exactly one local path: the text file, or the zip when
            // zipping is on.
            List<String> list = new ArrayList<>();
            list.add(tmpFilePathName);
            result.setOutputFiles(list);
        } catch (IOException e) {
            e.printStackTrace();
            return result.setException(
                            new RuntimeException("未能生成导出文件! 可能原因：报告尚未填写任何内容。", e));
        }
        return result;

    }

    /**
     * Writes the buffer with the named charset and returns the first exception instead of throwing
     * it, or null on success. An unknown or illegal encoding name fails in Charset.forName. A
     * return inside finally replaces any earlier return, so a close failure is what gets returned.
     */
    private Throwable writeTextFile(StringBuffer appendBuffer, String fileName, String encode)
                    throws IOException {
        OutputStreamWriter out = null;
        BufferedWriter writer = null;
        File file = new File(fileName);
        try {
            // The encoding is looked up before the file is opened, so an unknown name leaves no
            // stream open.
            Charset charset = Charset.forName(encode);
            out = new OutputStreamWriter(new FileOutputStream(file), charset);
            writer = new BufferedWriter(out);
            writer.write(appendBuffer.toString());
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        } finally {
            try {
                if (writer != null) {
                    // Closing the BufferedWriter also closes the wrapped OutputStreamWriter; the
                    // later close of out then acts on an already closed stream.
                    writer.close();
                    writer = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e;
            }
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e;
            }

        }
        return null;
    }

     /* 按表名缓存查询结果 */
     private Map<String, List<DynaBean>> tableRowCache =
     new HashMap<String, List<DynaBean>>();
    /**
     * Created anew in each generateExport call; loadTableRows depends on it being set first.
     */
    private DbReader reader;
    /**
     * Null configurations are stored too, so a table with no QView entry is looked up in the
     * reader only once.
     */
    private Map<String, QViewConfig> queryConfigCache =
    new HashMap<String, QViewConfig>();
    /**
     * Filled by buildParams during generateExport and read by every query and by the default SQL
     * builder.
     */
    QViewParams params;
    /**
     * Stored by buildParams; buildThisRow reads it for the board and field-day values.
     */
    CrReportSchedule schedule;

    /**
     * 查询表对应的数据行（带缓存）
     */
    @SuppressWarnings("unchecked")
    private List<DynaBean> loadTableRows(String id) {

        // A cached list is returned as the same instance on every call for that table name.
        List<DynaBean> result = tableRowCache.get(id);

        if (result == null) {

            String sql = null;
            QViewConfig qv = null;
            // 查询表达式
            if (!queryConfigCache.containsKey(id)) {
                qv = reader.findQView(id);// 读取TABLE
                                                             // ID对应到QView表的语句。
                if (qv != null) {
                    sql = qv.getSql();// 返回语句
                }
                this.queryConfigCache.put(id, qv);
            } else {
                qv = this.queryConfigCache.get(id);
                if (qv != null)
                    sql = qv.getSql();
            }
            // Tables without configured SQL fall back to fixed queries: "my_agency" joins agencies
            // to the report's company, "this" builds a one-row list from the report, and any other
            // name uses a default query.
            if (sql == null) {
                // 特殊表：我的机构表
                if ("my_agency".equals(id))
                    sql =
                                    "select ag.* from cr_agency ag, cr_company comp where ag.agency_id = comp.agency_id and comp.comp_id = :COMP_ID";

                // 特殊表：某些模板的THIS表形式规范要求。
                if ("this".equals(id))
                    return this.buildThisRow();

                // 默认查询语句
                if (sql == null) {
                    StringBuilder b = new StringBuilder();
                    b.append("SELECT * FROM ").append(id);
                    // For the pof, hof and hof_os app keys, pof_stock_info is filtered by both
                    // stock code and company.
                    if ((("pof".equals(SystemConfig.getAppKey()))
                                    || ("hof".equals(SystemConfig.getAppKey()))
                                    || ("hof_os".equals(SystemConfig.getAppKey())))
                                    && "pof_stock_info".equals(id)) {
                        b.append(" WHERE stock_code = :STOCK_CODE and company_id = :COMP_ID ");
                    } else if ("cr_company".equalsIgnoreCase(id)) {
                        b.append(" WHERE comp_id = :COMP_ID");
                    } else if ((("pof".equals(SystemConfig.getAppKey()))
                                    || ("hof".equals(SystemConfig.getAppKey()))
                                    || ("hof_os".equals(SystemConfig.getAppKey())))) {
                        // For these app keys the default query filters by REPORT_ID only when a
                        // data report id is set and the table has that column; otherwise it has no
                        // WHERE clause and reads the whole table. For example "t1" with a
                        // REPORT_ID column gives "SELECT * FROM t1 WHERE  REPORT_ID =
                        // :DATA_REPORT_ID".
                        Set<String> columns = reader
                                        .getTableColumns(id, qv != null ? qv.getDataSource() : null);
                        if (columns != null) {
                            boolean noCxt = true;
                            if (!StringUtils.isEmpty(params.getDataReportId())
                                            && columns.contains("REPORT_ID")) {
                                b.append(noCxt ? " WHERE " : " AND ");
                                noCxt = false;
                                // 仅在具有REPORT_ID字段的表上添加按报告隔离的条件。
                                b.append(" REPORT_ID = :DATA_REPORT_ID");
                            }
                        } else {
                            // When the table's columns cannot be read, the query falls back to the
                            // company filter.
                            b.append(" WHERE comp_id = :COMP_ID");
                        }
                    } else {
                        b.append(" WHERE comp_id = :COMP_ID");
                    }
                    sql = b.toString();
                }
            } else if (params.isOnlyInitBaseInfo()) { // 若仅导出初始化用的一些基本信息时，内容性表不导出。
                ArrayList<DynaBean> empty = new ArrayList<DynaBean>(0);
                tableRowCache.put(id, empty);
                return empty;
            }

            RowSetDynaClass db;
            // 查找sql
            // The reader gets this processor as its parameter getter in addition to the explicit
            // params.
            reader.setParamGetter(this);
            db = reader.queryByParams(sql, params, qv != null ? qv.getDataSource() : null);
            // A null row set is cached as an empty list, so the same table is not queried again
            // during this instance's life.
            if (db == null) {
                if (result == null) {
                    result = new ArrayList<DynaBean>(0);
                }
            } else {
                result = db.getRows();  // 返回结果集
            }
            tableRowCache.put(id, result);
        }
        return result;
    }

    /**
     * Builds the single synthetic row for the "this" table with lower-case keys. From each short
     * date string, the first four characters are taken as the year and characters five to seven as
     * the month number. Board-meeting and start-date fields appear only when buildParams has
     * already found a schedule. The list is cached under "this", so later calls get the cached
     * list without rebuilding it.
     */
    private List<DynaBean> buildThisRow() {
        List<DynaBean> result = new ArrayList<DynaBean>();
        DynaBean bean = new LazyDynaBean();
        bean.set("comp_id", this._report.getCompId());// 公司代码
        bean.set("report_name", this._report.getName());// 报告名称
        Date date = this._report.getEndDate();
        if (date != null) {
            String str = DateUtil.toShortDate(date);
            bean.set("report_year", str.substring(0, 4));// 公告年
            bean.set("report_end_date", str);
        }
        if (this.schedule != null) {// 公告相关信息
            Date date2 = schedule.getDirectorsHeld();// 董事会日期
            if (date2 != null) {
                String str = DateUtil.toShortDate(date2);
                bean.set("year_of_bod", DateUtil.getChineseYear(str.substring(0, 4)));// 董事会决议年
                bean.set("month_of_bod", DateUtil.getChineseMonth(Integer
                                .parseInt(str.substring(5, 7))));// 董事会决议月
            }
            date2 = schedule.getFieldDay();
            if (date2 != null) {
                bean.set("report_start_date", DateUtil.toShortDate(date2));
            }
        }
        result.add(bean);
        tableRowCache.put("this", result);
        return result;
    }

    /**
     * Collects the named parameters used in queries. Stock code and stock id both take the
     * company's NEEQ code, and the company fields are set only when the report has a company id
     * and the company is found. getReportType() is dereferenced without a check, so the template
     * must have a report type.
     */
    QViewParams buildParams(CrTemplate template, CrReport report) {
        QViewParams params = new QViewParams();
        params.setReportType(template.getReportType().getId());
        CrCompany company = null;
        if (report.getCompId() != null) {
            company = this.companyService.getById(report.getCompId());
            if (company != null) {
                params.setStockCode(company.getNeeqCode());
                params.setStockId(company.getNeeqCode());
                params.setCompCreatedDate(company.getCreatedDate());
            }
        }
        params.setReportEndDate(report.getEndDate());// 报告截止日
        params.setReportStartDate(this.reportService.getReportStartDate(report.getId(),
                        report.getTaskId()));// 报告开始日
        params.setCompId(report.getCompId());// 机构代码
        params.setReportTitle(report.getName());
        params.setReportNo(report.getBulletinNo());

        params.setDataReportId(report.getId());

        // report创建时间
        params.put("CREATE_TIME", DateUtil.dateToString(report.getCreateDate()));

        // The schedule is looked up with the report id as its key and kept for buildThisRow.
        schedule = this.scheduleService.getById(report.getId());

        if (schedule != null) {
            // The disclosure date is set only when a schedule exists for the report id.
            params.setReportDiscDate(DateUtil
                            .toShortDate(schedule.getDiscDate()));
        }
        return params;
    }

    /**
     * Returns null for every parameter name.
     */
    public Object get(String parameterName) {
        return null;
    }

}

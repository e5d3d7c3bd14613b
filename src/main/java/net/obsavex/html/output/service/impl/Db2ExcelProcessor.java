/*
 * Generates an Excel report from an xlsx template whose defined names are mapped to database table
 * columns. execute calls exportReport, which loads the template and mapping, builds query
 * parameters and parameter-view rows, then lets prepareSheets resolve sheets and fill scale and
 * parameter cells. Each Item, Measure and Tuple mapping is filled from rows that loadTableRows
 * queries and caches by table name, and tuples insert a copy of their template row for each data
 * row. A sheet bound to a table is filled once per row of that table, and the sheet is copied and
 * reset between passes. DataContext and TupleRowset evict cached rows when the row being filled
 * changes.
 */
package net.obsavex.html.output.service.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.stream.StreamResult;

import net.obsavex.cloud.word.config.SystemConfig;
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
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.html.output.util.io.IoStreamFactory;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.ExcelUtils;
import net.obsavex.xbrl.excel.report.IBuilder;
import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapParameter;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.MapType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.AreaRange;
import net.obsavex.xbrl.excel.utils.RangeUtils;
import net.obsavex.xbrl.io.XbrlStorage;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.mapping.ITuple;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.QName;

/**
 * 从数据库读取报告原始数据，根据Excel模板和映射信息，生成Excel报告。
 */
public class Db2ExcelProcessor extends Db2ExportProcessor implements ExportProcessor, IBuilder {

    private static final Logger logger = LoggerFactory.getLogger(Db2ExcelProcessor.class);
    /**
     * Template returned by getActiveTemplate, set when exportReport loads the template file.
     */
    private XmtTemplate template;
    /**
     * Maps each summary row to the cells in its mapped columns, built by collectRowCells; copyRow
     * gives these cells only the template style, not the value, when it inserts tuple rows.
     * Entries are only ever added, so a later tuple starting on the same row with top set reuses
     * the set.
     */
    private Map<Row, Set<Cell>> rowCellSets;//copy行时用到
    /**
     * Rows inserted by copyRow while one sheet context is filled; reset to null before each
     * context and handed to ExcelUtils.resetSheet when that context's copy has been taken.
     */
    private List<Row> addedRows;//扩表新增行
    //命名单元格缓存
    private Map<String, Name> nameMap = new HashMap<String, Name>();
    //按工作表缓存单元格对应的名称
    private Map<String, Map<Cell, Object>> cellNameMap;
    /**
     * Exception classes already printed by loadNames, so each failing class is printed once per
     * processor.
     */
    private HashSet<Class<?>> errorClasses;
    /**
     * Workbook mapping loaded with the template; fillSheetMappings passes it to fillTextValue as
     * the root, and getMapping exposes it.
     */
    private WorkbookMapping mapping;
    /**
     * Scale for each Multiple map item, filled by parseMultiple; text that could not be parsed is
     * stored as null.
     */
    private Map<IMapInfo, Number> multiples;//按mapping到的文本解析出的倍数
    /**
     * Settings built in exportReport; prepareSheets and fillSheetMappings read its parameters for
     * Parameter cells, and it decides whether mappings whose names failed are dropped.
     */
    private ReportSetting reportSetting;
    /**
     * Names of the sheets to export; null or empty exports every mapped sheet, as isExportedSheet
     * checks.
     */
    private Collection<String> sheetNames;
    /**
     * Workbook whose defined names are currently in nameMap; loadNames rebuilds the cache only
     * when a different workbook is passed in.
     */
    private Workbook workbook;
    /**
     * Rows of the parameter views loaded by loadViewParams: a DynaBean for a one-row view, or the
     * whole List<DynaBean> for a multi-row view. get searches them in load order.
     */
    private List<Object> qviewRows;//用于存储qview_params中指向的行数据
    /**
     * Query parameters for every database read. Built by buildViewParams, and also read by
     * fillItem and fillTextValue for the override and clear flags and by loadTableRows for the
     * data report id and the base-info-only switch.
     */
    QViewParams qViewParams;
    private DbReader dbReader;
    /**
     * Root context for the whole export, created fresh in each exportReport;
     * TupleRowset.setActiveRow pops rowsets from this instance, not from the context it was pushed
     * on.
     */
    private DataContext dataContext;
    /**
     * Schedule of the report, looked up in buildViewParams and read by buildThisRow; stays null
     * when none is found.
     */
    CrReportSchedule reportSchedule;
    /**
     * Rows by table or view name. An entry stays until loadViewParams, DataContext.pop or
     * TupleRowset.setActiveRow evicts it, so every read of the same name in between gets the same
     * list.
     */
    private Map<String, List<DynaBean>> rowCache = new HashMap<String, List<DynaBean>>();
    /**
     * View configuration by name, including null for names that have no view, so findQView is
     * asked at most once per name.
     */
    private Map<String, QViewConfig> viewConfigCache = new HashMap<String, QViewConfig>();

    /**
     * Keeps the company and schedule services used by buildViewParams and exportReport; the report
     * and report service go to the parent.
     */
    public Db2ExcelProcessor(CrReport report, CrReportServiceI reportService, CrCompanyServiceI companyService,
                             CrReportScheduleServiceI scheduleService) {
        super(report, reportService);
        this.companyService = companyService;
        this.scheduleService = scheduleService;
    }

    /**
     * Builds the query parameters from the template's report type, the report and its company. The
     * company's code fills both the stock code and the stock id; the company fields stay unset
     * when the report has no company id or the lookup finds nothing. As a side effect it loads
     * reportSchedule, which buildThisRow reads later, and takes the disclosure date from it when
     * present.
     */
    QViewParams buildViewParams(CrTemplate template, CrReport report) {
        QViewParams qViewParams = new QViewParams();
        qViewParams.setReportType(template.getReportType().getId());
        CrCompany comp = null;
        if (report.getCompId() != null) {
            comp = companyService.getById(report.getCompId());
            if (comp != null) {
                qViewParams.setStockCode(comp.getNeeqCode());
                qViewParams.setStockId(comp.getNeeqCode());
                qViewParams.setCompCreatedDate(comp.getCreatedDate());
            }
        }
        qViewParams.setReportEndDate(report.getEndDate());
        // The start date comes from the report service with the report and task ids, the same call
        // exportReport makes for its ReportSetting.
        qViewParams.setReportStartDate(reportService.getReportStartDate(report.getId(), report.getTaskId()));
        qViewParams.setCompId(report.getCompId());

        qViewParams.setReportTitle(report.getName());
        qViewParams.setReportNo(report.getBulletinNo());
        qViewParams.put("CREATE_TIME", DateUtil.dateToString(report.getCreateDate()));
        // The schedule is looked up by the report's own id.
        reportSchedule = scheduleService.getById(report.getId());
        if (reportSchedule != null) {
            qViewParams.setReportDiscDate(DateUtil.toShortDate(reportSchedule.getDiscDate()));
        }
        return qViewParams;
    }

    /**
     * 生成Excel
     */
    private OutputResult exportReport(Connection conn) {
        // Runs the full export, and its steps depend on their order: the template and mapping must
        // be loaded before reportSetting takes the scheme from the template, qViewParams must
        // exist before loadViewParams queries, and prepareSheets must run before the fill loop
        // because it sets each mapping's active sheet. Most failures come back through
        // result.setException instead of being thrown.
        OutputResult result = new OutputResult();
        CrReport report = _report;

        // The template is tried as Template.xlsx first and template.xlsx second, which matters on
        // case-sensitive file systems.
        String templateFile = StorageGate.makePath(templatePath, "Template.xlsx");
        if (!new File(templateFile).exists()) {
            templateFile = StorageGate.makePath(templatePath, "template.xlsx");
        }
        if (!new File(templateFile).exists()) {
            return result.setException(new RuntimeException("模板文件不存在：" + templateFile));
        }

        // A new root context per export, so nothing pushed during a previous run is seen.
        dataContext = new DataContext();

        //获取模板以及相关信息
        ExcelBridge excelBridge = new ExcelBridge();
        // The system id gives the loader the template's path along with its byte stream.
        InputSource input = new InputSource();
        input.setSystemId(templateFile);// 模板路径
        input.setByteStream(IOHelper.toInputStream(new File(templateFile)));

        WorkbookFile workbookFile = null;
        try {
            workbookFile = excelBridge.loadTemplateFile(input);
            this.template = workbookFile.getTemplate();
            this.mapping = workbookFile.getMapping();
        } catch (Exception e1) {
            return result.setException(e1);
        }

        //模板上的信息
        CrTemplate tplt = report.getTemplateId();
        Date endDate = report.getEndDate();
        String reportType = tplt.getReportType().getId();
        String dataPath = ReportUtil.getDataPath(report);
        // Called for its effect of placing the report's attached files under its data path; the
        // return value is not used.
        reportService.getAttachedFiles(report.getId(), dataPath);

        reportSetting = new ReportSetting();
        // java.sql.Date.toString gives the yyyy-mm-dd form.
        reportSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());

        //报告开始日期
        Date startDate = reportService.getReportStartDate(report.getId(), report.getTaskId());
        if (startDate != null) {
            reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
        }

        String stockCode = report.getStockCode();
        CrCompany comp = null;
        if (!StringUtils.isEmpty(report.getCompId())) {
            comp = companyService.getById(report.getCompId());
        }
        // The report's own stock code wins and the company's code is the fallback; the identifier
        // is null when neither exists.
        if (StringUtils.isEmpty(stockCode)) {
            stockCode = (comp != null) ? (comp.getNeeqCode()) : (null);
        }
        reportSetting.setDefaultIdentifier(stockCode);
        reportSetting.setDefaultScheme(workbookFile.getTemplate().getInstance().getContexts().scheme);

        qViewParams = buildViewParams(tplt, report);
        if (qViewParams == null) {
            qViewParams = new QViewParams();
        }
        // The data report id feeds the REPORT_ID filter that loadTableRows adds for some app keys.
        qViewParams.setDataReportId(_report.getId());
        qViewParams.setCompId(_report.getCompId());

        // The reader must exist before loadViewParams, which queries through it.
        dbReader = new DbReader(conn);
        //系统参数
        if (SystemConfig.getInstance().getQviewParams() != null) {
            loadViewParams(SystemConfig.getInstance().getQviewParams());
        }
        //预定义视图
        String[] queryCodes = dbReader.findInitViewName("predefined_" + _report.getReportType().toLowerCase() + "%");
        if (queryCodes != null) {
            loadViewParams(queryCodes);
        }

        String outFileFolder;
        // A zipped export writes the xlsx to the temporary path and puts only the zip in the data
        // path.
        if (isZip) {
            outFileFolder = getTmpPath();
        } else {
            outFileFolder = getDataPath();
        }

        /*生成Excel报告，保存到导出文件路径*/
        try {
            // fileNameFormat can throw IllegalAccessException, which the outer catch reports as a
            // bad file-name format.
            String fileName = fileNameFormat();
            FileOutputStream outStream = null;
            try {
                //保存XLSX
                String exportFileName = (fileName + ".xlsx").toUpperCase();
                String tmpExportFile = outFileFolder + exportFileName;
                String exportFilePath = tmpExportFile;
                File file = new File(tmpExportFile);
                // Missing parent folders are created before the stream is opened.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                }
                outStream = new FileOutputStream(file); // excel文件生成路径

                // 创建路径结果
                StreamResult streamResult = new StreamResult();
                streamResult.setOutputStream(outStream); // 赋值到outputstream

                // A second ReportSetting, holding the short end date, goes to the bridge;
                // reportSetting above stays the one prepareSheets reads.
                ReportSetting setting = new ReportSetting();
                setting.setDefaultIdentifier(stockCode);
                setting.setDefaultScheme(workbookFile.getTemplate().getInstance().getContexts().scheme);
                setting.setReportEndDate(DateUtil.toShortDate(report.getEndDate()));
                excelBridge.setReportSetting(setting);

                Workbook wb = workbookFile.getWorkbook();
                WorkbookMapping wbMapping = workbookFile.getMapping();
                if (wbMapping == null) {
                    return result.setException(new RuntimeException("模板文件中无映射信息：" + templateFile));
                }

                // 配置输出文件编码
                String encoding = iniReader.getValue("io", "encoding");
                if (StringUtils.isEmpty(encoding)) {
                    encoding = "UTF-8";
                }
                // prepareSheets leaves out sheets it cannot find or that are not exported, and
                // fills scale and parameter cells from the root context.
                List<SheetMapping> sheetMappings = prepareSheets(wbMapping, wb);
                for (SheetMapping sheet : sheetMappings) {
                    Sheet activeSheet = sheet.getActiveSheet();
                    if (activeSheet == null) {
                        continue;
                    }
                    List<DataContext> contexts = new ArrayList<DataContext>();
                    // A sheet bound to a table gets one context per row of that table; any other
                    // sheet is filled once with the root context.
                    if (!StringUtils.isEmpty(sheet.getTableName())) {
                        contexts = expandContexts(sheet.getTableName(), dataContext, true);
                        if (contexts == null || contexts.size() <= 0) {
                            int idx = activeSheet.getWorkbook().getSheetIndex(activeSheet);
                            if (idx != -1) {
                                activeSheet.getWorkbook().removeSheetAt(idx);
                            }
                            continue;
                        }
                    } else {
                        contexts.add(dataContext);
                    }

                    // With several contexts the sheet is filled once per context, from the last
                    // index to the first. For three contexts on a sheet named S, index 2 fills S
                    // and is copied to S-3, index 1 is copied to S-2, and index 0 is filled last
                    // and stays in S itself.
                    boolean multiWorksheet = contexts.size() > 1;
                    for (int i = contexts.size() - 1; i > -1; i--) {
                        DataContext context = contexts.get(i);
                        // Cleared so that resetSheet removes only the rows this context inserted.
                        addedRows = null;
                        if (multiWorksheet) {
                            // Scale and parameter cells are refilled for each context; with a
                            // single context prepareSheets has already filled them from the root
                            // context.
                            fillSheetMappings(sheet, wb, activeSheet, context);
                        }
                        String copySheetName = multiWorksheet ?
                                (activeSheet.getSheetName() + "-" + Integer.toString(i + 1)) : (activeSheet.getSheetName());
                        try {
                            List<IMapInfo> errors = null;
                            // Only Item, Measure and Tuple mappings are filled here; Multiple and
                            // Parameter mappings were handled by prepareSheets or
                            // fillSheetMappings.
                            for (IMapInfo mapping : sheet.getMapItems()) {
                                String currentName = mapping.getName();
                                Range currentRange = null;
                                try {
                                    // A name whose lookup throws is logged and collected, and its
                                    // mapping is skipped; a name that getRange returns null for is
                                    // skipped as well.
                                    currentRange = getRange(activeSheet, currentName);
                                } catch (final Exception e) {
                                    //记录不存在的节点
                                    logger.error(sheet.getName() + "!" + currentName);
                                    logger.error(e.getMessage());
                                    if (errors == null) {
                                        errors = new ArrayList<IMapInfo>();
                                    }
                                    errors.add(mapping);
                                }

                                if (currentRange == null) {
                                    continue;
                                }
                                switch (mapping.getMapType()) {
                                    case Item:
                                    case Measure:
                                        MapItemType item = (mapping instanceof MapItemType) ? ((MapItemType) mapping) : (null);
                                        if (item != null) {
                                            // Items outside tuples read row 0 of their table, or
                                            // the context's own row when queryRows supplies it.
                                            fillTextValue(currentRange, item, wbMapping, context);
                                        }
                                        break;
                                    case Tuple:
                                        MapTuple tuple = (mapping instanceof MapTuple) ? ((MapTuple) mapping) : (null);
                                        if (tuple != null) {
                                            // The tuple starts at the first row of its named
                                            // range, and the rows it inserts push everything below
                                            // it down.
                                            fillTuple(currentRange.getRowIndex(), currentRange.getWorkSheet(), tuple, wbMapping, context);
                                        }
                                        break;
                                }
                            }
                        } catch (Throwable e) {
                            // The error is printed and rethrown, so the finally block still runs
                            // and the outer catch then reports it as the export error about
                            // missing content.
                            e.printStackTrace();
                            throw e;
                        } finally {
                            // Copying and resetting run in finally, so a sheet whose fill threw is
                            // still copied and cleared before the export fails. Rows inserted
                            // during the fill are removed through addedRows, and item cells are
                            // blanked through clearSheetItems.
                            if (i > 0) {
                                //内容填充完后，复制工作表并复位
                                ExcelUtils.copySheet(activeSheet, copySheetName);
                                ExcelUtils.resetSheet(activeSheet, addedRows);
                                clearSheetItems(activeSheet, sheet);
                            }
                        }
                    }
                }

                // The workbook is written while the stream is still open; the stream is closed in
                // the finally below.
                wb.write(outStream);//写xlsx文件

                // Zipping puts the zip in the data path, deletes the temporary xlsx, and makes the
                // zip the file that is sent and reported.
                if (isZip) {
                    String zipFileName = (fileName + ".zip").toUpperCase();
                    String zipPath = getDataPath() + zipFileName;
                    createDataFileToZip(null, tmpExportFile, zipPath);
                    if (file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    exportFilePath = zipPath;
                    exportFileName = zipFileName;
                }

                // A non-empty remote export path is prefixed to the name used for the transfer;
                // the local path stays the one reported.
                String remoteExportFilePath = exportPath();
                if (StringUtils.isNotEmpty(remoteExportFilePath)) {
                    exportFileName = remoteExportFilePath + exportFileName;
                }
                try {
                    // dcId is passed along with the target name; a failed transfer is returned as
                    // an error even though the file already exists locally.
                    IoStreamFactory.write(exportFileName, new File(exportFilePath), dcId);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return result.setException(new RuntimeException("远程传输失败：", e1));
                }
                List<String> filePathList = new ArrayList<String>();
                // Only the local path of the final file, xlsx or zip, is reported.
                filePathList.add(exportFilePath);
                result.setOutputFiles(filePathList);
                return result;
            } catch (Throwable e) {
                e.printStackTrace();
                // Any other failure, including one rethrown by the fill loop, is reported with the
                // message that the report may have no content yet.
                return result.setException(new RuntimeException("未能生成导出文件! 可能原因：报告尚未填写任何内容。", e));
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            return result.setException(new RuntimeException("文件名格式不正确：" + e.getMessage()));
        }
    }

    /**
     * Blanks the cells of every item mapping under map and descends into child mappings that are
     * not items. Used after a sheet copy so the next context starts from empty item cells; a
     * failure on one mapping, such as a name that resolves to nothing, is printed and the
     * remaining mappings are still cleared.
     */
    private void clearSheetItems(Sheet sheet, IMapInfo map) {

        for (IMapInfo mapping : map.getChildren()) {
            String currentName = mapping.getName();
            Range currentRange = null;
            try {
                currentRange = getRange(sheet, currentName);
                if (mapping instanceof MapItemType) {
                    currentRange.setText("");
                } else {
                    if (mapping.getChildren() != null && mapping.getChildren().size() > 0) {
                        clearSheetItems(sheet, mapping);
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Finds the table a tuple reads from: the part before the first dot of the first child item
     * whose column name has one, so orders.amount gives orders. The search descends into the first
     * child that has children and returns that result, so siblings after it are not examined. Null
     * means no table, and fillTuple then fills nothing.
     */
    private String findTableName(IMapInfo tuple) {
        if (tuple.getChildren() != null) {
            for (IMapInfo mapping : tuple.getChildren()) {
                if (mapping instanceof MapItemType) {
                    MapItemType item = (MapItemType) mapping;
                    if (!StringUtils.isEmpty(item.getTableColumnName())) {
                        int i = item.getTableColumnName().indexOf(".");
                        if (i != -1) {
                            return item.getTableColumnName().substring(0, i);
                        }
                    }
                }
                if (mapping.getChildren() != null) {
                    return findTableName(mapping);
                }
            }
        }
        return null;
    }

    /**
     * Gathers the cells of summaryRow that lie in the columns of mapping's child ranges, recursing
     * into nested children, and caches the set per row in rowCellSets. With top set a cached set
     * is returned as is; nested calls pass false and add to the same set. Missing cells are
     * created so copyRow can match them.
     */
    private Set<Cell> collectRowCells(Row summaryRow, XlRangeContext context, IMapInfo mapping, boolean top) {
        Set<Cell> cells = rowCellSets != null ? rowCellSets.get(summaryRow) : null;
        if (cells != null && top) {
            return cells;
        }
        if (cells == null) {
            cells = new HashSet<>();
            if (rowCellSets == null) {
                rowCellSets = new HashMap<Row, Set<Cell>>();
            }
            rowCellSets.put(summaryRow, cells);
        }
        // A mapping without children returns the set unchanged, whether new and empty or cached.
        if (mapping == null || mapping.getChildren() == null) {
            return cells;
        }
        for (IMapInfo info : mapping.getChildren()) {
            // A child without a computed range adds no cell but is still searched for nested
            // children.
            XlRange range = context.getXlRange(info);
            if (range != null) {
                int colIndex = range.getColIndex();
                Cell cell = summaryRow.getCell(colIndex);
                if (cell == null) {
                    cell = summaryRow.createCell(colIndex);
                }
                cells.add(cell);
            }
            if (info.getChildren() != null) {
                collectRowCells(summaryRow, context, info, false);
            }
        }

        return cells;
    }

    /**
     * Inserts a new row at idx and fills it from summaryRow column by column. Cells in the mapped
     * set get only the style, leaving the data to fillItem; other cells inside the tuple's columns
     * get a copy of their value; other cells outside them are merged downward instead. The new row
     * is recorded in addedRows so resetSheet can remove it.
     */
    private Row copyRow(Sheet sheet, int idx, Row summaryRow, Set<Cell> cells, XlRange dataRange) {
        //在idx处插入空行
        int lastRowNum = sheet.getLastRowNum();
        // When idx lies past the last row nothing needs to move; otherwise rows idx through the
        // last row move down by one to make room.
        if (idx <= lastRowNum) {
            sheet.shiftRows(idx, lastRowNum, 1);
        }
        Row row = sheet.createRow(idx);
        if (addedRows == null) {
            addedRows = new ArrayList<>();
        }
        addedRows.add(row);

        // getLastCellNum is one past the last cell index, so the loop covers every column the
        // template row uses.
        short lastCellNum = summaryRow.getLastCellNum();
        for (int i = 0; i < lastCellNum; i++) {
            Cell srcCell = summaryRow.getCell(i);
            Cell copyCell = row.getCell(i);
            if (copyCell == null) {
                copyCell = row.createCell(i);
            }
            //合并单元格或复制值
            if (srcCell != null) {
                // With a null cell set only styles are copied.
                if (cells != null && !cells.contains(srcCell)) {
                    // With a data range starting at column 2 and 3 columns wide, columns 2 through
                    // 5 count as inside and take the value-copy branch, while columns 1 and 6
                    // count as outside and are merged.
                    if (dataRange != null && (srcCell.getColumnIndex() < dataRange.getColIndex() ||
                            srcCell.getColumnIndex() > (dataRange.getColIndex() + dataRange.getColumns()))) {
                        // A merged region that starts at the template cell is replaced by one
                        // that reaches down to the copy, keeping its columns; the other cells of
                        // that region are left alone. A cell in no region gets a new two-row
                        // region when the copy is adjacent.
                        boolean addRegion = Math.abs(srcCell.getRowIndex() - copyCell.getRowIndex()) == 1;
                        //如果srcCell在汇总合并单元格之内，则更新合并单元格以包含新插入的Cell
                        for (int j = 0; j < sheet.getNumMergedRegions(); j++) {
                            CellRangeAddress mergedRegion = sheet.getMergedRegion(j);
                            // A template cell inside any merged region never gets a fresh two-row
                            // region.
                            if (mergedRegion.isInRange(srcCell.getRowIndex(), srcCell.getColumnIndex())) {
                                addRegion = false;
                            }
                            // Example: a template row 10 with an unmerged label in column 0. The
                            // first copy at row 11 adds a region over rows 10 to 11; the copy at
                            // row 12 finds that region starting at row 10 and replaces it with
                            // rows 10 to 12.
                            if ((mergedRegion.getFirstRow() == srcCell.getRowIndex()) &&
                                    mergedRegion.getFirstColumn() == srcCell.getColumnIndex()) {
                                CellRangeAddress newMergedRegion = new CellRangeAddress(srcCell.getRowIndex(), //first row (0-based)
                                        copyCell.getRowIndex(), //last row  (0-based)
                                        srcCell.getColumnIndex(), //first column (0-based)
                                        mergedRegion.getLastColumn() //last column  (0-based)
                                );
                                // The loop stops after one replacement, since removing a region
                                // changes the indexes of the regions after it.
                                sheet.removeMergedRegion(j);
                                sheet.addMergedRegion(newMergedRegion);
                                break;
                            }
                        }
                        if (addRegion) {
                            sheet.addMergedRegion(new CellRangeAddress(srcCell.getRowIndex(),
                                    copyCell.getRowIndex(),
                                    srcCell.getColumnIndex(),
                                    copyCell.getColumnIndex()));
                        }
                    } else {
                        // Values are copied by type; formula cells keep only their style, and
                        // blank or error cells copy nothing.
                        switch (srcCell.getCellTypeEnum()) {
                            case NUMERIC:
                                copyCell.setCellValue(srcCell.getNumericCellValue());
                                break;
                            case STRING:
                                try {
                                    // Rich text keeps per-run formatting; plain text is used when
                                    // it is missing or reading it fails.
                                    RichTextString rts = srcCell.getRichStringCellValue();
                                    if (rts != null) {
                                        copyCell.setCellValue(rts);
                                    } else {
                                        copyCell.setCellValue(srcCell.getStringCellValue());
                                    }
                                } catch (Throwable err) {
                                    copyCell.setCellValue(srcCell.getStringCellValue());
                                    err.printStackTrace();
                                }
                                break;
                            case BOOLEAN:
                                copyCell.setCellValue(srcCell.getBooleanCellValue());
                                break;
                            case FORMULA:
                                break;
                            default:
                        }
                    }
                }
                // Every existing template cell passes on its style, mapped or not.
                copyCell.setCellStyle(srcCell.getCellStyle());
            }

        }
        return row;
    }

    /**
     * Fills one repeating tuple starting at offsetRow and returns how many data rows its table
     * had. Child positions are computed into a fresh XlRangeContext, the table comes from
     * findTableName, and for each data row nested tuples are filled first at the same row so their
     * row count decides how far this tuple advances. Items are then written with the row number so
     * fillItem reads the matching data row. Returns 0 for an empty concept, an unresolved name or
     * no table.
     */
    private int fillTuple(int offsetRow, Sheet sheet, MapTuple tuple, WorkbookMapping root, DataContext context) {
        if (tuple == null || StringUtils.isEmpty(tuple.getConcept())) {
            logger.debug("tuple映射为空：" + tuple);
            return 0;
        }
        XlRangeContext xlRangeContext = new XlRangeContext();
        // The named range gives the tuple's columns; offsetRow gives the start row, which for a
        // nested tuple is the parent's current row.
        Range tupleRange = getRange(sheet, tuple.getName());
        if (tupleRange == null) {
            return 0;
        }

        xlRangeContext.currRange = XlRange.create(tupleRange);

        //计算xy坐标
        tuple.computeXY(this, xlRangeContext);
        String name = findTableName(tuple);
        if (StringUtils.isEmpty(name)) {
            return 0;
        }

        // An empty result skips the loop, leaves the template row as it is and returns 0.
        List<DynaBean> rows = loadTableRows(name, context, true);
        int rowIndex = offsetRow;
        Sheet workSheet = tupleRange.getWorkSheet();
        // The template row is fetched before any insertion, and every copy is made from this same
        // Row object.
        Row summaryRow = workSheet.getRow(rowIndex);
        int i = 0;
        for (i = 0; i < rows.size(); i++) {
            int maxRows = 0;
            for (IMapInfo mapping : tuple.getChildren()) {
                switch (mapping.getMapType()) {
                    case Tuple:
                        // A nested tuple starts on this tuple's current row, so its first data row
                        // shares the sheet row with this row's items.
                        int childRows = fillTuple(rowIndex, sheet, ((MapTuple) mapping), root, context);
                        if (maxRows < childRows) {
                            maxRows = childRows;
                        }
                        break;
                }
            }

            // The first data row (i == 0) reuses the template row itself. Each later row inserts a
            // copy of the template row at rowIndex, which pushes everything below it down by one.
            // For example, three rows starting at row 10 fill row 10 and two inserted copies at
            // rows 11 and 12. When child tuples produced rows, they have already claimed the
            // space, so no copy is made here.
            if (maxRows == 0 && i != 0) {
                Set<Cell> cells = collectRowCells(summaryRow, xlRangeContext, tuple, true);
                copyRow(workSheet, rowIndex, summaryRow, cells, xlRangeContext.getXlRange(tuple));
            }

            for (IMapInfo mapping : tuple.getChildren()) {
                switch (mapping.getMapType()) {
                    case Item:
                        XlRange cellRange = xlRangeContext.getXlRange(mapping);
                        // After copyRow the row at rowIndex is the fresh copy for this data row,
                        // or the template row itself for the first.
                        Row row = tupleRange.getWorkSheet().getRow(rowIndex);
                        if (row == null) {
                            row = tupleRange.getWorkSheet().createRow(rowIndex);
                        }

                        int colIndex = cellRange.getColIndex();
                        Cell leader = row.getCell(colIndex);
                        if (leader == null) {
                            leader = row.createCell(colIndex);
                        }
                        Range leaderRange = RangeUtils.create(leader);

                        // If nested tuples produced several rows, this row's own item cells are
                        // merged downward to span them. For example, maxRows 3 at rowIndex 10
                        // merges rows 10 to 12 in the item's column.
                        if (maxRows > 1) { //合并行
                            sheet.addMergedRegion(new CellRangeAddress(leader.getRowIndex(), leader.getRowIndex() +
                                    maxRows - 1, leader.getColumnIndex(), leader.getColumnIndex()));
                        }
                        // i selects the data row, except for tables embedded in the active tuple,
                        // which read row 0.
                        fillItem(leaderRange, (MapItem) mapping, root, context, i);
                        break;
                }
            }

            // Example: a data row whose nested tuple produced 3 rows moves rowIndex from 10 to 13;
            // a row with one or no nested rows moves it by one.
            if (maxRows > 1) {
                rowIndex += maxRows;
            } else {
                rowIndex++;
            }
        }

        // The count is this tuple's data rows, not the sheet rows it used; a parent uses it as its
        // maxRows.
        return rows.size();
    }

    /**
     * Writes one item value from row rowNo of the table named before the dot of its column name,
     * reading the column after the dot in lowercase. An empty value falls back to the item's
     * default, a timestamp printed with a midnight time keeps only its date part, and TRUE or
     * FALSE in any case becomes lowercase. When no value results, the range is blanked whatever
     * the override flags say; the return tells whether a value was written.
     */
    private boolean fillItem(Range range, MapItemType item, WorkbookMapping root, DataContext context, int rowNo) {
        if (StringUtils.isEmpty(item.getTableColumnName())) {
            return false;
        }
        Object value = null;
        List<DynaBean> rowList;

        // A name like orders.amount splits into table and column; one that gives other than two
        // parts returns false without touching the range.
        String[] ids = StringUtils.split(item.getTableColumnName(), '.');
        if (ids.length != 2) {
            return false;
        }
        rowList = queryRows(ids[0], context);
        // Tables embedded in the active tuple are read at row 0 whatever rowNo the caller passed.
        if (context != null && context.isEmbedTable(ids[0])) {
            rowNo = 0;
        }
        if (rowList != null && rowList.size() > rowNo) {
            //单一行
            DynaBean bean = rowList.get(rowNo);
            Object v;
            try {
                // Keys are lowercased to match the lowercase column names of the row beans.
                v = bean.get(ids[1].toLowerCase());

                if (v == null || StringUtils.isEmpty(v.toString())) {
                    if (item instanceof MapItemType) {
                        //默认值
                        v = item.getDefaultValue();
                    }
                }
                if (v != null) {
                    String strVal;
                    strVal = v.toString();
                    // Only the text before the trailing 00:00:00.0 is kept; timestamps with any
                    // other time stay as printed.
                    if (v instanceof Timestamp && strVal.endsWith(" 00:00:00.0")) {
                        strVal = StringUtils.removeEnd(strVal, " 00:00:00.0");
                    }

                    if (!StringUtils.isEmpty(strVal)) {
                        if ("TRUE".equalsIgnoreCase(strVal) || "FALSE".equalsIgnoreCase(strVal)) {
                            strVal = strVal.toLowerCase();
                        }
                        value = strVal;
                    } else if (qViewParams.isOverride() && qViewParams.isOverrideClearContent()) {
                        value = null;
                    }
                } else if (qViewParams.isOverride() && qViewParams.isOverrideClearContent()) {
                    value = null;
                }
            } catch (Throwable e) {
                // A failed read is printed with the column name, and only the name for an
                // IllegalArgumentException; the value stays null, so the range is blanked.
                System.err.println("invalid keyCode: " + item.getTableColumnName());
                if (!(e instanceof IllegalArgumentException)) {
                    System.err.println(e.getMessage());
                }
            }
        } else if ((rowList == null || rowList.size() <= rowNo) && qViewParams.isOverride() && qViewParams.isOverrideClearContent()) {
            value = null;
        }

        if (value != null) {
            setRangeValue(range, value);
        } else {
            range.setText("");
        }
        return (value != null);
    }

    @Override
    public XmtTemplate getActiveTemplate() {
        return template;
    }

    /**
     * The defined name is resolved through the sheet's workbook, so the sheet passed in does not
     * limit the lookup.
     */
    @Override
    public Range getRange(Sheet workSheet, String formula) {
        return getRange(workSheet.getWorkbook(), formula);
    }

    /**
     * Caches the workbook's defined names by name. The first workbook fills the existing nameMap,
     * a later different workbook gets a fresh map that replaces it, and the same workbook again
     * changes nothing. Names that fail to read are skipped, and each exception class is printed
     * once.
     */
    private void loadNames(Workbook wb) {
        Map<String, Name> names = null;
        if (workbook != wb) {
            names = (workbook == null) ? (nameMap) : (new HashMap<>());
            //读取所有模板命名单元格
            int cnt = wb.getNumberOfNames();
            for (int i = 0; i < cnt; i++) {
                try {
                    Name n = wb.getNameAt(i);
                    // When two names read the same, such as one name scoped to two sheets, the
                    // last one read is kept.
                    names.put(n.getNameName(), n);
                } catch (Throwable e) {
                    if (errorClasses == null) {
                        errorClasses = new HashSet<Class<?>>();
                    }
                    if (!errorClasses.contains(e.getClass())) {
                        errorClasses.add(e.getClass());
                        e.printStackTrace();
                    }
                }
            }

            workbook = wb;
            if (names != nameMap) {
                nameMap = names;
            }
        }
    }

    /**
     * Looks up a defined name and turns its formula into an AreaRange over the workbook. An
     * unknown name gives null; a formula that AreaReference cannot parse is logged and also gives
     * null.
     */
    @Override
    public Range getRange(Workbook wb, String formula) {
        loadNames(wb);
        Name n = nameMap.get(formula);
        if (n != null) {
            try {
                String mapStr = n.getRefersToFormula();
                AreaReference ar = new AreaReference(mapStr);
                return new AreaRange(wb, ar);
            } catch (Throwable e) {
                logger.warn("Error Range: " + n.getRefersToFormula());
                logger.warn(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Reads the cache of the last workbook passed to loadNames; before any lookup it holds
     * nothing.
     */
    public Name getName(String name) {
        return nameMap.get(name);
    }

    /**
     * Records name n against every cell its area covers, creating missing rows and cells so that
     * each position has a Cell object to key on. A cell with one name maps to that String; a
     * second name turns the entry into an ArrayList, and further names are appended to it.
     */
    private void mapCellsToName(Name n, Sheet sheet, AreaReference areaReference, Map<Cell, Object> cellToNameMap) {
        for (CellReference cellReference : areaReference.getAllReferencedCells()) {
            Row row = sheet.getRow(cellReference.getRow());
            if (row == null) {
                row = sheet.createRow(cellReference.getRow());
            }

            Cell cell = row.getCell(cellReference.getCol());
            if (cell == null) {
                cell = row.createCell(cellReference.getCol());
            }
            Object val = cellToNameMap.get(cell);
            if (val == null) {
                cellToNameMap.put(cell, n.getNameName());
            } else {
                if (val instanceof String) {
                    ArrayList<String> nameList = new ArrayList<String>();
                    nameList.add((String) val);
                    nameList.add(n.getNameName());
                    cellToNameMap.put(cell, nameList);
                } else if (val instanceof ArrayList) {
                    ArrayList<String> nameList = (ArrayList<String>) val;
                    nameList.add(n.getNameName());
                }
            }
        }
    }

    /**
     * Resolves a mapping's name on the sheet; when the lookup throws, the error is logged, the
     * mapping is added to errorMappings for possible removal in prepareSheets, and null is
     * returned.
     */
    private Range findRange(Sheet sheet, IMapInfo mapping, ArrayList<IMapInfo> errorMappings) {
        String currentName = mapping.getName();
        Range currentRange = null;
        try {
            currentRange = getRange(sheet, currentName);
        } catch (final Exception e) {
            logger.error(e.toString());
            if (errorMappings == null) {
                errorMappings = new ArrayList<IMapInfo>();
            }
            errorMappings.add(mapping);
        }
        return currentRange;
    }

    /**
     * Resolves the sheet of each sheet mapping, fills its Multiple and Parameter cells from the
     * root context, and returns the mappings that have an exported sheet. A sheet not found by
     * name is searched through the named ranges of its items, which finds a sheet renamed after
     * the mapping was made. Sheets not exported are removed from the workbook, and mappings whose
     * names threw are dropped when reportSetting asks for it.
     */
    private List<SheetMapping> prepareSheets(WorkbookMapping wbMapping, Workbook wb) {
        List<SheetMapping> result = new ArrayList<SheetMapping>();
        for (SheetMapping mapping : wbMapping.getSheetMappings()) {
            Sheet sheet = null;
            try {
                sheet = wb.getSheet(mapping.getName());
                if (sheet == null) {

                    // 1.按映射字段查找工作表。
                    for (IMapInfo item : mapping.getMapItems()) {
                        try {
                            // The first item whose name resolves decides the sheet.
                            Range range = getRange(wb, item.getName());
                            if (range != null) {
                                sheet = range.getWorkSheet();
                                logger.info("Sheet名字已修改:" + mapping.getName() + " -> " + sheet.getSheetName());
                                mapping.setActiveSheet(sheet);
                                break;
                            }
                        } catch (Exception e) {
                            logger.error("映射节点可能已删除，不同步造成！");
                            logger.error(e.toString());
                        }
                    }
                }
                mapping.setActiveSheet(sheet);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (sheet == null) {
                if (logger.isDebugEnabled())
                    logger.debug("工作表没有找到：" + mapping.getName());
                continue;
            }

            // The sheet is removed by the mapping's name.
            if (!isExportedSheet(mapping.getName())) {
                wb.removeSheetAt(wb.getSheetIndex(mapping.getName()));
                continue;
            }

            result.add(mapping);

            // Collects mappings whose name lookup threw on this sheet.
            ArrayList<IMapInfo> errorMappings = new ArrayList<>();

            for (IMapInfo mapItem : mapping.getMapItems()) {
                if (mapItem == null) {
                    continue;
                } else if (mapItem.getMapType() == MapType.Multiple) {
                    MapMultiple item = (mapItem instanceof MapMultiple) ? (MapMultiple) mapItem : null;
                    if (item != null) {
                        Range currentRange = findRange(sheet, mapItem, errorMappings);
                        if (currentRange == null)
                            continue;

                        // With a concept, the scale text is read from the mapped column, written
                        // into the cell and parsed; without one, the text already in the cell is
                        // parsed.
                        if (!StringUtils.isEmpty(item.getConcept())) {
                            // 2.查询映射字段。
                            String rt = fillTextValue(currentRange, item, this.mapping, dataContext);
                            if (rt != null) {
                                parseMultiple(item, rt.trim());
                            }
                        } else {
                            // 3.按单元格文本解析倍数。
                            parseMultiple(item, currentRange.text());
                        }
                    }
                } else if (mapItem.getMapType() == MapType.Parameter) {
                    MapParameter parameter = (mapItem instanceof MapParameter) ? (MapParameter) mapItem : null;
                    if (parameter != null && !StringUtils.isEmpty(parameter.getParamId())) {
                        Range currentRange = findRange(sheet, mapItem, errorMappings);
                        //4.输出参数。
                        if (reportSetting != null) {
                            String text = currentRange.text();
                            // ASCII commas and the full-width comma and semicolon all become ';'
                            // before splitting, so a,b names two parameters.
                            String[] params = StringUtils.split(parameter.getParamId().replace(',', ';').replace('，', ';').replace('；', ';'), ";");
                            for (String paramKey : StringUtils.split(parameter.getParamId().replace(',', ';').replace('，', ';').replace('；', ';'), ";")) {
                                Object v = reportSetting.getParameters().get(paramKey);
                                // With several ids a missing value counts as empty text, so its
                                // placeholder is still used up; with a single id a missing value
                                // leaves the cell alone.
                                if (params.length > 1 && v == null) {
                                    v = "";
                                }
                                if (v != null) {
                                    // The first '?' or '_' in the text picks the placeholder
                                    // character, and its first run is replaced by the value.
                                    // Example: Code ???-X with value A1 gives Code A1-X. With ids
                                    // a;b and cell text ?? / ??, a fills the first run and b the
                                    // second, since the updated text carries over to the next id.
                                    if (!StringUtils.isEmpty(text) && (text.contains("?") || text.contains("_"))) {
                                        char placeHolder = '?';
                                        for (int i = 0; i < text.length(); i++) {
                                            if (text.charAt(i) == '?' || text.charAt(i) == '_') {
                                                placeHolder = text.charAt(i);
                                                break;
                                            }
                                        }
                                        int index = text.indexOf(placeHolder);
                                        StringBuilder sb = new StringBuilder(text);
                                        sb.deleteCharAt(index);
                                        while (index < sb.length() && sb.charAt(index) == placeHolder) {
                                            sb.deleteCharAt(index);
                                        }
                                        sb.insert(index, v.toString());
                                        text = sb.toString();
                                        currentRange.setValue(text);
                                    } else {
                                        // Without placeholders each value replaces the whole cell,
                                        // so with several ids the last value is the one that
                                        // remains.
                                        currentRange.setValue(v);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //删除错误映射
            if (reportSetting != null && reportSetting.isRemoveErrorMapping()) {
                for (IMapInfo current : errorMappings) {
                    mapping.getMapItems().remove(current);
                }
            }
        }

        return result;
    }

    /**
     * Repeats the Multiple and Parameter steps of prepareSheets for one expanded sheet context, on
     * the active sheet and with that context's data, so scales and parameter text match the row
     * the copy is made for. Mappings whose names fail are collected here but not removed.
     */
    private void fillSheetMappings(SheetMapping sheetMapping, Workbook wb, Sheet activeSheet, DataContext context) {

        ArrayList<IMapInfo> errorMappings = new ArrayList<>();

        for (IMapInfo mapItem : sheetMapping.getMapItems()) {
            if (mapItem == null) {
                continue;
            } else if (mapItem.getMapType() == MapType.Multiple) {
                MapMultiple item = (mapItem instanceof MapMultiple) ? (MapMultiple) mapItem : null;
                if (item != null) {
                    Range currentRange = findRange(activeSheet, mapItem, errorMappings);
                    if (currentRange == null)
                        continue;

                    if (!StringUtils.isEmpty(item.getConcept())) {
                        // 2.查询映射字段。
                        String rt = fillTextValue(currentRange, item, mapping, context);
                        if (rt != null) {
                            parseMultiple(item, rt.trim());
                        }
                    } else {
                        // 3.按单元格文本解析倍数。
                        parseMultiple(item, currentRange.text());
                    }
                }
            } else if (mapItem.getMapType() == MapType.Parameter) {
                MapParameter parameter = (mapItem instanceof MapParameter) ? (MapParameter) mapItem : null;
                if (parameter != null && !StringUtils.isEmpty(parameter.getParamId())) {
                    Range currentRange = findRange(activeSheet, mapItem, errorMappings);
                    //4.输出参数。
                    if (reportSetting != null) {
                        String text = currentRange.text();
                        String[] params = StringUtils.split(parameter.getParamId().replace(',', ';').replace('，', ';').replace('；', ';'), ";");
                        for (String paramKey : StringUtils.split(parameter.getParamId().replace(',', ';').replace('，', ';').replace('；', ';'), ";")) {
                            Object v = reportSetting.getParameters().get(paramKey);
                            if (params.length > 1 && v == null) {
                                v = "";
                            }
                            if (v != null) {
                                if (!StringUtils.isEmpty(text) && (text.contains("?") || text.contains("_"))) {
                                    char placeHolder = '?';
                                    for (int i = 0; i < text.length(); i++) {
                                        if (text.charAt(i) == '?' || text.charAt(i) == '_') {
                                            placeHolder = text.charAt(i);
                                            break;
                                        }
                                    }
                                    int index = text.indexOf(placeHolder);
                                    StringBuilder sb = new StringBuilder(text);
                                    sb.deleteCharAt(index);
                                    while (index < sb.length() && sb.charAt(index) == placeHolder) {
                                        sb.deleteCharAt(index);
                                    }
                                    sb.insert(index, v.toString());
                                    text = sb.toString();
                                    currentRange.setValue(text);
                                } else {
                                    currentRange.setValue(v);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the item from the first row of its table, or from the context's own row, and returns
     * the written text, or null when the cell was blanked; prepareSheets and fillSheetMappings
     * parse multiples from that text. Value handling matches fillItem: the default for empty
     * values, midnight timestamps cut to the date, and TRUE or FALSE lowercased.
     */
    private String fillTextValue(Range range, MapItemType item, WorkbookMapping root, DataContext context) {
        int rowIndex = 0;
        if (StringUtils.isEmpty(item.getTableColumnName())) {
            return null;
        }
        Object value = null;

        String[] ids = StringUtils.split(item.getTableColumnName(), '.');
        if (ids.length != 2) {
            return null;
        }
        List<DynaBean> rowList = queryRows(ids[0], context);
        // rowIndex is 0 on both paths; the check mirrors fillItem, where it overrides the row the
        // caller passed.
        if (context != null && context.isEmbedTable(ids[0])) {
            rowIndex = 0;
        }
        if (rowList != null && rowList.size() > rowIndex) {
            //单一行
            DynaBean bean = rowList.get(rowIndex);
            Object v;
            try {
                // RowSetDynaClass lowercases column names by default.
                v = bean.get(ids[1].toLowerCase());

                if (v == null || StringUtils.isEmpty(v.toString())) {
                    if (item instanceof MapItemType) {
                        //默认值
                        v = item.getDefaultValue();
                    }
                }
                if (v != null) {
                    String strVal = v.toString();
                    if (v instanceof Timestamp && strVal.endsWith(" 00:00:00.0")) {
                        strVal = StringUtils.removeEnd(strVal, " 00:00:00.0");
                    }
                    if (!StringUtils.isEmpty(strVal)) {
                        if ("TRUE".equalsIgnoreCase(strVal) || "FALSE".equalsIgnoreCase(strVal)) {
                            strVal = strVal.toLowerCase();
                        }
                        value = strVal;
                    } else if (qViewParams.isOverride() && qViewParams.isOverrideClearContent()) {
                        value = null;
                    }
                } else if (qViewParams.isOverride() && qViewParams.isOverrideClearContent()) {
                    value = null;
                }
            } catch (Throwable e) {
                System.err.println("invalid keyCode: " + item.getTableColumnName());
                if (!(e instanceof IllegalArgumentException)) {
                    System.err.println(e.getMessage());
                }
            }
        } else if ((rowList == null || rowList.size() <= rowIndex) && qViewParams.isOverride() && qViewParams.isOverrideClearContent()) {
            value = null;
        }

        if (value != null) {
            setRangeValue(range, value);
        } else {
            range.setText("");
        }
        return value != null ? value.toString() : null;
    }

    /**
     * 按值的类型写入单元格，忽略数字格式错误。
     *
     * @param range
     * @param value
     */
    private void setRangeValue(Range range, Object value) {
        // Numbers are written as doubles, dates as dates and strings as text. A
        // NumberFormatException is swallowed quietly and any other failure is printed. fillItem
        // and fillTextValue always pass strings, so their values take the text branch.
        try {
            if (value instanceof Number) {
                range.setValue(((Number) value).doubleValue());
            } else if (value instanceof Date) {
                range.setValue((Date) value);
            } else if (value instanceof String) {
                range.setText((String) value);
            } else if (value != null) {
                range.setValue(value);
            } else {
                range.setValue(null);
            }
        } catch (Throwable e) {
            if (!(e instanceof NumberFormatException)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a unit text into the item's scale. Characters other than digits, '.', '+', '-' and the
     * unit characters for ten, hundred, thousand, ten thousand and hundred million are removed,
     * and what remains is matched against the unit words or parsed as a number. Empty input, or
     * nothing left after stripping, gives 1; text that still cannot be parsed is logged and stored
     * as null.
     */
    private void parseMultiple(IMapInfo item, String text) {
        if (multiples == null) {
            multiples = new HashMap<IMapInfo, Number>();
        }

        Number number = null;
        if (!StringUtils.isEmpty(text)) {
            StringBuilder sb = new StringBuilder(text);
            //去掉非数字字符
            for (int i = sb.length() - 1; i > -1; i--) {
                char ch = sb.charAt(i);
                if (ch == '十' || ch == '百' || ch == '千' || ch == '万' || ch == '亿' || ch == '.' || ch == '+' || ch == '-' || Character.isDigit(ch)) {
                    continue;
                } else {
                    sb.delete(i, i + 1);
                }
            }
            text = sb.toString();

            // Example: a unit label such as (万元) strips down to 万 and gives 10000.
            if ("万".equals(text)) {
                number = 10000;
            } else if ("百万".equals(text)) {
                number = 100 * 10000;
            } else if ("千万".equals(text)) {
                number = 1000 * 10000;
            } else if ("亿".equals(text)) {
                number = 10000 * 10000;
            } else if ("十亿".equals(text)) {
                // 10000 * 10000 * 10 is 1,000,000,000, still inside int range; the next case uses
                // 100L because 10,000,000,000 is not.
                number = (10000 * 10000) * 10;
            } else if ("百亿".equals(text)) {
                number = (10000 * 10000) * 100L;
            } else if ("百".equals(text)) {
                number = 100;
            } else if ("千".equals(text)) {
                number = 1000;
            } else if ("十".equals(text)) {
                number = 10;
            } else {
                // Example: x1000 strips to 1000 and becomes Integer 1000; 2.5 fails Integer
                // parsing and becomes Double 2.5.
                if (text.length() == 0) {
                    number = 1;
                } else {
                    try {
                        number = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        try {
                            number = Double.parseDouble(text);
                        } catch (NumberFormatException e1) {
                            System.err.println(this.toString() + " set invalid multiple: " + text);
                            logger.error(this.toString() + " set invalid multiple: " + text);
                        }
                    }
                }
            }
        } else {
            number = 1;
        }
        multiples.put(item, number);

    }

    /**
     * 判断工作表是否需要导出，未指定工作表列表时全部导出
     */
    private boolean isExportedSheet(String sheetName) {
        return sheetNames == null || sheetNames.size() == 0 || sheetNames.contains(sheetName);

    }

    /**
     * 根据tableName查询数据后展开为DataContext
     *
     * @param tableName
     * @return
     */
    private List<DataContext> expandContexts(String tableName, DataContext initializeContext, boolean group) {
        // Each row becomes a child context that records the table and that row, so queryRows gives
        // items of that table the row itself. With no rows the list holds only the initial
        // context, so the sheet is filled once with it.
        List<DynaBean> rows = loadTableRows(tableName, initializeContext, group);
        List<DataContext> contexts = new ArrayList<DataContext>();
        if (rows != null && rows.size() > 0) {
            for (DynaBean row : rows) {
                DataContext context = new DataContext(initializeContext, tableName, row);
                contexts.add(context);
            }
            return contexts;
        }

        contexts.add(initializeContext);
        return contexts;
    }

    /**
     * 根据表名称获取行数据
     *
     * @param tableName
     * @return
     */
    private List<DynaBean> queryRows(String tableName, DataContext dataContext) {
        // A sheet expanded over its table reads that table's row of its own context.
        if (dataContext != null && dataContext.thisRow != null && tableName.equals(dataContext.tableName)) {
            // Example: in a context for one row of a table named items, items.name reads that row
            // instead of the first row of the whole table.
            return Collections.singletonList(dataContext.thisRow);
        }
        // Without a matching context row the cached rows of the whole table are returned and
        // callers choose the row.
        return loadTableRows(tableName, dataContext, false);
    }

    /**
     * 根据表名或视图名查询对应行数据集，结果按表名缓存
     *
     * @param tableName   表名或视图名
     * @param dataContext 数据上下文
     * @param multiRow    是否多行
     * @return List<DynaBean>
     */
    private List<DynaBean> loadTableRows(String tableName, DataContext dataContext, boolean multiRow) {
        // Rows are cached by table name only. Callers that need fresh rows for another parent row
        // must evict the entry first, as pop and setActiveRow do.
        List<DynaBean> rows = rowCache.get(tableName);
        // A cached empty list counts as a hit, so a table with no rows is not queried again until
        // it is evicted.
        if (rows != null) {
            return rows;
        }
        String sql = null;
        QViewConfig aview = null;
        // The view lookup, null result included, is remembered per name.
        if (!this.viewConfigCache.containsKey(tableName)) {
            aview = dbReader.findQView(tableName);
            if (aview != null) {
                sql = aview.getSql();
            }
            viewConfigCache.put(tableName, aview);
        } else {
            aview = viewConfigCache.get(tableName);
            if (aview != null) {
                sql = aview.getSql();
            }
        }

        // Without a view, the query comes from the name: my_agency joins agencies to the report's
        // company, this is served by buildThisRow without any query, and other names select the
        // whole table with a filter chosen below.
        if (sql == null) {
            if ("my_agency".equals(tableName)) {
                sql = "select ag.* from cr_agency ag, cr_company comp where ag.agency_id = comp.agency_id and comp.comp_id = :COMP_ID";
            }

            // The pseudo table this is cached by buildThisRow and returned before any reader call.
            if ("this".equals(tableName)) {
                return buildThisRow();
            }
            if (sql == null) {
                StringBuilder b = new StringBuilder();
                b.append("SELECT * FROM ").append(tableName);
                // For the pof, hof and hof_os app keys, pof_stock_info is filtered by stock code
                // and company id.
                if ((("pof".equals(SystemConfig.getAppKey()) || "hof".equals(SystemConfig.getAppKey()) || "hof_os".equals(SystemConfig.getAppKey())) && "pof_stock_info".equals(tableName))) {
                    b.append(" WHERE stock_code = :STOCK_CODE and company_id = :COMP_ID ");
                } else if ("cr_company".equalsIgnoreCase(tableName)) {
                    b.append(" WHERE comp_id = :COMP_ID");
                } else if ("pof".equals(SystemConfig.getAppKey()) || "hof".equals(SystemConfig.getAppKey()) || "hof_os".equals(SystemConfig.getAppKey())) {
                    // For those app keys other tables are filtered by REPORT_ID when the table has
                    // that column and a data report id is set, and get no filter otherwise; the
                    // company filter is used only when the column set could not be read.
                    Set<String> columns = dbReader.getTableColumns(tableName, aview != null ? aview.getDataSource() : null);
                    if (columns != null) {
                        boolean where = true;
                        if (!StringUtils.isEmpty(qViewParams.getDataReportId()) && columns.contains("REPORT_ID")) {
                            b.append(where ? " WHERE " : " AND ").append(" REPORT_ID = :DATA_REPORT_ID");
                            where = false;
                        }
                    } else {
                        b.append(" WHERE comp_id = :COMP_ID");
                    }
                } else {
                    b.append(" WHERE comp_id = :COMP_ID");
                }
                sql = b.toString();
            }
        } else {
            // A view with its own SQL gives an empty, cached list when only base information is
            // being initialised; tables without a view are still queried.
            if (qViewParams.isOnlyInitBaseInfo()) {
                rows = new ArrayList<DynaBean>(0);
                rowCache.put(tableName, rows);
                return rows;
            }
        }

        // This processor is handed to the reader before every query, alongside qViewParams and the
        // view's data source.
        dbReader.setParamGetter(this);
        RowSetDynaClass rsdc = dbReader.queryByParams(sql, qViewParams, aview != null ? aview.getDataSource() : null);

        // A null result is cached as an empty list, so no caller gets null from here.
        if (rsdc == null) {
            rows = new ArrayList<DynaBean>(0);
        } else {
            rows = rsdc.getRows();
        }

        rowCache.put(tableName, rows);
        return rows;
    }

    /**
     * 生成当前报告的基本信息行（表名"this"）
     *
     * @return
     */
    private List<DynaBean> buildThisRow() {
        // Builds the single row of the pseudo table this from the report and its schedule.
        // report_year is the first four characters of the short end date, and the board month is
        // parsed from characters 5 and 6, so a yyyy-MM-dd form is expected. Fields stay absent
        // when their dates are null, and the list is cached under this.
        List<DynaBean> rows = new ArrayList<DynaBean>();
        DynaBean current = new LazyDynaBean();
        current.set("comp_id", _report.getCompId());
        current.set("report_name", _report.getName());
        Date date = _report.getEndDate();
        if (date != null) {
            String sdate = DateUtil.toShortDate(date);
            current.set("report_year", sdate.substring(0, 4));
            current.set("report_end_date", sdate);
        }

        if (reportSchedule != null) {
            date = reportSchedule.getDirectorsHeld();
            if (date != null) {
                String sdate = DateUtil.toShortDate(date);
                current.set("year_of_bod", DateUtil.getChineseYear(sdate.substring(0, 4)));
                current.set("month_of_bod", DateUtil.getChineseMonth(Integer.parseInt(sdate.substring(5, 7))));
            }

            date = reportSchedule.getFieldDay();
            if (date != null) {
                current.set("report_start_date", DateUtil.toShortDate(date));
            }
        }
        rows.add(current);
        rowCache.put("this", rows);
        return rows;
    }

    /**
     * 读取参数视图的行数据，供查询参数使用。
     *
     * @param queryCodes
     */
    private void loadViewParams(String[] queryCodes) {
        // Queries each parameter view by its lowercase code without a context and keeps the rows
        // in qviewRows: a one-row view adds the bean, a multi-row view adds the whole list and
        // prints a warning, and an empty view adds nothing. The cache entry is removed right
        // after, so later table reads of that name query again. A failure stops the remaining
        // codes and is printed.
        List<DynaBean> vrows = null;
        try {
            if (qviewRows == null) {
                qviewRows = new ArrayList<Object>();
            }
            for (String qcode : queryCodes) {
                // Rows added earlier in this loop are already in qviewRows when the next code is
                // queried.
                vrows = queryRows(qcode.toLowerCase(), null);
                rowCache.remove(qcode.toLowerCase());
                if (vrows != null && vrows.size() > 0) {
                    if (vrows.size() == 1) {
                        qviewRows.add(vrows.get(0));
                    } else {
                        qviewRows.add(vrows);
                        System.err.println("congig.properties -> qview_params:" + qcode + " return " + vrows.size() + " rows, MUST return 1 row.");
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public OutputResult execute(Connection conn) throws SQLException {
        // The connection backs the DbReader for the whole export.
        return exportReport(conn);
    }

    @Override
    public Object get(String param) {
        // Resolves a parameter from the view rows, lowercasing the name. Views are checked in load
        // order and the first non-null value wins. For a multi-row view the last row decides
        // whether the name exists: a name ending in '?' returns every non-null value of that
        // column across the rows as a list, otherwise the last row's value is returned. Example:
        // NAME? collects name from all rows. Null is returned when nothing matches or on any
        // error.
        try {
            if (qviewRows == null || param == null) {
                return null;
            }
            param = param.toLowerCase();

            if (qviewRows != null) {
                boolean listParam = param.endsWith("?");//针对同一字段的不同行的字段合并
                if (listParam) {
                    param = param.substring(0, param.length() - 1);
                }

                for (int i = 0, count = qviewRows.size(); i < count; i++) {
                    Object vrow = qviewRows.get(i);
                    if (vrow instanceof DynaBean) {
                        DynaBean bean = (DynaBean) vrow;
                        if (bean.contains(param, "")) {
                            Object v = bean.get(param);
                            if (v != null) {
                                return v;
                            }
                        }
                    } else {
                        List<DynaBean> beans = (List<DynaBean>) vrow;
                        if (beans.get(beans.size() - 1).contains(param, "")) {
                            if (listParam) {
                                List<Object> values = new ArrayList<Object>();
                                for (DynaBean bean : beans) {
                                    Object v = bean.get(param);
                                    if (v != null) {
                                        values.add(v);
                                    }
                                }
                                if (values.size() > 0) {
                                    return values;
                                }
                            } else {
                                Object v = beans.get(beans.size() - 1).get(param);
                                if (v != null) {
                                    return v;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The context, period and instance accessors return null here; the scheme, identifier and end
     * date this export uses live in reportSetting and in the setting given to the bridge.
     */
    @Override
    public ProcessContext getProcessContext() {
        return null;
    }

    @Override
    public String getDefaultScheme() {
        return null;
    }

    @Override
    public String getDefaultIdentifier() {
        return null;
    }

    @Override
    public String getPeriodEndDate() {
        return null;
    }

    @Override
    public ContextElementType getDefaultContextElement() {
        return null;
    }


    @Override
    public String getPeriodStartDate() {
        return null;
    }

    @Override
    public String getCurrentPeriodDurationContextId() {
        return null;
    }

    @Override
    public String getCurrentPeriodInstantContextId() {
        return null;
    }

    @Override
    public String[] getCellNames(Cell cell) {
        // Returns the defined names covering a cell. The first call for a sheet builds that
        // sheet's cell-to-names map from every name on that sheet, creating cells as it goes;
        // later calls only look up. A cell with no name falls back to the tag of a SpreadJS cell
        // when the tag is a String, and gives null otherwise.
        if (cell == null) {
            return null;
        }

        Sheet sheet = cell.getSheet();
        String sheetName = sheet.getSheetName();//All cell on the same sheet
        loadNames(sheet.getWorkbook());

        if (cellNameMap == null) {
            cellNameMap = new HashMap<String, Map<Cell, Object>>();
        }

        // Maps are keyed by sheet name and built once per name.
        Map<Cell, Object> cellToNameMap = cellNameMap.get(sheet.getSheetName());
        if (cellToNameMap == null) {
            cellToNameMap = new HashMap<Cell, Object>();
            cellNameMap.put(sheet.getSheetName(), cellToNameMap);

            for (Name n : nameMap.values()) {
                String nameSheetName = null;
                try {
                    // Names whose sheet cannot be determined are skipped.
                    nameSheetName = n.getSheetName();
                } catch (Throwable err) {
                    continue;
                }
                if (nameSheetName.equals(sheetName)) {
                    String rng = n.getRefersToFormula();
                    try {
                        if (rng != null) {
                            // The area is parsed for the spreadsheet version of the workbook
                            // field, which loadNames above has just set to this sheet's workbook.
                            mapCellsToName(n, sheet, new AreaReference(rng, this.workbook.getSpreadsheetVersion()), cellToNameMap);
                        }
                    } catch (IllegalArgumentException e) {
                        // A non-contiguous reference is split into contiguous areas, each mapped
                        // to the same name; parts that still cannot be parsed are ignored.
                        if (!AreaReference.isContiguous(n.getRefersToFormula())) {
                            //不连续区域按各连续区域分别处理
                            try {
                                AreaReference[] refs = AreaReference.generateContiguous(rng);
                                for (AreaReference ref : refs) {
                                    mapCellsToName(n, sheet, ref, cellToNameMap);
                                }
                            } catch (IllegalArgumentException e_1) {
                                //无法解析的区域忽略
                            }
                        }
                    }

                }

            }
        }

        // get cell names
        Object name = cellToNameMap.get(cell);
        if (name == null) {
            //SpreadJS单元格通过tag属性映射名称
            if (cell instanceof SpreadCell && ((SpreadCell) cell).getTag() != null && ((SpreadCell) cell).getTag() instanceof String) {
                return new String[]{(String) ((SpreadCell) cell).getTag()};
            }
            return null;
        }
        if (name instanceof String) {
            return new String[]{(String) name};
        }

        // Otherwise the entry is the list built by mapCellsToName for a cell under several names.
        ArrayList<String> nameList = (ArrayList<String>) name;
        return nameList.toArray(new String[]{});
    }


    @Override
    public XbrlInstance getXbrlInstance() {
        return null;
    }


    @Override
    public Map<QName, List<Fact>> getAllFacts() {
        return null;
    }


    @Override
    public WorkbookMapping getMapping() {
        // The mapping loaded in exportReport; null before an export has loaded one.
        return this.mapping;
    }

    @Override
    public XbrlStorage getStorage() {
        return null;
    }

    @Override
    public Set<Fact> getInapplicableFacts() {
        return null;
    }

    @Override
    public TaxonomySet getTaxonomySet() {
        return null;
    }

    @Override
    public Object getParameterValue(String paramId) {
        return null;
    }

    /**
     * Stack of tuple rowsets for one data context, with the top as the active rowset. A context
     * made by expandContexts also carries its parent, the table it was expanded over and its row,
     * which queryRows returns for that table. Popping evicts the cached rows of the popped table
     * and its nested tables.
     */
    private class DataContext extends Stack<TupleRowset> {
        DataContext parent;
        String tableName;
        DynaBean thisRow;
        private static final long serialVersionUID = 1L;
        private TupleRowset activeTupleRowset;

        DataContext() {
            super();
        }

        DataContext(DataContext parent, String tableName, DynaBean thisRow) {
            super();
            this.parent = parent;
            this.tableName = tableName;
            this.thisRow = thisRow;
        }

        /**
         * Matches by identity, searching from the bottom of the stack.
         */
        TupleRowset getTupleRows(ITuple tuple) {
            for (Enumeration<TupleRowset> enu = this.elements(); enu.hasMoreElements(); ) {
                TupleRowset row = enu.nextElement();
                if (row.tuple == tuple) {
                    return row;
                }
            }
            return null;
        }

        /**
         * True only for a table listed as nested in the active rowset and different from that
         * rowset's own table; fillItem and fillTextValue then read row 0.
         */
        boolean isEmbedTable(String tableName) {
            if (this.activeTupleRowset != null && activeTupleRowset.nestedTables != null) {
                if (!StringUtils.equals(tableName, activeTupleRowset.tableName)) {
                    return activeTupleRowset.nestedTables.contains(tableName);
                }
            }
            return false;
        }

        public TupleRowset getActiveTuple() {
            return activeTupleRowset;
        }

        @Override
        public TupleRowset push(TupleRowset item) {
            this.activeTupleRowset = item;
            return super.push(item);
        }

        @Override
        public synchronized TupleRowset pop() {
            // Eviction makes the next read of the popped table, or of any table nested in it,
            // query the database again.
            TupleRowset tuple = super.pop();
            if (tuple != null) {
                rowCache.remove(tuple.tableName);
                if (tuple.nestedTables != null && tuple.nestedTables.size() > 0) {
                    for (String n : tuple.nestedTables) {
                        rowCache.remove(n);
                    }
                }
                if (super.isEmpty()) {
                    this.activeTupleRowset = null;
                } else {
                    this.activeTupleRowset = super.peek();
                }
            }
            return tuple;
        }
    }

    /**
     * Rows of one tuple's table, with the tables nested in it and the row currently being filled;
     * setActiveRow evicts cached rows that belonged to the previous row.
     */
    private class TupleRowset extends ArrayList<DynaBean> {
        private static final long serialVersionUID = 1L;
        final IMapInfo tuple;
        final String tableName;
        private List<String> nestedTables;
        DynaBean activeRow;

        void addNestedTable(String table) {
            // Empty names, the rowset's own table and duplicates are ignored.
            if (!StringUtils.isEmpty(table) && !StringUtils.equals(table, tableName)) {
                if (nestedTables == null) {
                    nestedTables = new ArrayList<String>();
                }
                if (!nestedTables.contains(table)) {
                    nestedTables.add(table);
                }
            }
        }

        TupleRowset(IMapInfo tuple, String tableName, List<DynaBean> rows) {
            this.tuple = tuple;
            this.tableName = tableName;
            // The given rows are added to this list; the argument list itself is not kept.
            super.addAll(rows);
        }

        /**
         * Selects a row, or null past the end, evicts nested tables from the cache, and pops from
         * the root dataContext every rowset above this one, evicting their tables too. Example:
         * with A, B and C on the stack, A.setActiveRow pops C and then B, since back is 3 - (0 +
         * 1) = 2. Nothing is popped when this rowset is not on the root stack or is already on
         * top.
         */
        void setActiveRow(int row) {
            activeRow = null;
            if (row < this.size()) {
                activeRow = this.get(row);
            }
            if (nestedTables != null) {
                for (String n : nestedTables) {
                    rowCache.remove(n);
                }
            }

            DataContext dc = dataContext;
            if (dc != null) {
                boolean find = false;
                int back = 0;
                for (int i = dc.size() - 1; i > -1; i--) {
                    if (this == dc.get(i)) {
                        back = dc.size() - (i + 1);
                        find = true;
                        break;
                    }
                }

                if (find && back > 0) {
                    for (int i = 0; i < back; i++) {
                        TupleRowset last = dc.pop();
                        if (last != null && !StringUtils.isEmpty(last.tableName)) {
                            rowCache.remove(last.tableName);
                            System.out.println("REMOVE: " + last.tableName + " - " + row + "@" + this.tableName);
                        }
                    }
                }
            }
        }
    }

}

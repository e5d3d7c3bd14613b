/*
 * Holds the settings shared by report exporters and turns them into output directories and file
 * names. fileNameType picks, via OutPutFormat, between the FISP and CISP naming schemes, an empty
 * PF name, or failure, and CISP also adds a type/period/company directory level. Name parts are
 * read from task, regulator, entity-code, version and report-type tables through
 * reportService.findBySql, taking the first row of each query. getDataPath and getTmpPath store
 * their results in the dataPath and tmpPath fields, and createDataFileToZip works on tmpPath, so
 * getTmpPath must run before a zip is built.
 */
package net.obsavex.html.output.service.impl;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.html.output.service.OutPutFormat;
import net.obsavex.html.output.util.FileToZipUtil;
import net.obsavex.html.output.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.util.IniReader;

public class Db2ExportProcessor {
	/** 数据存储路径 */
	protected String dataHome;
	/** 数据中心id **/
	protected String dcId;
	/** 是否ZIP输出 */
	protected boolean isZip;
	/** 文件名格式 fisp / cisp / pf **/
	protected String fileNameType;
	/** 模板路径 **/
	protected String templatePath;
	/** 报表定时任务处理 service **/
	protected CrReportScheduleServiceI scheduleService;
	/** 公司 service **/
	protected CrCompanyServiceI companyService;
	/** 配置读取 **/
	protected IniReader iniReader;
	/** 报表输出路径 */
	protected String dataPath;
	/** zip文件 路径 **/
	protected String tmpPath;
	/** 报表对象 */
	protected CrReport _report;
	/** 报表service */
	protected CrReportServiceI reportService;

	/** 任务周期 **/
	protected String taskPeriod;

	public String getDcId() {
		return dcId;
	}

	public void setDcId(String dcId) {
		this.dcId = dcId;
	}

	public boolean isZip() {
		return isZip;
	}

	public void setZip(boolean isZip) {
		this.isZip = isZip;
	}

	public String getFileNameType() {
		return fileNameType;
	}

	public void setFileNameType(String fileNameType) {
		this.fileNameType = fileNameType;
	}

	public IniReader getIniReader() {
		return iniReader;
	}

	public void setIniReader(IniReader iniReader) {
		this.iniReader = iniReader;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	/**
	 * dataHome is read from the api.data.home setting once, at construction; when empty, paths
	 * fall back to ReportUtil's per-report data path.
	 */
	public Db2ExportProcessor(CrReport report, CrReportServiceI reportService) {
		this._report = report;
		this.reportService = reportService;
		this.dataHome = SystemConfig.getInstance().getString("api.data.home");
	}

	/**
	 * 获取 输出路径
	 */
	public String getDataPath() {
		// Rebuilt and stored in dataPath on every call; with dataHome set the result is dataHome
		// plus a separator plus basePath, so CISP output gains TYPE/PERIOD/COMP/ beneath it.
		if (StringUtils.isNotEmpty(dataHome)) {
			dataPath = dataHome.concat(File.separator);
		} else {
			dataPath = ReportUtil.getDataPath(_report);
		}
		// 处理分层级 特别处理
		String basePath = basePath();
		if (StringUtils.isNotEmpty(basePath)) {
			dataPath = dataPath.concat(basePath);
		}
		return dataPath;
	}

	/**
	 * zip 基础
	 */
	public String basePath() {
		// 将文件名格式转换位枚举类型
		OutPutFormat format = OutPutFormat.tryParse(fileNameType);
		// 如果是CISP 处理特殊情况
		if (OutPutFormat.CISP.equals(format)) {
			String split = File.separator;
			// Gives typeCode/periodCode/comId/, e.g. type A, taskPeriod month and company C1 give
			// A/3/C1/; an unrecognised period leaves an empty segment, A//C1/.
			String typeCode = _report.getReportType();
			// CompId为空的时候,使用股票代码
			String comId = _report.getCompId();
			if (StringUtils.isEmpty(comId)){
				comId = _report.getStockCode();
			}
			String tPeriods = this.periodToCode(taskPeriod);
			return typeCode.concat(split).concat(tPeriods).concat(split).concat(comId).concat(split);
		} else if (OutPutFormat.FISP.equals(format)) {
			// 不输出文件夹目录
			return "";
		} else if (OutPutFormat.PF.equals(format)) {
			// 不输出文件夹目录
			return "";
		}
		// DEFAULT, like FISP and PF, adds no directory level.
		return "";
	}

	/**
	 * 输出路径
	 */
	public String exportPath() {
		String exportPath = "";
		// Unlike getDataPath there is no ReportUtil fallback: with dataHome empty the result is
		// just basePath, or an empty string outside CISP.
		if (StringUtils.isNotEmpty(dataHome)) {
			exportPath = dataHome.concat(File.separator);
		}
		// 处理分层级 特别处理
		String basePath = basePath();
		if (StringUtils.isNotEmpty(basePath)) {
			exportPath += basePath;
		}
		return exportPath;
	}

	/**
	 * 数据打zip包 路径
	 */
	public String getTmpPath() {
		if (StringUtils.isEmpty(tmpPath)) {
			// Computed once and cached: the first call fixes a directory named by the current
			// millisecond time under getDataPath, also refreshing dataPath, and later calls reuse
			// it.
			tmpPath = getDataPath().concat(File.separator).concat(Long.toString(new Date().getTime())).concat(File.separator);
		}
		return tmpPath;
	}

	/**
	 * 生成压缩文件，压缩 tmpPath 目录后删除该目录
	 *
	 * @param attachFiles 需要一并复制到压缩目录的附加文件名
	 * @param sourcePath 待压缩目录（未使用，实际压缩 tmpPath）
	 * @param targetZip 输出的zip文件路径
	 */
	protected void createDataFileToZip(List<String> attachFiles, String sourcePath, String targetZip) {
		try {
			// 附加文件所在的数据目录
			String fromDataPath = ReportUtil.getDataPath(_report);

			// Attachments are read from the per-report data path and copied under the same name
			// into tmpPath; names whose source file does not exist are skipped.
			if (attachFiles != null && attachFiles.size() > 0) {
				// 将存在的附加文件复制到zip文件目录
				for (int i = 0; i < attachFiles.size(); i++) {
					String copyFromNameFile = fromDataPath.concat(File.separator).concat(attachFiles.get(i));
					// tmpPath must already have been set by getTmpPath, since it is used directly
					// here and in the zip and delete steps.
					String copyToNameFile = this.tmpPath.concat(attachFiles.get(i));
					File copyFromFile = new File(copyFromNameFile);
					if (copyFromFile.exists()) {
						FileUtil.saveAsFile(copyFromNameFile, copyToNameFile);
					}
				}
			}

			FileToZipUtil.zipMultiFile(this.tmpPath, targetZip, false);
		} finally {
			try {
				// Runs whether or not zipping succeeds, so the temporary directory and every file
				// placed in it are removed; a delete failure is only printed.
				FileUtil.deleteFile(tmpPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取 写出文件格式
	 *
	 * @throws IllegalAccessException 文件名格式不正确或所需编码为空时
	 */
	protected String fileNameFormat() throws IllegalAccessException {
		// 将文件名格式转换位枚举类型
		OutPutFormat format = OutPutFormat.tryParse(fileNameType);
		// 如果是CISP 处理特殊情况
		if (OutPutFormat.CISP.equals(format)) {
			// CISP and FISP names throw IllegalAccessException when a lookup comes back empty; PF
			// yields an empty name, and any other value, including an unset fileNameType, throws.
			return this.cispFileName();
		} else if (OutPutFormat.FISP.equals(format)) {
			return this.fispFileName();
		} else if (OutPutFormat.PF.equals(format)) {
			return "";
		} else {
			throw new IllegalAccessException("直连通道中设置的文件名格式不正确，请核对");
		}
	}

	/**
	 * FISP 文件名
	 */
	private String fispFileName() throws IllegalAccessException {
		// 数据源编码
		String regulatorCode = "";
		// 业务主体标识
		String companyId = "";
		// 传输频度编码
		String codePeriods = "";
		// 查询任务与机构模板的关联数据
		Map<String, Object> taskTpl = this.getTaskTpl();
		// With no task-template row every code stays empty and the regulator-code check below
		// throws.
		if (taskTpl != null) {
			String supId = (String) taskTpl.get("SUP_ID");
			// 机构
			Map<String, Object> regulator = queryRegulator(supId);
			// 机构码
			regulatorCode = (String) regulator.get("REGULATOR_CODE");
			// 机构实体编码
			companyId = this.queryEntityCode((String) regulator.get("REGULATOR_ID"));

			// The period code comes from this processor's taskPeriod, e.g. regulator R, entity E,
			// type T, month and version 02 give R-E_T_V01_3_<yyyyMMdd>_02_Z before execute
			// uppercases it.
			codePeriods = this.periodToCode(taskPeriod);
		}
		// 报表类型
		String typeCode = _report.getReportType();
		// SN版本号
		String snCode = this.nextVersion();
		// 时点编码
		String datePart = DateUtil.dateToString(_report.getEndDate(), "yyyyMMdd");
		// 数据源编码
		if (StringUtils.isEmpty(regulatorCode))
			throw new IllegalAccessException("数据源编码为空");
		// 业务主体标识
		if (StringUtils.isEmpty(companyId))
			throw new IllegalAccessException("报送机构编码为空");
		// 传输频度编码
		if (StringUtils.isEmpty(codePeriods))
			throw new IllegalAccessException("传输频度为空");
		// 数据源编码-报送机构编码_报表类型_V01_传输频度_时点编码_版本号_Z
		return regulatorCode + "-" + companyId + "_" + typeCode + "_V01_" + codePeriods + "_" + datePart + "_" + snCode + "_" + "Z";
	}

	/**
	 * CISP 文件名
	 *
	 * @return 要输出文件的名称
	 */
	private String cispFileName() throws IllegalAccessException {
		// 数据源编码
		String regulatorCode = "";
		// 查询任务与机构模板的关联数据
		Map<String, Object> taskTpl = this.getTaskTpl();
		// Only REGULATOR_CODE is needed here; e.g. code R, type name N and report name X give
		// R-N-X.
		if (taskTpl != null) {
			String supId = (String) taskTpl.get("SUP_ID");
			// 机构
			Map<String, Object> regulator = this.queryRegulator(supId);
			// 机构码
			regulatorCode = (String) regulator.get("REGULATOR_CODE");
		}
		if (StringUtils.isEmpty(regulatorCode)) {
			throw new IllegalAccessException("数据源编码为空");
		}
		String typeName = queryReportTypeName();
		if (StringUtils.isEmpty(typeName))
			throw new IllegalAccessException("报告类型名称为空");
		// 文件名使用 数据源编码-报告类型名称-报表名称
		return regulatorCode + "-" + typeName + "-" + _report.getName();
	}

	/**
	 * 获取任务的 模板机构关联
	 *
	 * @return 第一条关联数据，没有时为 null
	 */
	protected Map<String, Object> getTaskTpl() {
		// Joins the report's task to its template to find the SUP_ID; with no ORDER BY, the row
		// used when several match is whichever the query returns first.
		String sql = "SELECT B.SUP_ID FROM CR_TASK A,CR_TASK_TPL B WHERE A.TPL_ID = B.TPL_ID AND A.TASK_ID =:taskId";
		Map<String, Object> params = new HashMap<>();
		params.put("taskId", this._report.getTaskId());
		List<Map<String, Object>> list = this.reportService.findBySql(sql, params);
		Map<String, Object> theMap = null;
		if (list != null && list.size() > 0) {
			theMap = list.get(0);
		}
		return theMap;
	}

	/**
	 * 查询实体机构编码
	 *
	 * @param regulatorId 机构id
	 * @return 实体编码，没有时为空串
	 */
	private String queryEntityCode(String regulatorId) {
		// Keyed by the report's compId together with the regulator; unlike basePath there is no
		// stock-code fallback.
		if (StringUtils.isEmpty(regulatorId))
			return "";
		String sql = "SELECT ENTITY_CODE FROM CR_COMPANY_ENTITY_CODE WHERE COMPANY_ID = :companyId AND REGULATOR_ID = :regulatorId";
		Map<String, Object> params = new HashMap<>();
		params.put("companyId", this._report.getCompId());
		params.put("regulatorId", regulatorId);
		List<Map<String, Object>> list = this.reportService.findBySql(sql, params);

		String entityCode = "";
		if (list != null && list.size() > 0) {
			Map<String, Object> theMap = list.get(0);
			entityCode = (String) theMap.get("ENTITY_CODE");
		}
		return entityCode;
	}

	/**
	 * 查询采集机构
	 *
	 * @param supId 机构模板关联的 SUP_ID
	 * @return 机构数据，没有时为空 Map
	 */
	private Map<String, Object> queryRegulator(String supId) {
		// Returns an empty map rather than null when supId is empty or nothing matches, so callers
		// read null codes and the emptiness checks reject them.
		Map<String, Object> theMap = new HashMap<String, Object>();
		if (StringUtils.isEmpty(supId))
			return theMap;
		String sql = "SELECT REGULATOR_NAME,REGULATOR_CODE,REGULATOR_ID FROM CR_REGULATOR WHERE SUP_ID = :supId";
		Map<String, Object> params = new HashMap<>();
		params.put("supId", supId);
		List<Map<String, Object>> list = this.reportService.findBySql(sql, params);
		if (list != null && list.size() > 0) {
			theMap.putAll(list.get(0));
		}
		return theMap;
	}

	/**
	 * 下一个版本号码
	 *
	 * @return 两位及以上的版本号
	 */
	private String nextVersion() {
		String version = "";
		// Looks only at versions recorded today for this report; it reads the maximum and does not
		// record a new one.
		String sql = "SELECT MAX(VERSION) AS VERSION FROM CR_REPORT_VERSION WHERE REPORT_ID = :reportId AND CREATE_DATE = :createDate";
		Map<String, Object> params = new HashMap<>();
		params.put("reportId", _report.getId());
		params.put("createDate", DateUtil.getNowDateShort());
		// 如果找不到 每日版本号为 空的则赋值为 01
		List<Map<String, Object>> data = this.reportService.findBySql(sql, params);
		if (data != null && data.size() > 0) {
			Object maxVersion = data.get(0).get("VERSION");
			// Only Integer or String values are read; any other type, such as a Long, counts as no
			// version and yields 01.
			if (maxVersion instanceof Integer) {
				version = ((Integer) maxVersion).toString();
			}else if(maxVersion instanceof String){
				version = (String) maxVersion;
			}
		}
		String nextVersion = "";
		if (StringUtils.isNotEmpty(version)) {
			// Pads to two digits: a max of 1 gives 02, 9 gives 10, 12 gives 13; a non-numeric
			// string makes parseInt throw NumberFormatException.
			int iver = Integer.parseInt(version) + 1;
			if (iver < 10) {
				nextVersion = "0" + iver;
			} else {
				nextVersion = iver + "";
			}
		} else {
			nextVersion = "01";
		}
		return nextVersion;
	}

	public String getTaskPeriod() {
		return taskPeriod;
	}

	public void setTaskPeriod(String taskPeriod) {
		this.taskPeriod = taskPeriod;
	}

	/**
	 * 将定时任务类型转化位数字
	 *
	 * @param taskPeriod 任务周期
	 * @return 周期编码，无法识别时为空串
	 */
	private String periodToCode(String taskPeriod) {
		// Matching is case-sensitive, unlike OutPutFormat.tryParse, so "Month" gives an empty
		// code.
		if (StringUtils.isEmpty(taskPeriod)) {
			return "";
		} else if ("day".equals(taskPeriod)) {
			return "1";
		} else if ("week".equals(taskPeriod)) {
			return "2";
		} else if ("month".equals(taskPeriod)) {
			return "3";
		} else if ("season".equals(taskPeriod)) {
			return "4";
		} else if ("half_year".equals(taskPeriod)) {
			return "5";
		} else if ("year".equals(taskPeriod)) {
			return "6";
		} else if ("once".equals(taskPeriod)) {
			return "7";
		} else {
			return "";
		}
	}

	/**
	 * 查询报表类型名称
	 * 
	 * @return 类型名称，没有时为空串
	 */
	private String queryReportTypeName() {
		String reportTypeStr = "";
		String sql = " SELECT TYPE_NAME FROM CR_REPORT_TYPE WHERE TYPE_CODE = :typeCode ";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("typeCode", this._report.getReportType());
		List<Map<String, Object>> reportTypes = this.reportService.findBySql(sql, params);
		// Uses the first matching row; a non-String TYPE_NAME is ignored and leaves the empty
		// result, which cispFileName rejects.
		if (reportTypes != null && reportTypes.size() > 0) {
			Object typeName = reportTypes.get(0).get("TYPE_NAME");
			//仅支持string格式处理
			if(typeName instanceof String){
				reportTypeStr = (String) typeName;
			}
		}
		return reportTypeStr;
	}
}

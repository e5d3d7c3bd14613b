// Stand-in for the platform's report service: reads CR_REPORT and CR_TEMPLATE over JDBC.
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.CrReportServiceI;

import org.hibernate.jdbc.ReturningWork;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CrReportServiceImpl implements CrReportServiceI {

    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    @Override
    public CrReport getById(String reportId) {
        String sql = "SELECT R.*, T.RELATIVE_PATH, T.REPORT_TYPE AS TEMPLATE_TYPE FROM CR_REPORT R "
                + "LEFT JOIN CR_TEMPLATE T ON T.TEMPLATE_ID = R.TEMPLATE_ID WHERE R.REPORT_ID = :reportId";
        return DataAccessUtils.singleResult(jdbc.query(sql, params("reportId", reportId), (rs, i) -> {
            CrTemplate template = new CrTemplate();
            template.setRelativePath(rs.getString("RELATIVE_PATH"));
            template.setReportType(new CrReportType(rs.getString("TEMPLATE_TYPE")));
            CrReport report = new CrReport();
            report.setId(rs.getString("REPORT_ID"));
            report.setName(rs.getString("REPORT_NAME"));
            report.setTaskId(rs.getString("TASK_ID"));
            report.setTemplateId(template);
            report.setCompId(rs.getString("COMP_ID"));
            report.setStockCode(rs.getString("STOCK_CODE"));
            report.setReportType(rs.getString("REPORT_TYPE"));
            report.setEndDate(rs.getDate("END_DATE"));
            report.setBulletinNo(rs.getString("BULLETIN_NO"));
            report.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            return report;
        }));
    }

    @Override
    public List<Map<String, Object>> findBySql(String sql, Map<String, Object> params) {
        return jdbc.queryForList(sql, params);
    }

    @Override
    public <T> T doReturningWork(ReturningWork<T> work) {
        return jdbc.getJdbcTemplate().execute((ConnectionCallback<T>) work::execute);
    }

    @Override
    public Date getReportStartDate(String reportId, String taskId) {
        Map<String, Object> params = params("reportId", reportId);
        params.put("taskId", taskId);
        return DataAccessUtils.singleResult(jdbc.queryForList(
                "SELECT START_DATE FROM CR_REPORT WHERE REPORT_ID = :reportId AND TASK_ID = :taskId", params, Date.class));
    }

    @Override
    public List<String> getAttachedFiles(String reportId, String dataPath) {
        List<String> names = new ArrayList<String>();
        File[] files = new File(dataPath).listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }

    static Map<String, Object> params(String name, Object value) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(name, value);
        return params;
    }
}

// Stand-in for the platform's report schedule service: reads CR_REPORT_SCHEDULE over JDBC.
package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CrReportScheduleServiceImpl implements CrReportScheduleServiceI {

    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    @Override
    public CrReportSchedule getById(String reportId) {
        return DataAccessUtils.singleResult(jdbc.query(
                "SELECT DIRECTORS_HELD, FIELD_DAY, DISC_DATE FROM CR_REPORT_SCHEDULE WHERE REPORT_ID = :reportId",
                CrReportServiceImpl.params("reportId", reportId), new BeanPropertyRowMapper<CrReportSchedule>(CrReportSchedule.class)));
    }
}

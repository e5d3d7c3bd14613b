// Stand-in for the platform's company service: reads cr_company over JDBC.
package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CrCompanyServiceImpl implements CrCompanyServiceI {

    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    @Override
    public CrCompany getById(String compId) {
        return DataAccessUtils.singleResult(jdbc.query("SELECT NEEQ_CODE, CREATED_DATE FROM CR_COMPANY WHERE COMP_ID = :compId",
                CrReportServiceImpl.params("compId", compId), new BeanPropertyRowMapper<CrCompany>(CrCompany.class)));
    }
}

// Stand-in for the platform's company service interface: the member this module calls.
package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrCompany;

public interface CrCompanyServiceI {

    CrCompany getById(String compId);
}

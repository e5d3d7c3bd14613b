// Stand-in for the platform's company model, filled from cr_company by CrCompanyServiceImpl.
package net.obsavex.cloud.word.model.report;

import java.util.Date;

public class CrCompany {
    private String neeqCode;
    private Date createdDate;

    public String getNeeqCode() { return neeqCode; }
    public void setNeeqCode(String neeqCode) { this.neeqCode = neeqCode; }
    public Date getCreatedDate() { return createdDate; }
    public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
}

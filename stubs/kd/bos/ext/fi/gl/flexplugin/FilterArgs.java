// Stand-in for the finance extension's flex-filter arguments: org, source, bank orgs and currencies a filter is built for.
package kd.bos.ext.fi.gl.flexplugin;

import java.util.List;
import java.util.Set;

public class FilterArgs {
    private Long orgId;
    private SourceType sourceType;
    private Set<Long> bankOrgIds;
    private List<Long> curIds;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public Set<Long> getBankOrgIds() {
        return bankOrgIds;
    }

    public void setBankOrgIds(Set<Long> bankOrgIds) {
        this.bankOrgIds = bankOrgIds;
    }

    public List<Long> getCurIds() {
        return curIds;
    }

    public void setCurIds(List<Long> curIds) {
        this.curIds = curIds;
    }
}

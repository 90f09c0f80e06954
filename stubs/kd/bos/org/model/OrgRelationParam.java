// Stand-in for the platform's org relation query parameter: the orgs and the view types whose relations are asked.
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

public class OrgRelationParam {
    private List<Long> orgIds = new ArrayList<>();
    private String fromViewType;
    private String toViewType;
    private String directViewType;
    private boolean includeSelf;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}

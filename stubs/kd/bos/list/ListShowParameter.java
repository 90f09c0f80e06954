// Stand-in for the platform's list show parameter: a list of an entity (billFormId) with its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private Object[] selectedRows;
    private long useOrgId;

    /** A list form unless the caller names another (a lookup: bos_listf7). */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The ids of the rows the list opens with selected. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The opener vouches for the user's right to see the bills (no permission check when shown). */
    public void setHasRight(boolean hasRight) {
        setCustomParam("hasright", hasRight);
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    private java.util.List<Long> useOrgIds;

    /** The orgs whose data the list offers. */
    public java.util.List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(java.util.List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final java.util.List<Object> linkQueryPkIds = new java.util.ArrayList<>();

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    /** The list shows only the rows of these primary keys (a link query). */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public java.util.List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }
}

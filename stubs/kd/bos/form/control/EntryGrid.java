// Stand-in for the platform's entry grid: the rows the user selected (else the focused row of its entry, the runner's row command), and the listeners of row clicks, of row data being set and of the grid binding its rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** A grid a plugin makes itself (onGetControl): key and view are set afterwards. */
    public EntryGrid() {
    }

    private final List<Control> items = new ArrayList<>();
    private int pageRow = 100;
    private boolean splitPage;

    /** The grid's column controls. */
    public List<Control> getItems() {
        return items;
    }

    public void setEntryKey(String entryKey) {
        setKey(entryKey);
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** Rows a page (100 unless set). */
    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    /** The rows a page are set: a grid that pages fetches its first page again. */
    public void setPageRows(int pageRows) {
        pageRow = pageRows;
        if (splitPage) {
            onFetchPageData(1, pageRows);
        }
    }

    /** A page of rows is asked for (page number from 1); the stand-in's grid shows its entry's rows as they are. */
    protected boolean onFetchPageData(int startRow, int pageRow) {
        return false;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** The grid's selection. */
    public class EntryState {
        public int[] getSelectedRows() {
            int row = getView().getModel().getEntryCurrentRowIndex(getKey());
            return row < 0 ? new int[0] : new int[] {row};
        }

        /** The focused row (the entry's current row). */
        public int getFocusRow() {
            return getView().getModel().getEntryCurrentRowIndex(getKey());
        }

        /** The column of the focused cell (the last cell clicked or focused), else none. */
        public String getFocusField() {
            return focusField == null ? "" : focusField;
        }
    }

    private String focusField;

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    /** The host: row values are about to be put into a row; the listeners add filters for basedata values. */
    public void fireSetRowData(EntryGridSetRowDataEvent event) {
        for (EntryGridSetRowDataListener listener : setRowDataListeners) {
            listener.entryGridSetRowData(event);
        }
    }

    private final List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<kd.bos.form.control.events.EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    /** The values a row shows, column by column (the row's fields in order). */
    public List<Object> getRowBindValue(kd.bos.form.BindingContext context) {
        List<Object> values = new ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject row = (kd.bos.dataentity.entity.DynamicObject) context.getDataEntity();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : context.getEntityType().getProperties()) {
            values.add(row.get(property.getName()));
        }
        return values;
    }

    /** A property of a column (such as its width "w"), kept on the view (printed by show). */
    public void setColumnProperty(String key, String property, Object value) {
        host.FormView.state(getView(), key, property, String.valueOf(value));
    }

    private final List<kd.bos.form.control.events.SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(kd.bos.form.control.events.SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    /** The host: the user selects these rows; the row-selection listeners hear the change. */
    public void fireSelectRows(int... rows) {
        List<Integer> oldRows = new ArrayList<>();
        for (int row : selectRows) {
            oldRows.add(row);
        }
        List<Integer> newRows = new ArrayList<>();
        for (int row : rows) {
            newRows.add(row);
        }
        selectRows(rows);
        for (kd.bos.form.control.events.SelectRowsEventListener listener : new ArrayList<>(selectRowsListeners)) {
            listener.selectRowsChange(new kd.bos.form.control.events.SelectRowsEvent(this, oldRows, newRows));
        }
    }

    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public List<kd.bos.entity.datamodel.events.PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    /** The grid's columns (the fields of its entry) with their index. */
    public java.util.Map<String, Integer> getDataIndex() {
        java.util.Map<String, Integer> index = new java.util.LinkedHashMap<>();
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entry = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)
            getView().getModel().getDataEntityType().getProperty(getKey());
        if (entry instanceof kd.bos.entity.property.EntryProp) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty field
                : ((kd.bos.entity.property.EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                index.put(field.getName(), index.size());
            }
        }
        return index;
    }

    /** Selects the rows and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        fireSelectRows(rows);
        getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<kd.bos.form.control.events.CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<kd.bos.form.events.HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The host: the user clicks the hyperlink of a cell; the row gets the focus and the hyperlink listeners hear it. */
    public void fireHyperClick(String field, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(this, field, row);
        for (kd.bos.form.events.HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    /** A click on a row: the row gets the focus and the row-click listeners hear it. */
    public void entryRowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    /** Whether the grid pages its rows (a stored bill opened after the runner's pagerow; else all rows show). */
    public boolean isSplitPage() {
        return splitPage;
    }

    /** The grid's footer (values under columns), kept for show. */
    public void setFloatButtomData(java.util.Map<String, String> data) {
        host.FormView.state(getView(), getKey(), "footer", String.valueOf(data));
    }

    /** The focus moves to a cell. */
    public void focusCell(int row, String fieldKey) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        focusField = fieldKey;
    }
}

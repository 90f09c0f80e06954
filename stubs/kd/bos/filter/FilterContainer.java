// Stand-in for the platform's filter container of a list: common filter columns and their chosen values (control filters), the scheme filter grid, the entity type the filters are built on, its init, switch-mode and lookup listeners, and the keys of a link query.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.ControlContext;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SwitchModeListener> switchModeListeners = new ArrayList<>();
    private final ControlContext context = new ControlContext();
    private final FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
    private final List<Control> items = new ArrayList<>();
    private MainEntityType entityType;
    /** Whether the last search was run from the common filter panel. */
    private boolean isCommonSearch;

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSwitchModeListener(SwitchModeListener listener) {
        switchModeListeners.add(listener);
    }

    public ControlContext getContext() {
        return context;
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public List<Control> getItems() {
        return items;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The host: builds the common filter columns, letting the listeners change them. */
    public void fireInit(FilterContainerInitEvent event) {
        for (FilterContainerInitListener listener : initListeners) {
            listener.filterContainerInit(event);
        }
    }

    /** The host: the user switched between the common and the scheme filter. */
    public void fireSwitchMode() {
        for (SwitchModeListener listener : switchModeListeners) {
            listener.switchMode(new EventObject(this));
        }
    }

    /** The host: records whether the search came from the common filter panel. */
    public void setCommonSearch(boolean commonSearch) {
        this.isCommonSearch = commonSearch;
    }

    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final kd.bos.list.LinkQueryPkIdCollection linkQueryPkIdCollection = new kd.bos.list.LinkQueryPkIdCollection();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The host: a filter field's lookup opens; the listeners add filters. */
    public void fireBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent event) {
        for (kd.bos.form.field.events.BeforeFilterF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
    }

    /** The primary keys the list was opened to show (a link query), empty otherwise. */
    public kd.bos.list.LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }
}

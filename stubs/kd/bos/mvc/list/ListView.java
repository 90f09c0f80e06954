// Stand-in for the platform's list view class; the host's list (host.ListView) is one.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;

public abstract class ListView extends host.FormView implements IListView {
    protected ListView(MainEntityType type, FormShowParameter showParameter, host.FormView parent) {
        super(type, showParameter, parent);
    }
}

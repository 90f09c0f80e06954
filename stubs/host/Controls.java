// Host part: makes a form's control for a key: by its field type (entry grid, basedata and multi-select basedata, text, combo, date or plain field editor), else by the kind its metadata names (label, progressbar, entrygrid, cardentry, tab, attachmentpanel, advcontainer, button, splitcontainer, html, filtercontainer, billlist, image, useravatar, flex; else a plain control).
package host;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;

final class Controls {
    private Controls() {
    }

    /** The control for a key: its field's editor, else the control of its kind; null when the form has no such key. */
    static Control create(String key, FormView view, DynamicProperty property, String kind) {
        if (property instanceof MulBasedataProp) {
            return new kd.bos.form.field.MulBasedataEdit(key, view);
        }
        if ("flex".equals(kind) && property instanceof BasedataProp) {
            // a flex field (its value a basedata object such as an assist group)
            return new kd.bos.form.field.FlexEdit(key, view);
        }
        if ("reportlist".equals(kind)) {
            // a report list whose rows the metadata types as an entry
            return new kd.bos.report.ReportList(key, view);
        }
        if (property instanceof EntryProp || (property != null && "entrygrid".equals(kind))) {
            return "cardentry".equals(kind) ? new kd.bos.form.cardentry.CardEntry(key, view) : new EntryGrid(key, view);
        }
        if (property instanceof BasedataProp) {
            return new BasedataEdit(key, view);
        }
        if (property != null && (property.getType() == null || "text".equals(property.getType()))) {
            return new TextEdit(key, view);
        }
        if (property != null && "combo".equals(property.getType())) {
            return new ComboEdit(key, view);
        }
        if (property != null && "date".equals(property.getType())) {
            return new kd.bos.form.field.DateEdit(key, view);
        }
        if (property != null && "decimal".equals(property.getType())) {
            return new kd.bos.form.field.DecimalEdit(key, view);
        }
        if (property != null) {
            return new FieldEdit(key, view);
        }
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "label":
                return new Label(key, view);
            case "progressbar":
                return new ProgressBar(key, view);
            case "entrygrid":
                return new EntryGrid(key, view);
            case "tab":
                return new kd.bos.form.container.Tab(key, view);
            case "attachmentpanel":
                return new kd.bos.form.control.AttachmentPanel(key, view);
            case "splitcontainer":
                return new kd.bos.form.control.SplitContainer(key, view);
            case "html":
                return new kd.bos.form.control.Html(key, view);
            case "filtercontainer":
                return new FilterContainer(key, view);
            case "billlist":
                return new BillList(key, view);
            case "image":
                return new kd.bos.form.control.Image(key, view);
            case "useravatar":
                return new kd.bos.form.field.UserAvatarEdit(key, view);
            case "iframe":
                return new kd.bos.form.control.IFrame(key, view);
            case "filtergrid":
                return new kd.bos.form.control.FilterGrid(key, view);
            case "reporttree":
                return new kd.bos.report.ReportTree(key, view);
            case "flex":
                return new kd.bos.form.field.FlexEdit(key, view);
            case "advcontainer":
                return new kd.bos.form.container.AdvContainer(key, view);
            case "button":
                return new kd.bos.form.control.Button(key, view);
            default:
                return new Control(key, view);
        }
    }
}

/*
 * Backs the modal period picker. It takes a period type from its caller, fills in the period that
 * covers today, limits the period lookup to that type, and hands the chosen period id back to the
 * opener. The OK button refuses to close until a period is set.
 */
package kd.fi.gl.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.PeriodUtil;

public class DesignattionPeriodEdit extends AbstractFormPlugin
    implements BeforeF7SelectListener {

    private static final String PERIODTYPE = "periodtype";
    private static final String PERIOD = "period";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BasedataEdit period = this.getControl(PERIOD);
        // Routes the period field's lookup through beforeF7Select so the list can be filtered by
        // period type.
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller must supply this parameter: the value is parsed as a long below, and a
        // missing one would fail that parse.
        Object periodTypeId = fsp.getCustomParam(PERIODTYPE);
        model.setValue(PERIODTYPE, periodTypeId);

        // 设置当前期间为 当前时间对应的期间
        DynamicObject periodByDate = PeriodUtil.getPeriodByDate(new Date(),
            Long.parseLong(periodTypeId + ""));
        // PeriodUtil returns null when no period of this type covers today; the field is then left
        // empty for the user to fill.
        if (null != periodByDate) {
            model.setValue(PERIOD, periodByDate.getLong("id"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // "period_id" reads the id behind the period basedata field; null or 0 means nothing
            // is chosen, and the dialog stays open with a tip.
            Long periodId = (Long)this.getModel().getValue("period_id");
            if (null == periodId || periodId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“期间”。",
                    "DesignattionPeriodEdit_0", "fi-gl-formplugin", new Object[0]));
                return;
            }

            this.setDesignPeriod();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit source = (BasedataEdit)e.getSource();
        String key = source.getKey();

        if (PERIOD.equals(key)) {
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Adds an equality filter on the period type already set on the model, so only periods
            // of the caller's type can be picked.
            listFilterParameter.getQFilters()
                .add(new QFilter(PERIODTYPE, "=",
                    this.getModel().getValue(PERIODTYPE + "_id")));
        }
    }

    /**
     * 获取当前选择的期间，返回到上一个form
     */
    private void setDesignPeriod() {
        Long periodId = (Long)this.getModel().getValue("period_id");
        // Data must be returned before closing so the opener's close callback receives the period
        // id as its return data.
        this.getView().returnDataToParent(periodId);
        this.getView().close();
    }

}

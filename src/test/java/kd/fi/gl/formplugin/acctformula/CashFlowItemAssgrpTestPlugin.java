package kd.fi.gl.formplugin.acctformula;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;

/**
 * The repo has no subclass of AcctAssgrpBasePlugin; this one plays a cash-flow-item filter the way a subclass
 * would: it restores the custom param "assgrp" on open and serialises the rows on the toolbar item "confirm".
 */
public class CashFlowItemAssgrpTestPlugin extends AcctAssgrpBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String orgId = getPageCache().get("orgid");
        resetEntityAndAssgrp(orgId == null ? 0L : Long.parseLong(orgId), 0L,
            (String) getView().getFormShowParameter().getCustomParam("assgrp"), "bd_cashflowitem");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("confirm".equals(evt.getItemKey())) {
            StringBuilder text = new StringBuilder(((DynamicObject) getModel().getValue(CASHFLOWITEM)).getString("number"));
            appendAssgrps(getModel().getEntryEntity(ENTRY), text);
            getView().returnDataToParent(text.toString());
        }
    }
}

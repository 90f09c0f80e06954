package kd.fi.gl.formplugin.voucher.crosscheck;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * Test plugin: the check form's work behind its licence check (whose stand-in always refuses), handed on as
 * CrossCheckVoucher does once the check passes: the default org and book, the grid's refresh, the two syncs.
 */
public class CrossCheckBehindLicence extends CrossCheckVoucher {

    @Override
    public void afterCreateNewData(EventObject e) {
        initOrg();
    }

    @Override
    protected void initData() {
        EntryGrid grid = getControl("entryentity");
        grid.setPageRows(grid.getPageRow());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("syncbillno".equals(key)) {
            syncBillNo();
        } else if ("syncbillstatus".equals(key)) {
            syncBillStatus();
        } else {
            initData();
        }
    }
}

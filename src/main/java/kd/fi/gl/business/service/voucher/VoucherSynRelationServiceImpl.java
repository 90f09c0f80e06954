/*
 * Opens, in a new list tab, the vouchers linked to the given vouchers through gl_voucher_relation.
 * The direction flag picks which column is matched and which is returned. An up-link follows
 * destination vouchers back to their sources, and a down-link follows sources to their
 * destinations. When nothing is linked, it shows a tip instead of opening a list.
 */
package kd.fi.gl.business.service.voucher;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;

/**
 * 凭证协同关系（gl_voucher_relation：来源凭证 srcvoucherid、目标凭证 destvoucherid）的联查
 */
public class VoucherSynRelationServiceImpl implements IVoucherSynRelationService {

    @Override
    public void linkVoucher(IFormView view, java.util.Collection<Long> voucherIds, boolean upLink) {
        // E.g. with upLink true, voucherIds are matched against destvoucherid and the srcvoucherid
        // values are collected.
        String from = upLink ? "destvoucherid" : "srcvoucherid";
        String to = upLink ? "srcvoucherid" : "destvoucherid";
        // The set removes duplicates when several of the given vouchers share a linked voucher.
        Set<Long> linked = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher_relation", to, new QFilter[] {new QFilter(from, "in", voucherIds)})) {
            linked.add(row.getLong(to));
        }
        if (linked.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有协同凭证。", "VoucherSynRelationService_0", GLApp.instance.formpluginModule()));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("gl_voucher");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The opened list is limited to exactly the linked voucher ids.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", linked));
        view.showForm(parameter);
    }
}

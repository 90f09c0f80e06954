/*
 * Turns a template voucher's entries into a TableValueSetter for the voucher entry grid by running
 * a fixed list of row builders. Each factory is applied with the context on every call, so
 * builders read current state such as org, book type and period. Each builder returns a table of
 * row index, field and value cells, which are copied into one setter in list order.
 */
package kd.fi.gl.formplugin.voucher.template;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowStatusManager;
import kd.fi.gl.formplugin.voucher.template.impl.AmountFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.BaseDataFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.BizDateFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.CashFlowFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.CommonAssistFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.CommonFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.ExpireDateFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.ExtFieldBuilder;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;

public class EntriesBuilder {
    /**
     * Factories, not builder instances. register appends to this list, so externally registered
     * builders always run after the built-in ones.
     */
    private static final List<Function<TemplateVoucherContext, IRowBuilder>> BUILDER_FACTORY_LIST;
    static {
        BUILDER_FACTORY_LIST = new ArrayList<>(7);
        BUILDER_FACTORY_LIST.add(ctx -> new CommonFieldBuilder());
        BUILDER_FACTORY_LIST.add(ctx -> new BizDateFieldBuilder());
        BUILDER_FACTORY_LIST.add(ctx -> new BaseDataFieldBuilder());
        BUILDER_FACTORY_LIST.add(AmountFieldBuilder::new);
        BUILDER_FACTORY_LIST.add(ctx -> {
            // Reads the org, book type and period ids from the edit model. These decide whether
            // original-currency cash flow is enabled, and the direction comes from the status
            // manager's isLocalSet.
            long orgId = (long) ctx.getVoucherEditView().getVoucherEditModel().getValue("org_id");
            long bookTypeId = (long) ctx.getVoucherEditView().getVoucherEditModel().getValue("booktype_id");
            long periodId = (long) ctx.getVoucherEditView().getVoucherEditModel().getValue("period_id");
            boolean enableOriCurrency = GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class).enableState(orgId, bookTypeId, periodId);
            return new CashFlowFieldBuilder(ctx.getVoucherEditView().getService(VoucherEditCashFlowStatusManager.class).isLocalSet(), enableOriCurrency);
        });
        BUILDER_FACTORY_LIST.add(ctx -> new ExpireDateFieldBuilder());
        // The common assist keys for the current org and book type are loaded each time a setter
        // is built and passed as an array.
        BUILDER_FACTORY_LIST.add(ctx -> new CommonAssistFieldBuilder(ComAssistTable.load(ctx.getVoucherEditView().getValueGetter().getOrgId(), ctx.getVoucherEditView().getValueGetter().getBookTypeId()).getAllCommonAssistKeys().toArray(new String[0])));
        BUILDER_FACTORY_LIST.add(ctx -> new ExtFieldBuilder());
    }
    
    private static final String VOUCHERENTITY = "voucherentity";

    public static void register(Function<TemplateVoucherContext, IRowBuilder> builder) {
        BUILDER_FACTORY_LIST.add(builder);
    }

    public static TableValueSetter buildValueSetter(TemplateVoucherContext ctx) {
        // Builders are created fresh for each call, so no builder state carries over between
        // vouchers.
        List<IRowBuilder> builders = BUILDER_FACTORY_LIST.stream().map(x -> x.apply(ctx)).collect(Collectors.toList());
        // Starts with no declared fields; columns come only from the cells set below.
        TableValueSetter valueSetter = new TableValueSetter(new String[] {});
        // The setter is stored on the context before any builder runs, so builders can reach it
        // through ctx.
        ctx.setValueSetter(valueSetter);
        DynamicObjectCollection entries = ctx.getTemplateVoucher().getDynamicObjectCollection(VOUCHERENTITY);
        for (IRowBuilder builder : builders) {
            Table<Integer, String, Object> values = builder.values(ctx, entries);
            for (Table.Cell<Integer, String, Object> cell : values.cellSet()) {
                // Cells are written as field, value, then row index.
                valueSetter.set(cell.getColumnKey(), cell.getValue(), cell.getRowKey());
            }
        }
        return valueSetter;
    }


}

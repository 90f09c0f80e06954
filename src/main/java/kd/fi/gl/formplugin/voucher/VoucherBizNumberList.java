/*
 * List plugin for picking bill numbers by common assist values. Its columns are adjusted to the
 * assist table that matches the org and book type found in the list filter. Its data comes from a
 * BizNumberDataProvider built from the assist property values passed in custom params together
 * with that table. The selected-info panel is hidden, and closing is blocked while more than a
 * thousand rows are selected.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;

public class VoucherBizNumberList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(VoucherBizNumberList.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (DebugTrace.enable()) {
            logger.info("VoucherBizNumberList beforeCreateListColumns args : " + args.getListColumns().toString());
        }
        // When no table is found, null is passed, and the visibility callback returns its argument
        // unchanged.
        ComAssistTableService.modifyListColumn(getCommonAssistTable().orElse(null), args.getListColumns(), (isVisible) -> isVisible);
    }

    /**
     * 按列表过滤条件中的组织和账簿类型获取辅助项表
     *
     * @return 组织和账簿类型对应的辅助项表
     */
    Optional<ComAssistTable> getCommonAssistTable() {
        // The result is cached per thread under a key built from the class name, so column
        // creation and data provider creation share one lookup.
        return (Optional<ComAssistTable>) ThreadCache.get(this.getClass().getName() + ".getCommonAssistTable",
                () -> {
                    ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
                    ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();

                    long orgId = 0L;
                    long bookTypeId = 0L;
                    // Only filters whose property is exactly "org" or "booktype" count, and their
                    // values must be numeric strings. If a property repeats, the last one wins; a
                    // missing one stays 0 and is still passed to ComAssistTable.get.
                    for (QFilter qFilter : qFilters) {
                        if ("org".equals(qFilter.getProperty())) {
                            orgId = Long.parseLong(qFilter.getValue().toString());
                        } else if ("booktype".equals(qFilter.getProperty())) {
                            bookTypeId = Long.parseLong(qFilter.getValue().toString());
                        }
                    }

                    Optional<ComAssistTable> maxComAssistTable = ComAssistTable.get(orgId, bookTypeId);
                    if (DebugTrace.enable()) {
                        logger.info("VoucherBizNumberList getCommonAssistTable orgIdList : " + orgId + " ,bookTypeIdList : " + bookTypeId);
                    }

                    return maxComAssistTable;
                }
                , true);
    }

    /**
     * 按传入的辅助项取值和辅助项表设置单据点位数据提供者
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String assgrp = null;
        Map<String, Set<Object>> propValue = new HashMap<>(8);
        // The value is JSON mapping a property to a collection of values. Each collection is
        // copied into a HashSet, so {"p":[1,1,2]} becomes p -> {1,2}. Without the key the map
        // stays empty.
        if (customParams.containsKey("assgrpPropValues")) {
            assgrp = (String) customParams.get("assgrpPropValues");
            Map<String, Set<Object>> assgrpMap = (Map<String, Set<Object>>) SerializationUtils.fromJsonString(assgrp, Map.class);
            assgrpMap.entrySet().forEach(entry -> {
                Set set = propValue.put(entry.getKey(), new HashSet<>(entry.getValue()));
            });
        }

        Optional<ComAssistTable> commonAssistTableOptional = getCommonAssistTable();
        ComAssistTable comAssistTable = null;
        if (commonAssistTableOptional.isPresent()) {
            comAssistTable = commonAssistTableOptional.get();
        }
        // The provider receives null when no assist table was found.
        args.setListDataProvider(new BizNumberDataProvider(propValue, comAssistTable));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 隐藏“已选信息面板”
        getView().setVisible(Boolean.FALSE, new String[]{"f7selectedlistap"});
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        int size = getSelectedRows().size();
        // The limit is strict: 1000 selected rows may close, while 1001 shows the tip and cancels
        // the close.
        if (size > 1000) {
            getView().showTipNotification(ResManager.loadKDString("勾选不能超过一千条数据。", "VoucherBizNumberList_0", "fi-gl-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }
}

/*
 * Lets a user reorder the check rules of a scheme stored in t_gl_acnotice_scheme and switch them
 * on or off. When the form is created it loads every stored rule, ordered by checkorder, into the
 * entry grid and caches a JSON snapshot of (label, enabled) pairs in the page cache. Moving a row
 * up or down rewrites each row's checkorder from its seq. The save operation writes order and
 * enable flag back in one batch SQL update and then logs the cached snapshot as "before" and the
 * current rows as "after". A package-data listener always locks the enable cell of the
 * TIMESEQUENCECHECK row.
 */
package kd.fi.gl.report.notice;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.gl.notice.enums.ACNoticeCheckTypeEnum;

/**
 * @Description 往来通知单勾稽方案
 */
public class ACNoticeSchemePlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * The placeholders are, in order, checkorder, checkenable, modify time and fid, and the
     * Object[] built in afterDoOperation must follow exactly that order.
     */
    private static final String UPDATE_ACNOTICE_SCHEME_SQL = "update t_gl_acnotice_scheme SET fcheckorder = ?, fcheckenable = ?, fmodifytime = ? where fid = ?";

    /**
     * Page-cache key for the "before" snapshot. It is written in afterCreateNewData, refreshed by
     * addOperateLog after each save, and read by addOperateLog.
     */
    private static final String ACNOTICE_SCHEME_FROM_DB = "ACNOTICE_SCHEME_FROM_DB";

    /**
     * Maps a check-item code to the label used in log snapshots. A code missing from this map
     * contributes null to the snapshot. The labels are resolved once, when the class is
     * initialized.
     */
    private static final Map<String, String> CHECKTYPEDESCMAP = ImmutableMap.of(
            "SAMEVCHANDRORGCHECK", ResManager.loadKDString("同凭证", "ACNoticeSchemePlugin_3", "fi-gl-formplugin", new Object[0]),
            "SAMERECEIVEORGAPCHECK", ResManager.loadKDString("不同凭证", "ACNoticeSchemePlugin_4", "fi-gl-formplugin", new Object[0]),
            "DAPCHECK", ResManager.loadKDString("DAP关系", "ACNoticeSchemePlugin_5", "fi-gl-formplugin", new Object[0]),
            "VOUCHERAGAINSTCHECK", ResManager.loadKDString("冲销凭证", "ACNoticeSchemePlugin_6", "fi-gl-formplugin", new Object[0]),
            "TIMESEQUENCECHECK", ResManager.loadKDString("双方勾稽", "ACNoticeSchemePlugin_7", "fi-gl-formplugin", new Object[0]));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would never receive the exititem click.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();

        EntryGrid entryGrid = getView().getControl("entryentity");
        // 注册分录包数据事件, 时序勾稽行的启用字段不可编辑
        entryGrid.addPackageDataListener(pkEvent -> {
            // The row index is taken as checkorder minus 1, which assumes checkorder matches the
            // 1-based row position. For example, a row with checkorder 3 disables row index 2.
            // updateCheckOrder keeps checkorder and seq equal after moves.
            if (pkEvent.getSource() instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) pkEvent.getSource();
                if ("TIMESEQUENCECHECK".equals(pkEvent.getRowData().get("checkitem"))) {
                    fieldEdit.setEnable("checkenable", false, pkEvent.getRowData().getInt("checkorder") - 1);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化分录
        TableValueSetter tableSetter = new TableValueSetter();
        // The field order here must match the Object[] passed to addRow: id, checkitem,
        // checkorder, checkitemdesc, checkdesc, checkenable.
        tableSetter.addField("id");
        tableSetter.addField("checkitem");
        tableSetter.addField("checkorder");
        tableSetter.addField("checkitemdesc");
        tableSetter.addField("checkdesc");
        tableSetter.addField("checkenable");
        // 备份修改前的数据
        List<String[]> acNoticeSchemeDBList= new ArrayList<>(8);
        // 从DB中读取记录
        DataSet acnoticeSchemeDt= QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acnotice_scheme", "id, checkorder, checkitem, checkenable", new QFilter[0], "checkorder");
        // Rows arrive sorted by checkorder, so both the grid and the snapshot follow the stored
        // order.
        for (Row row: acnoticeSchemeDt){
            Long id = row.getLong("id");
            String checkItem = row.getString("checkitem");
            Integer checkOrder = row.getInteger("checkorder");
            Boolean enable = row.getBoolean("checkenable");
            // Only four columns are read from the table, because the two description columns come
            // from the enum looked up by code.
            ACNoticeCheckTypeEnum acNoticeCheckTypeEnum = ACNoticeCheckTypeEnum.getACNoticeCheckTypeEnumByCode(checkItem);
            tableSetter.addRow(new Object[]{
                    id, checkItem, checkOrder, acNoticeCheckTypeEnum.getItemDesc(), acNoticeCheckTypeEnum.getCheckDesc(), enable});

            // 备份数据
            acNoticeSchemeDBList.add(new String[]{CHECKTYPEDESCMAP.get(checkItem), String.valueOf(enable)});
        }
        acnoticeSchemeDt.close();

        // The "before" snapshot is captured here and refreshed after each save, so a second save
        // on the same page logs the previously saved state as "before".
        getPageCache().put(ACNOTICE_SCHEME_FROM_DB, SerializationUtils.toJsonString(acNoticeSchemeDBList));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity("entryentity");
        // The entry collection is emptied before batch creation, so the grid holds only the rows
        // just read.
        entityEntity.clear();
        model.batchCreateNewEntryRow("entryentity", tableSetter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only exititem is handled, and any other toolbar key is ignored.
        switch (itemKey) {
            case "exititem":
                this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Saving bypasses the model save and writes each entry row straight to the table by its
        // id. Those ids exist because every row was loaded from that table.
        if ("saveitem".equals(key)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            DynamicObjectCollection entityEntity = model.getEntityEntity("entryentity");
            List<Object[]> updateParams = new ArrayList<>(8);
            // A single timestamp is shared by every row in the batch, so all updated rows get the
            // same modify time.
            Date updateTime = new Date();
            // 修改后的数据
            List<String[]> acNoticeSchemeUpdateList= new ArrayList<>(8);
            // 收集更新参数
            for (DynamicObject row: entityEntity) {
                String checkItem = row.getString("checkitem");
                int checkOrder = row.getInt("checkorder");
                boolean checkEnable = row.getBoolean("checkenable");
                updateParams.add(new Object[]{checkOrder, checkEnable, updateTime, row.getLong("id")});

                // 修改后的数据
                acNoticeSchemeUpdateList.add(new String[]{CHECKTYPEDESCMAP.get(checkItem), String.valueOf(checkEnable)});
            }

            // All rows are updated in one batch on the "fi" route before the log entry is written
            // and success is shown.
            DB.executeBatch(DBRoute.of("fi"), UPDATE_ACNOTICE_SCHEME_SQL, updateParams);

            // 添加操作日志
            addOperateLog(acNoticeSchemeUpdateList);

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ACNoticeSchemePlugin_0", "fi-gl-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        // A move changes seq but not checkorder, so both values are resynced here before any save.
        this.updateCheckOrder();
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        this.updateCheckOrder();
    }

    /**
     * 上移下移后更新checkOrder值
     */
    private void updateCheckOrder() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity("entryentity");
        // Sets checkorder to seq. For example, moving the third row up gives it seq 2 and the
        // former second row seq 3, and checkorder follows those values.
        for (DynamicObject schemeDyn : entityEntity) {
            schemeDyn.set("checkorder", schemeDyn.getInt("seq"));
        }
        getView().updateView("entryentity");
    }

    /**
     * Builds an operation log entry whose description fills %1$s with the cached snapshot and %2$s
     * with the given list serialized to JSON.
     */
    private void addOperateLog(List<String[]> aNoticeSchemeLogUpdateList) {
        String acnoticeSchemeUpdate = SerializationUtils.toJsonString(aNoticeSchemeLogUpdateList);
        String acNoticeSchemeLogFromDB = getPageCache().get(ACNOTICE_SCHEME_FROM_DB);
        getPageCache().put(ACNOTICE_SCHEME_FROM_DB, acnoticeSchemeUpdate);
        RequestContext requestContext = RequestContext.get();
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("往来通知单勾稽方案", "ACNoticeSchemePlugin_1", "fi-gl-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("更新前：%1$s，更新后：%2$s。", "ACNoticeSchemePlugin_2", "fi-gl-formplugin");
        OpLogAppInfo info = new OpLogAppInfo();
        // The user id string is parsed to a long, so a non-numeric id throws NumberFormatException
        // and no log is written.
        info.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        info.setClientType(requestContext.getClient());
        info.setClientIP(requestContext.getLoginIP());
        info.setBizAppID(appId);
        info.setBizObjID("gl_acnotice_scheme");
        info.setOpTime(TimeServiceHelper.now());
        // 操作名
        info.setOpName("updateScheme", opNameBridge);
        // 操作描述
        info.setOpDesc(opDescBridge, acNoticeSchemeLogFromDB, acnoticeSchemeUpdate);
        new OpLogHelper().addOperateLog(info);
    }

}

/*
 * Backs a dialog that lists and supplements the attachments of one voucher. Its input arrives as a
 * JSON string in the custom param "params", carrying formId, voucherId, attachKey, org and
 * billNumber. When the form is created, existing attachments for that bill type, bill id and panel
 * are loaded into the entryentity grid with their creators' names. On OK the attachments in the
 * panel are saved and a business log entry is written. The voucher's fattachments counter then
 * grows by the panel's count, and the dialog closes.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.AppLogHelper;

public class VoucherAttachManagePlugin extends AbstractListPlugin {

    private static final Log LOG = LogFactory.getLog(VoucherAttachManagePlugin.class);

    private AttachmentPanel getAttachmentPanel() {
        return this.getView().getControl("attachmentpanelap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Four buttons are registered, but click acts only on btnok.
        this.addClickListeners("manageattach", "attachgn", "btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // The cast assumes every registered click source is a Button.
        String itemKey = ((Button) source).getKey();
        if ("btnok".equalsIgnoreCase(itemKey)) {
            try {
                JSONObject paramJson = parseParam();
                // 单据标识
                String formId = paramJson.getString("formId");
                String voucherId = String.valueOf(paramJson.get("voucherId"));
                String attachKey = paramJson.getString("attachKey");
                List<Map<String, Object>> tempAccachmentDatas = getAttachmentPanel().getAttachmentData();
                LOG.info("AccachmentDatasUpload formId:{}, voucherId:{}, attachKey:{}, tempDatas:{}", formId, voucherId, attachKey, SerializationUtils.toJsonString(tempAccachmentDatas));
                // The attachment list is keyed by attachKey so that saveTempAttachments binds it
                // to that panel of the bill.
                Map<String, Object> attachmentDatas = Collections.singletonMap(attachKey, tempAccachmentDatas);
                DynamicObjectCollection saveTempAttachments = AttachmentServiceHelper.saveTempAttachments(formId, voucherId, EntityMetadataCache.getDataEntityType(formId).getAppId(), attachmentDatas);

                // The saved attachment names are joined with semicolons; the result feeds the log
                // description and decides whether the parent is notified.
                String fileName = saveTempAttachments.stream().map(x -> x.getString("FAttachmentName")).collect(Collectors.joining(";"));
                long orgId = paramJson.getLong("org");
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("凭证附件", "VoucherAttachManagePlugin_0", "fi-gl-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("凭证%1$s补充附件数量：%2$s(%3$s)。",
                        "VoucherAttachManagePlugin_1", "fi-gl-formplugin");
                // The description arguments are the bill number, the number of attachments in the
                // panel and the joined file names.
                AppLogHelper.addBatchLog(orgId, "gl_voucher", "", "voucherAttach", opNameBridge, opDescBridge,
                        new String[]{paramJson.getString("billNumber"), String.valueOf(tempAccachmentDatas.size()), fileName});
                // 修改fattachments字段
                int attach = tempAccachmentDatas.size();
                // The counter is raised by the number of attachments in the panel, not by the
                // number of saved records.
                updateAttachMents(voucherId, attach);
                // The parent gets "success" only when at least one saved attachment has a
                // non-blank name, but the dialog closes either way.
                if (StringUtils.isNotBlank(fileName)) {
                    this.getView().returnDataToParent("success");
                }
                this.getView().close();
            } catch (Exception e) {
                // Any failure, including missing params or a non-numeric voucher id, is logged
                // and shown to the user; the dialog stays open.
                LOG.error("bind attachment to bill exception:  " + e.getMessage(), e);
                this.getView().showErrorNotification(ResManager.loadKDString("补充附件失败：", "VoucherAttachManagePlugin_2", "fi-gl-formplugin") + e.getMessage());
            }
        }

    }

    /**
     * Reads the params again on every call and holds no state. A missing value makes Preconditions
     * throw IllegalArgumentException, and anything present is parsed as a fastjson object.
     */
    private JSONObject parseParam() {
        Object params = this.getView().getFormShowParameter().getCustomParams().get("params");
        LOG.info("this manageattach param : " + params);
        Preconditions.checkArgument(null != params);
        return JSONObject.parseObject(params.toString());
    }

    /**
     * 修改凭证表的修改时间字段和凭证已补充附件数量字段
     *
     * @param voucherId 凭证id
     * @param attach    填充的已补充附件数量
     */
    private void updateAttachMents(String voucherId, int attach) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The increment is applied to the stored value; for example, a stored 2 plus 3 new
        // attachments gives 5.
        sqlBuilder.append("update t_gl_voucher set fattachments = fattachments + ? ", attach);
        // The voucher id must parse as a long, and the modify time is taken from the database's
        // now().
        sqlBuilder.append(" , fmodifytime = now() where fid = ? ", Long.parseLong(voucherId));
        DB.execute(DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Parsing here fails early when the params are missing, before the grid is filled.
        JSONObject paramJson = parseParam();
        LOG.info("this manageattach param : " + paramJson);
        queryAttachMents();
    }

    private void queryAttachMents() {
        JSONObject paramJson = parseParam();
        String formId = paramJson.getString("formId");
        Object voucherId = paramJson.get("voucherId");
        String attachKey = paramJson.getString("attachKey");
        // Attachments match on the bill id as a string, the bill type and the panel key, and the
        // newest come first.
        QFilter attachFilter = new QFilter("FInterID", "=", String.valueOf(voucherId));
        attachFilter.and("FBillType", "=", formId);
        attachFilter.and("fattachmentpanel", "=", attachKey);
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("bos_attachment",
                "id,fattachmentname,fextname,fcreatetime,fcreatemen", new QFilter[]{attachFilter}, "fcreatetime desc");
        IDataModel model = this.getModel();
        if (!attachCollection.isEmpty()) {
            Map<Long, String> idToNameMap = new HashMap<>(16);
            // Creator ids are collected so that all names are resolved with one bos_user query;
            // repeated ids are harmless in the IN filter.
            List<Long> fcreatemenList = attachCollection.stream().mapToLong(x -> x.getLong("fcreatemen")).boxed().collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", fcreatemenList);
            try (DataSet userDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "id,name", new QFilter[]{qFilter}, null)) {
                for (Row row : userDataSet) {
                    idToNameMap.put(row.getLong("id"), row.getString("name"));
                }
            }
            for (DynamicObject dynamicObject : attachCollection) {
                // The new row index is 0-based, so textfield shows a 1-based sequence number: the
                // first row shows 1.
                int index = model.createNewEntryRow("entryentity");
                model.setValue("textfield", index + 1, index);
                model.setValue("filename", dynamicObject.get("fattachmentname"), index);
                model.setValue("fileformat", dynamicObject.get("fextname"), index);
                model.setValue("uploaddate", dynamicObject.get("fcreatetime"), index);
                // The creator cell stays empty when the user id has no bos_user record.
                model.setValue("creator", idToNameMap.get(dynamicObject.getLong("fcreatemen")), index);
            }
        }
        // The counts and the model dump are logged only when debug tracing is on.
        if (DebugTrace.enable()) {
            LOG.info("Current voucher related attachment : " + attachCollection.size());
            LOG.info("curr data should display : " + model.getDataEntity());
        }
    }
}

/*
 * Fills the entries grid with the send and receive notices whose entity name and ids come from the
 * form's custom parameters. The form closes itself when either parameter is missing.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.dao.DataSetAccessor;

/**
 * 凭证联查发送单/接收单插件
 * 根据传入的单据主键和业务实体查询单据，填充到分录列表中。
 */
public class VoucherNoticePlugin extends AbstractFormPlugin {

    private static final String ENTRY_KEY_ENTRIES = "entries";
    private static final String COMMA = ",";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        String noticeEntity = (String)customParams.get("notice_entity");
        if(StringUtils.isBlank(noticeEntity)) {
            this.getView().close();
            return;
        }
        // A null or empty id list also closes the form, so no query runs with an empty in-filter.
        List<Long> noticePks = (List) customParams.get("noticeids");
        if(null == noticePks || noticePks.isEmpty()) {
            this.getView().close();
            return;
        }

        // Column order here must match the order of the values passed to addRow below.
        TableValueSetter vs = new TableValueSetter("creator", "amount", "noticetype", "billno", "currency");
        // Rows come sorted by noticetype descending, and -1 is passed as the row limit. Each
        // fetched row becomes one grid row.
        DataSetAccessor.forEachRow("kd.fi.gl.formplugin.voucher.VoucherNoticePlugin.afterCreateNewData", noticeEntity, "creator" + COMMA + "billno" + COMMA + "amount" + COMMA + "currency" + COMMA + "noticetype", new QFilter("id", "in", noticePks).toArray(), "noticetype desc", -1, row -> {
            // A notice type of "1" is labelled as a send note; any other value, including null, as
            // a receive note.
            String type = "1".equals(row.getString("noticetype")) ? ResManager.loadKDString("发送单", "VoucherNoticePlugin_0", "fi-gl-formplugin") : ResManager.loadKDString("接收单", "VoucherNoticePlugin_1", "fi-gl-formplugin");
            vs.addRow(row.getLong("creator"), row.getBigDecimal("amount"), type, row.getString("billno"), row.getLong("currency"));
        });
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        // The batch insert is wrapped in beginInit and endInit so the rows are created as initial
        // data, and updateView then redraws only the entries grid.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_KEY_ENTRIES, vs);
        model.endInit();
        this.getView().updateView(ENTRY_KEY_ENTRIES);
    }

}

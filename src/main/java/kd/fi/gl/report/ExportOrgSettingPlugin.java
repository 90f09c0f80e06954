/*
 * Dialog that picks the accounting organisations for a multi-organisation export of the report in
 * its parent view. On opening it preselects the organisations passed in through the orgParam
 * custom parameter. The organisation picker is limited by an accounting-organisation filter with
 * export permission. When the OK button is clicked, it checks that at least one organisation is
 * chosen and that export permission exists. It then gathers the export options and the parent
 * report's query parameters and opens the modal gl_reportexportall_subsi form with them.
 */
package kd.fi.gl.report;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GzipBase64Serializer;
import kd.fi.gl.util.PermissonType;

/**
 * 
 * 选择导出核算组织插件
 *
 */
public class ExportOrgSettingPlugin extends AbstractFormPlugin {

	private static final String KEY_BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_BTNOK);
		MulBasedataEdit orgsEdit = (MulBasedataEdit) this.getControl("orgs");
		// Every F7 lookup on the orgs field adds a filter of accounting organisations from the
		// sub-ledger entity, based on export permission.
		orgsEdit.addBeforeF7SelectListener(evt -> {
			evt.addCustomQFilter(AccSysUtil.getAcctOrgFilter(SubLedgerSchema.INSTANCE.entity, false, PermissonType.EXPORT));
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object orgParam = this.getView().getFormShowParameter().getCustomParam("orgParam");
		// orgParam is a Base64-serialized List<Long> of organisation ids; when it is absent,
		// nothing is preselected.
		List<Long> defaultOrgs = (orgParam == null) ? Collections.emptyList() : (List<Long>) SerializationUtils.deSerializeFromBase64(orgParam.toString());
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
		DynamicObjectType orgType = ((BasedataProp)orgs.getDynamicObjectType().getProperty("fbasedataid")).getDynamicComplexPropertyType();
		defaultOrgs.forEach(orgID -> {
			DynamicObject orgDyo = orgs.addNew();
			// Each row gets both the id and the loaded organisation object, using the base data
			// type declared by the field's fbasedataid property.
			orgDyo.set("fbasedataid_id", orgID);
			orgDyo.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(orgID, orgType));
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The entity id for the permission check and the export form comes from the custom
		// parameter formid.
		String entityID = (String)this.getView().getFormShowParameter().getCustomParam("formid");
		String key = ((Control) evt.getSource()).getKey(); 
		if (KEY_BTNOK.equals(key)) {
			DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
			// Stops with a tip before any permission check when no organisation is selected.
			if (orgs.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CashFlowTreeList_0", "fi-gl-formplugin", new Object[0]));
				return;
			}
			//检查是否有当前核算体系下组织的导出权限.
			List<Long> orgIdList = orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
			// All selected organisation ids are checked together against entityID for the given
			// permission item; on failure the form is not opened.
			if (!GLUtil.hasPermission("0YH1MN9OTQ4J", orgIdList, entityID)) {
				this.getView().showTipNotification(ResManager.loadKDString("请分配导出权限。", "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin", new Object[0]));
				return;
			}
			String orderfilter = (String) getModel().getValue("orderfilter");
			String filefilter = (String) getModel().getValue("filefilter");
			Integer sheetlimit = (Integer) getModel().getValue("sheetlimit");
			// 父页面
			IReportView parentView = (IReportView) this.getView().getParentView();
			ReportQueryParam queryParam = parentView.getQueryParam();

			// 打开弹框界面
			FormShowParameter showParameter = new FormShowParameter();
			// Holds the four export options; the map and the parent's query parameters are
			// gzip-compressed and Base64-encoded into string custom parameters.
			Map<String, Object> selectObj = new HashMap<>(8);
			selectObj.put("filefilter", filefilter);
			selectObj.put("orderfilter", orderfilter);
			selectObj.put("orgIdList", orgIdList);
			selectObj.put("sheetlimit", sheetlimit);
			showParameter.setFormId("gl_reportexportall_subsi");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
			showParameter.getCustomParams().put("entityid", entityID);
			// The parent form's caption is passed along as entityname.
			showParameter.getCustomParams().put("entityname", this.getView().getParentView().getFormShowParameter().getFormConfig().getCaption().toString());
			showParameter.getCustomParams().put("selectobj", GzipBase64Serializer.serializeCompressAndEncode(selectObj));
			showParameter.getCustomParams().put("queryparam", GzipBase64Serializer.serializeCompressAndEncode(queryParam));
			this.getView().showForm(showParameter);
		}
	}
}

/*
 * Keeps an assist-item entry on an account balance report filter form, one row per assist type
 * chosen in fieldname. Clicking a row's property name opens gl_assist_prop_form modally with the
 * type's value source and any fields already chosen. The close callback writes the chosen display
 * names and the serialized selection back to that row. Toggling showassist empties the entry or
 * adds a row, and the rows are saved into and restored from a filter scheme through the
 * other-entry-filter hooks.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLUtil;

public class AcctBalQingAssistFilterPlugin extends AbstractReportFormPlugin {

	private static final String SELECTED_FIELDS = "selectedfields";
	private static final String SHOW_ASSIST = "showassist";
	private static final String VALUE_SOURCE = "valuesource";
	private static final String GL_ASSIST_PROP_FORM = "gl_assist_prop_form";
	private static final String ASSIST_PROP_CALLBACK = "assistpropcallback";
	private static final String ASS_PROP_NAME = "assistpropname";
	private static final String ASS_PROP_FIELD = "assistpropfield";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String FIELD_NAME = "fieldname";

	@Override
	public void registerListener(EventObject eventObject) {
		this.addClickListeners(new String[] { ENTRY_ENTITY, FIELD_NAME, ASS_PROP_NAME });
		this.addItemClickListeners(new String[] { "asstopr" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String Key = control.getKey();
		if (ASS_PROP_NAME.equals(Key)) {
			// The dialog works on the entry's current row, and the callback writes back to
			// whatever row is current when it closes.
			int curIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			DynamicObject dyAssist = (DynamicObject) getModel().getValue(FIELD_NAME, curIndex);
			if (dyAssist == null) {
				return;
			}
			// Rows whose valuetype is "3" get a tip and no dialog.
			if (Objects.equals("3", dyAssist.getString("valuetype"))) {
				getView().showTipNotification(
						ResManager.loadKDString("文本类型不支持设置属性。", "AcctBalQingAssistFilterPlugin_0", "fi-gl-formplugin"));
				return;
			}
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(GL_ASSIST_PROP_FORM);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(VALUE_SOURCE, dyAssist.getString("valuesource.number"));

			// The stored field selection is passed on only when non-empty.
			String fields = (String) getModel().getValue(ASS_PROP_FIELD, curIndex);
			if (!StringUtils.isEmpty(fields)) {
				parameter.setCustomParam(SELECTED_FIELDS, fields);
			}
			parameter.setCustomParam(VALUE_SOURCE, dyAssist.getString("valuesource.number"));
			// The action id is how closedCallBack tells this dialog's return apart from others.
			parameter.setCloseCallBack(new CloseCallBack(this, ASSIST_PROP_CALLBACK));
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object result = closedCallBackEvent.getReturnData();
		// Null return data leaves the row unchanged.
		if (result == null) {
			return;
		}
		if (ASSIST_PROP_CALLBACK.equals(closedCallBackEvent.getActionId())) {
			int curIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) result;
			// Names are the map's values joined in iteration order, for example {a: "X", b: "Y"}
			// gives "X,Y". The whole map is serialized into the field column.
			String names = String.join(",", map.values());
			String fieldValues = GLUtil.toSerializedString(map);
			setAssistPropValue(names, fieldValues, curIndex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the set is read.
		ChangeData data = e.getChangeSet()[0];
		String propertyName = e.getProperty().getName();
		Object newValue = data.getNewValue();
		// A change to null is ignored except on the property name, so clearing fieldname leaves
		// the row's property columns as they were.
		if(newValue == null && !ASS_PROP_NAME.equals(propertyName)){
			return;
		}
		switch (propertyName) {
		case FIELD_NAME:
			// 修改辅助项类型，清空属性值
			setAssistPropValue(null, null, data.getRowIndex());
			break;
		case SHOW_ASSIST:
			// Unchecking deletes every row; each check adds one empty row.
			if (!(Boolean) newValue) {
				this.getModel().deleteEntryData(ENTRY_ENTITY);
			} else {
				this.getModel().createNewEntryRow(ENTRY_ENTITY);
			}
			break;
		case ASS_PROP_NAME:
			// An emptied property name also clears the serialized fields, so both columns stay in
			// step.
			if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
				getModel().setValue(ASS_PROP_FIELD, null, data.getRowIndex());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void setOtherEntryFilter(FilterInfo filterInfo) {
		super.setOtherEntryFilter(filterInfo);
		// 把结果信息进行保存
		Map<String, List<Object>> otherEntryFilter = new HashMap<>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

		List<Object> saveEntrys = new ArrayList<>();
		for (DynamicObject entry : entryEntity) {
			saveEntrys.add(entry);
		}
		otherEntryFilter.put(ENTRY_ENTITY, saveEntrys);
		filterInfo.setOtherEntryFilter(otherEntryFilter);
	}

	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		DynamicObjectCollection assistProp = scheme.getDynamicObjectCollection(ENTRY_ENTITY);
		// A scheme with no saved rows leaves the current entry as it is.
		if (assistProp.size() > 0) {
			IDataModel model = this.getModel();
			// The rows are rebuilt inside beginInit and endInit, so setting fieldname is not meant
			// to trigger the clearing branch in propertyChanged and wipe the property columns
			// restored alongside it. updateView then shows the rebuilt entry.
			model.beginInit();
			this.getModel().deleteEntryData(ENTRY_ENTITY);
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, assistProp.size());
			int i = 0;
			for (DynamicObject entry : assistProp) {
				model.setValue(FIELD_NAME, entry.get("fieldname"), i);
				model.setValue(ASS_PROP_FIELD, entry.get(ASS_PROP_FIELD), i);
				model.setValue(ASS_PROP_NAME, entry.get(ASS_PROP_NAME), i);
				i++;
			}
			model.endInit();
			this.getView().updateView(ENTRY_ENTITY);
		}
	}

	/**
	 * Name and serialized fields are always written together, both null when the assist type
	 * changes.
	 */
	private void setAssistPropValue(String propName, String fieldName, int rowIndex) {
		getModel().setValue(ASS_PROP_NAME, propName, rowIndex);
		getModel().setValue(ASS_PROP_FIELD, fieldName, rowIndex);
	}
}

/*
 * Fills and maintains the auxiliary-accounting filter grid for a multi-column account scheme.
 * loadOtherEntryFilter rebuilds the entryentity rows either from the flex filter items of the
 * report's current query or, when there is none, by copying the scheme's entries. It then selects
 * every row. The selected rows feed the query filter in verifyQuery. The showassist option stays
 * enabled only while at least one row is selected. Row clicks and row deletions re-check that
 * rule.
 */
package kd.fi.gl.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GlFormUtil;

/**
 * 
 * 多栏账方案辅助核算过滤插件
 *
 */
public class MultColAssistFilterPlugin extends AssistTxtFilterPlugin implements RowClickEventListener {
	/**
	 * Returns false without a query parameter or filter. Otherwise it writes the selected grid
	 * rows' flex items into the filter, applies beforeQuerySetParam, and always allows the query.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		if (queryParam == null || queryParam.getFilter() == null) {
			return false;
		}
		GlFormUtil.setSelectedFlexItems(getModel(), (EntryGrid) getControl("entryentity"), queryParam.getFilter());
		beforeQuerySetParam(queryParam);
		return true;
	}

	@Override
	public void loadOtherEntryFilter(final DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		IDataModel model = this.getModel();
		MainEntityType type = model.getDataEntityType();
		EntryProp entryProp = (EntryProp) type.getProperty("entryentity");
	
		// A report query parameter means the grid is rebuilt from the filter already in effect
		// instead of from the scheme.
		ReportQueryParam queryParam = ((ReportShowParameter) this.getView().getFormShowParameter()).getReportQueryParam();
		if (queryParam != null) {
			FilterInfo filter = queryParam.getFilter();
			List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();

			// 收集弹性域字段
			Set<String> flexFields = new HashSet<>(flexFilterItems.size());
			for (FilterItemInfo item : flexFilterItems) {
				String flex = item.getPropName();
				if (!StringUtils.isEmpty(flex)) {
					flexFields.add(flex);
				}
			}

			// Loads the auxiliary types whose flexfield matches one of the filter's flex fields
			// and indexes them by flexfield. Filter items with no matching type get no row.
			Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", new QFilter[] { new QFilter("flexfield", "in", flexFields) });
			Map<String, DynamicObject> flexFieldAndAssMap = new HashMap<>(asstTypeMap.size());
			for (DynamicObject assType : asstTypeMap.values()) {
				flexFieldAndAssMap.put(assType.getString("flexfield"), assType);
			}

			// Existing rows are dropped so the grid holds only the rebuilt items.
			model.deleteEntryData("entryentity");
			for (FilterItemInfo item : flexFilterItems) {
				String flex = item.getPropName();
				if (kd.bos.util.StringUtils.isEmpty(flex)) {
					continue;
				}
				DynamicObject asstType = flexFieldAndAssMap.get(flex);
				if (asstType != null) {
					String entityNumber = null;
					String valueType = asstType.getString("valuetype");
					// A value type of "2" uses detail assistant data, and "1" uses the type's
					// value source entity. A "1" type without a value source is skipped. Any other
					// type falls through to free text.
					if ("2".equals(valueType)) {// 明细型辅助资料
						entityNumber = "bos_assistantdata_detail";
					} else if ("1".equals(valueType)) {// 取值来源为基础资料
						DynamicObject valueSource = asstType.getDynamicObject("valuesource");
						if (valueSource == null) {
							continue;
						}
						entityNumber = valueSource.getString("id");
					}
					int rowIndex = model.createNewEntryRow("entryentity");
					model.setValue("fieldname", asstType.getPkValue(), rowIndex);
					if (entityNumber != null) {
						// The value column's base entity is pointed at entityNumber before the ids
						// are set, so they resolve against that entity.
						MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty("value");
						prop.setBaseEntityId(entityNumber);
						BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
						baseProp.setBaseEntityId(entityNumber);
						baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
						// Only a Set value is loaded as ids; other values leave the row's value
						// empty.
						if (item.getValue() instanceof Set) {
							Set<?> pkSet = (Set<?>) item.getValue();
							model.setValue("value", pkSet.toArray(new Object[0]), rowIndex);
						}
					} else {// 非基础资料类型时直接给文本值
						model.setValue("textinput", item.getValue(), rowIndex);
					}
				}
			}
		} else {
			// Copies each of getFields from the scheme's entries row by row, creating rows only
			// beyond those already present.
			DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
			int count = model.getEntryRowCount("entryentity");
			String[] fields = this.getFields();
			for (int i = 0; i < entryEntity.size(); i++) {
				if (i >= count) {
					model.createNewEntryRow("entryentity");
				}
				DynamicObject dyn = (DynamicObject) entryEntity.get(i);
				for (String field : fields) {
					Object val = dyn.get(field);
					model.setValue(field, val, i);
				}
			}
		}
		int count = model.getEntryRowCount("entryentity");
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		// Selects every row, for example rows 0 to 2 when there are three, so all items count as
		// chosen until the user changes the selection.
		int[] rows = IntStream.range(0, count).toArray();
		entryGrid.selectRows(rows, 0);
		setAssistEnable();
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control ce = (Control) evt.getSource();
		String entryname = ce.getKey();
		if ("entryentity".endsWith(entryname)) {
			setAssistEnable();
		}
	}

	/**
	 * With no row selected, showassist is disabled and also set to false, so it cannot stay
	 * checked while disabled.
	 */
	private void setAssistEnable() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		int[] selRows = entryGrid.getSelectRows();
		if (selRows.length == 0) {
			view.setEnable(false, "showassist");
			model.setValue("showassist", false);
		} else {
			view.setEnable(true, "showassist");
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Deleting rows can change the selection, so the showassist rule is checked again.
		if (e.getEntryProp().getName().equals("entryentity")) {
			setAssistEnable();
		}
	}
}

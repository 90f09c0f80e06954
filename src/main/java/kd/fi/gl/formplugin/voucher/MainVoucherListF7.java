/*
 * Drives a voucher selection list opened with custom params "org" and "booktype", which name a
 * target organization and book type. setFilter hides vouchers with sourcetype 1 or 2 and vouchers
 * already related to the target book, limited to the organization chosen in the filter. The filter
 * container methods default the organization to the target one and keep the target book type out
 * of the book type choices whenever the chosen organization equals the target. On OK, the first
 * selected voucher id goes back to the parent, but only if the common assist dimensions of source
 * and target match. Both custom params must be present and parse as long.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.synbook.ISynBookCommonService;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

/**
 * 主凭证列表引用过滤
 *
 */
public class MainVoucherListF7 extends AbstractListPlugin implements ClickListener {
	
	/**
	 * Looked up once when the plugin instance is created and used for the common assist check.
	 */
	private final ISynBookCommonService synBookCommonService= (ISynBookCommonService)GLServiceFactory.getService(ISynBookCommonService.class);
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);	
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"btnok"});
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Rows are read before the item key is tested, and only the first selected row is used.
		ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
		if ("btnok".equals(evt.getItemKey()) && selectedRows != null && !selectedRows.isEmpty()) {
			Object voucherId = selectedRows.get(0).getPrimaryKeyValue();
            // 检查源与目标的公共维度是否一致，不一致则提示不支持折算。
			if(CommonAssistUtil.isCommonAssistEnabled()) {
				ComAssistTable tarComAssistTable = ComAssistTable.load(getDestOrgId(),getDestBookTypeId());//目标
				DynamicObject voucherDyn = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "org,booktype,period");
				long orgId=voucherDyn.getLong("org.id");
				long bookTypeId=voucherDyn.getLong("booktype.id");
				ComAssistTable srcComAssistTable = ComAssistTable.load(orgId, bookTypeId);//源	
				if(!synBookCommonService.verifyCommonAssist(srcComAssistTable,tarComAssistTable)) {
					this.getView().showTipNotification(ResManager.loadKDString("科目表的公共维度不一致时不支持折算。", "SynBookVoucherService_27", GLApp.instance.mServiceModule(), new Object[0]));
					return;
				}
			}			
			// The id is returned before the view closes, so the parent receives it.
			this.getView().returnDataToParent(voucherId);
            this.getView().close();
			return;
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);		
		// Finds source voucher ids already related from the filtered org and book type to the
		// target org and book type; these ids are excluded below.
		QFBuilder vchQF=new QFBuilder()
				.add("srcbook.org","=",GLUtil.getCustomFilterId(this.getView(), "org.id"))
				.add("srcbook.bookstype.id","=",GLUtil.getCustomFilterId(this.getView(), "booktype.id"))
				.add("destbook.org","=",this.getDestOrgId())   //目标组织
				.add("destbook.bookstype","=",this.getDestBookTypeId()); //目标账簿
        DynamicObjectCollection dyns= QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid", vchQF.toArray());
        List<Long> exIds=new ArrayList<>(10);
        if(dyns!=null&&dyns.size()>0) {
        	for (DynamicObject dyn : dyns) {
        		exIds.add(dyn.getLong("srcvoucherid"));
			}
        }
		QFilter filterOrg = new QFilter("org.id", "=", GLUtil.getCustomFilterId(this.getView(), "org.id"));
		QFilter sourceFilter = new QFilter("sourcetype", "not in", new String[] { "1", "2" });
		QFilter exIdF = new QFilter("id", "not in", exIds);
		QFilter[] filter = new QFilter[] { filterOrg, sourceFilter ,exIdF};
		// Adds the filters to the event's own list, so they combine with filters already present.
		List<QFilter> qFilters = e.getQFilters();
		qFilters.addAll(Arrays.asList(filter));
	}	
	
	/**
	 * Limits the org filter column to accounting organizations the user may view.
	 */
	public void filterColumnSetFilter(SetFilterEvent args) {
		if ("org.name".equals(args.getFieldName())) {
			FilterColumn column = (FilterColumn) args.getSource();
			String entityId = column.getEntityType().getName();
			QFilter filter = AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW);
			args.getQFilters().add(filter);
		} 
	}
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		// Parses the target org id; it is compared below to decide whether the target book type
		// must be removed.
		long cusOrgId=Long.parseLong(paramMap.get("org").toString());//默认组织ID
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Optional<FilterColumn> orgFilterColumn = commonFilterColumns.stream().filter(x -> "org.name".equals(x.getFieldName())).findFirst();
		if (orgFilterColumn.isPresent()) {			
			CommonFilterColumn commFilter = (CommonFilterColumn)orgFilterColumn.get();
			commFilter.setDefaultValues(new Object[] {paramMap.get("org").toString()});
		}
		
		Optional<FilterColumn> nameFilterColumn = commonFilterColumns.stream().filter(x -> "booktype.name".equals(x.getFieldName())).findFirst();
		if (nameFilterColumn.isPresent()) {
			CommonFilterColumn commFilter = (CommonFilterColumn)nameFilterColumn.get();
			// Uses the org chosen in the filter, falling back to the org column's default values
			// when none is chosen.
			List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
			if (CollectionUtils.isEmpty(orgIds)) {
				orgIds = commonFilterColumns.stream().filter(f -> f.getFieldName().equals("org.name"))
						.findFirst().map(f -> BDUtil.extractToList(f.getDefaultValues(), defVal -> Long.parseLong(defVal.toString())))
						.orElseGet(() -> Collections.emptyList());
			}
			List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
			String cusBookType=paramMap.get("booktype").toString();
			long orgId=0;
			// Only a single chosen org is used directly; otherwise the first default org value is
			// compared with the target org.
			if(orgIds!=null&&orgIds.size()==1) {
				orgId=orgIds.get(0);
			}else {
				List<Object> defaultOrgValues=orgFilterColumn.get().getDefaultValues();
				if(defaultOrgValues!=null&&defaultOrgValues.size()>0)orgId=Long.parseLong(defaultOrgValues.get(0).toString());
			}
			if(orgId==cusOrgId ) {
				//移除目标账簿
				comboItems.removeIf(x->x.getValue().equals(cusBookType)	);
			}
			commFilter.setComboItems(comboItems);
			// Defaults to the first remaining book type, or "0" when none remains.
			String defBookType = comboItems.isEmpty() ? "0" : comboItems.get(0).getValue();
			commFilter.setDefaultValue(defBookType);
		}
	}
	
	/**
	 * Restricts the book type F7 to the book types of the chosen org, minus the target book type
	 * when that org is the target org. With no org chosen, no filter is added.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		String field = args.getFieldName();
		if (field.equals("booktype.id")) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> paramMap = formShowParameter.getCustomParams();
			long cusOrgId=Long.parseLong(paramMap.get("org").toString());//默认组织ID
			Long orgId = GLUtil.getCustomFilterId(this.getView(), "org.id");
			if (orgId == null)return;
			List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
			if(orgId.compareTo(cusOrgId)==0) {
				long targetBookTypeId=Long.parseLong(paramMap.get("booktype").toString()); 
				// Removes by value, so the Long object is passed rather than an index.
				bookTypeIds.remove(Long.valueOf(targetBookTypeId));
			}
			args.addCustomQFilter(new QFilter("id", "in", bookTypeIds));
		}
	}

	/**
	 * Corrects the chosen book types on search so that they stay within the allowed list. Example:
	 * allowed {A, B} and chosen [C] gives [A]; with no allowed book type the values become a
	 * single "". The target book type is removed only when the first chosen org is the target org.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
		// 账簿过滤
		List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
		Optional<FilterValues> optionalFilterValues = customFilterValuesList.stream()
				.filter(filterValues -> filterValues.getFieldName().equals("booktype.id")
						&& !filterValues.unlimitedValue())
				.findFirst();
		if (optionalFilterValues.isPresent()) {
			FilterValues filterValues = optionalFilterValues.get();
			List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
			if (orgIds != null && !orgIds.isEmpty()) {
				List<ComboItem> bookTypeComboList = AccSysUtil.getBookTypeCombo(orgIds);
				if(!bookTypeComboList.isEmpty()) {
					Long orgId=orgIds.get(0);
					FormShowParameter formShowParameter = this.getView().getFormShowParameter();
					Map<String, Object> paramMap = formShowParameter.getCustomParams();
					Long cusOrgId=Long.parseLong(paramMap.get("org").toString());//默认组织ID
					if(orgId.compareTo(cusOrgId)==0) {
						bookTypeComboList.removeIf(x->x.getValue().equals(paramMap.get("booktype").toString()));//移除目标账簿
					}
				}				
				if(bookTypeComboList.isEmpty()) {
					// 无可选账簿时，账簿过滤值置为空
					filterValues.getValues().clear();
					filterValues.getValues().add("");
				}else {
					Set<String> bookTypeSet = bookTypeComboList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
					filterValues.getValues().removeIf(x -> !bookTypeSet.contains(x.toString()));
					if (filterValues.getValues().isEmpty()) {
						filterValues.getValues().add(bookTypeComboList.get(0).getValue());
					}
				}				
			}
		}		
	}
	
	/**
	 * A missing param becomes the text "null", which Long.parseLong rejects with a
	 * NumberFormatException.
	 */
	private long getDestOrgId() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();		
		return Long.parseLong(String.valueOf(paramMap.get("org")));
	}
	
	/**
	 * Reads the target book type id the same way as getDestOrgId, with the same failure when the
	 * param is missing.
	 */
	private long getDestBookTypeId() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();		
		return Long.parseLong(String.valueOf(paramMap.get("booktype")));
	}
	
}

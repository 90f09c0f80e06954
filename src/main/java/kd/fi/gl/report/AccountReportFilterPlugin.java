/*
 * Restricts what the base-data picker on the "value" field of a general ledger report filter can
 * show. When the picker opens, beforeF7Select works out the organization from org_id, or from a
 * non-empty useorg when the form has that field. For an admin-org lookup it may narrow the list to
 * that organization's children. It then always calls setFilterWithCur, which acts only for bank
 * and cash account lookups. A bill parameter chooses between the newer path (setFilterWithCurNew,
 * built from account books and organization relations) and the older one (setBankFilter, built
 * from accounting-system delegation rows). Both paths load the flex filter class registered in
 * gl_flexplugin for the looked-up entity and replace the picker's list filters with the one it
 * returns.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.accountref.ThreadCacheKey;
import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * The same instance is both the form plug-in and the F7 listener, so model values read in the
 * listener come from the report filter form this plug-in is attached to.
 */
public class AccountReportFilterPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	private Log LOGGER = LogFactory.getLog(this.getClass().getName());

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Only the "value" control gets this listener; other base-data fields on the form keep
		// their default picker.
		BasedataEdit periodEdit = this.getControl("value");
		periodEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		BasedataEdit edit = (BasedataEdit) event.getSource();
		IFormView view = edit.getView();
		String entityId = view.getEntityId();
		IDataModel model = view.getModel();
		// Without a model there are no filter values to read, so the picker opens with its own
		// filters only.
		if (model == null) {
			return;
		}
		String basedataId = "";
		// On the multi-column scheme the property is a single base-data one and no organization
		// narrowing is done; on every other form it is cast as multi base-data.
		if ("gl_multcol_scheme".equals(entityId)) {
			BasedataProp prop = (BasedataProp) event.getProperty();
			basedataId = prop.getBaseEntityId();
		} else {
			MulBasedataProp prop = (MulBasedataProp) event.getProperty();
			basedataId = prop.getBaseEntityId();
			// 获取财务组织
			Long orgIdValue = (Long) this.getModel().getValue("org_id");
			long orgId = orgIdValue == null ? 0L : orgIdValue;

						if (getModel().getDataEntityType().getAllFields().containsKey("useorg")) {//使用单据视图id  useorg是搜索单据带过来的字段
				DynamicObject useOrgDyn = (DynamicObject) model.getValue("useorg");
				if (useOrgDyn != null) {
					orgId = useOrgDyn.getLong("id");
				}
			}
		// The chosen organization seeds the parent set whose children are looked up below.
		Set<Long> parents = new HashSet<>();
			parents.add(orgId);

			// 判断报表所选组织，如果为单组织并勾选“取参照除当前组织外其他数据”参数，则不显示所选组织
			boolean adminOrg = isAdminOrg(orgId);
			boolean valueSource = false;
			if (basedataId.equalsIgnoreCase("bos_adminorg")) {
				valueSource = true;
			}
			boolean currOrgParam = SystemParamHelper.getBooleanParam("currorg", orgId, false);

			// All three must hold: the org sits in the structure checked by isAdminOrg, the lookup
			// is on bos_adminorg, and the org's currorg parameter is true (false when unset).
			if (adminOrg && valueSource && currOrgParam) {
				// 取业务参照的行政组织树
				long iOrgViewId = Long.parseLong("01");
				// 行政组织视图获取所有子公司（：不包括当前组织）
				Set<Long> childOrgId = AccSysUtil.getChildOrgId(null, iOrgViewId, parents, true);
				// The id filter is appended, so any filters the picker already carries still
				// apply.
				ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
				List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
				qFilters.add(new QFilter("id", "in", childOrgId));
			}

		}

		// Runs for every form, including the scheme case; it changes nothing unless basedataId is
		// one of the three bank or cash account entities.
		setFilterWithCur(event, model, basedataId,entityId);
	}

	/**
	 * 判断是否是行政组织树的财务组织
	 *
	 * @param orgId 组织ID
	 * @return boolean
	 */
	private boolean isAdminOrg(long orgId) {

		// True when a bos_org_structure row links the org to the default view whose tree type is
		// "01"; exists only checks for a match and loads no rows.
		QFilter filterOrgId = new QFilter("org.id", "=", orgId);
		QFilter filterTreeType = new QFilter("view.treetype", "=", "01");
		QFilter filterDefault = new QFilter("view.isdefault", "=", "1");
		QFilter[] filters = { filterOrgId, filterTreeType, filterDefault };
		return QueryServiceHelper.exists("bos_org_structure", filters);

	}

	private void setFilterWithCur(BeforeF7SelectEvent e, IDataModel model, String basedataId,String entityId) {
		// 银行账户加币别过滤
		if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank")
				|| basedataId.equals("cas_accountcash")) {
			// Without a chosen org there is no org to filter by, so the picker keeps its own filters.
			if (getSelectOrgIds(entityId).isEmpty()) {
				return;
			}
			// The two paths are exclusive, so after the new one runs the old code below must be
			// skipped.
			if(enableNewBankOrgFilter()){
				setFilterWithCurNew(e, model, basedataId, entityId);
				return;
			}

			// Null means base or all currency was chosen, and no currency restriction is passed
			// on.
			List<Long> curIds = getCurrencyId(model);
			// 辅助项余额表执行页面：会计主体组织
			List<Long> orgIds=null;
			// These two reports hold several organizations in the "orgs" entry; the second
			// property of each row is the organization object.
			if("gl_rpt_assistbalance".equals(entityId)|| "t_rpt_aux_subledger".equals(entityId)){
				DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
				orgIds = new ArrayList<>(orgs.size());
				for(DynamicObject dyn:orgs){
					Long orgId = ((DynamicObject) dyn.get(1)).getLong("id");
					// An org that is not a business accounting unit is replaced by the set from
					// BDUtil.getAllChildrenOrgIds; a business unit is kept as it is.
					if(!AccSysUtil.isBizUnit(orgId)){
						// 是业务组织，但不是业务核算组织
						Set<Long> set = BDUtil.getAllChildrenOrgIds(orgId, true);
						orgIds.addAll(set);
					}else{
						orgIds.add(orgId);
					}
				}
			}else{
				DynamicObject dyn = (DynamicObject) model.getValue("org");
				orgIds = new ArrayList<>(1);
				Long orgId = dyn.getLong("id");
				if (!AccSysUtil.isBizUnit(orgId)) {
					// 是业务组织，但不是业务核算组织
					Set<Long> set = BDUtil.getAllChildrenOrgIds(orgId, true);
					orgIds.addAll(set);
				} else {
					orgIds.add(orgId);
				}
			}
			// Passed to getBankOrg to find, for each org, its account book of this type.
			Long bookTypeId = (Long) model.getValue("booktype_id");
			this.setBankFilter(e, curIds, basedataId, orgIds, bookTypeId);
		}
	}

	private boolean enableNewBankOrgFilter() {
		return BillParamService.getEnableRptNewBankOrgFilter();
	}

	/**
	 * Bank orgs are the selected orgs plus descendants of those without a business-unit book. The
	 * delegated orgs of their accounting systems are added only when a book type is chosen, then
	 * the set is widened by getBankOrgs. The triple's left value becomes the filter's org.
	 */
	void setFilterWithCurNew(BeforeF7SelectEvent e, IDataModel model, String basedataId, String entityId) {
		Long bookTypeId = (Long) model.getValue("booktype_id");
		List<Long> curIds = getCurrencyId(model);

		Triple<Long, Set<Long>, Set<Long>> triple = getAccountOrgs(entityId, bookTypeId);
		Set<Long> selectAccountChildOrg = triple.getMiddle();
		Set<Long> accSysIds = triple.getRight();

		Set<Long> allAccOrg = new HashSet<>(selectAccountChildOrg);
		if (bookTypeId != null && bookTypeId != 0) {
			// 指定账簿类型时，加入会计体系中的委托方组织，过滤银行账户
			allAccOrg.addAll( getDelegatedOrgByAccSys(selectAccountChildOrg, accSysIds));
		}
		// getBankOrgs also returns the ids it was given, so this call only adds related orgs.
		allAccOrg.addAll(getBankOrgs(allAccOrg));
		setBankFilterNew(e, curIds, basedataId, triple.getLeft(), allAccOrg);
	}

	/**
	 * One service call covers all orgs: relations from view type "10" to "08" in the "toorg"
	 * direction. The result maps each org to an inner map keyed by related org id, and the keys of
	 * all inner maps are merged.
	 */
	Set<Long> getBankOrgs(Set<Long> accOrg) {

		OrgRelationParam orgRelationParam = new OrgRelationParam();
		// 被授权人业务单元
		orgRelationParam.setOrgIds(new ArrayList<>(accOrg));
		orgRelationParam.setFromViewType("10");
		orgRelationParam.setToViewType("08");
		// 表示查询“业务单元”对应的被授权人
		orgRelationParam.setDirectViewType("toorg");
		// 包含自身
		orgRelationParam.setIncludeSelf(true);

		Set<Long> res = new HashSet<>(16);
		OrgUnitServiceHelper.getMultiOrgRelation(orgRelationParam)
				.values()
				.forEach(relationMap -> res.addAll(relationMap.keySet()));

		return res;
	}

	/**
	 * Worked case: selected [A, B], A has a business-unit book, B does not. parentOrgIds becomes
	 * [B] and the middle set is {A, B} plus B's descendants. selOrgIds ends as [A], so A is the
	 * org used.
	 */
	Triple<Long, Set<Long>, Set<Long>> getAccountOrgs(String entityId, Long bookTypeId) {
		List<Long> selOrgIds = getSelectOrgIds(entityId);

		// 选中组织，选中组织的下级组织，委托方
		Set<Long> accountingOrgIds = new HashSet<>(selOrgIds);
		// 选中组织下级组织，委托方
		List<Long> parentOrgIds = new ArrayList<>(selOrgIds);
		Set<Long> accSysIds = new HashSet<>(1);
		// Books are queried 1000 org ids at a time to keep each IN list bounded; the lambda's null
		// return is not used.
		BatchProcessUtil.batchProcess(1000, selOrgIds, ids -> {
			QFBuilder qfBuilder = new QFBuilder("org", "in", ids);
			// Without a book type, books of every type count, and all their accounting systems are
			// collected.
			if (bookTypeId != null && bookTypeId != 0) {
				qfBuilder.add("bookstype", "=", bookTypeId);
			}
			QFilter[] filters = qfBuilder.toArray();
			try (DataSet ds = QueryServiceHelper.queryDataSet("setFilterWithCur", "gl_accountbook",
							"org, accountingsys, isbizunit",
							filters, null)) {
				ds.forEach(r -> {
					accSysIds.add(r.getLong("accountingsys"));
					if (r.getBoolean("isbizunit")) {
						// 业务核算组织不再展开下级组织
						parentOrgIds.remove(r.getLong("org"));
					}
				});
			}
			return null;
		});

		// Orgs left here either had no business-unit book or no book at all, and both are expanded
		// through the thread-cached lookup.
		accountingOrgIds.addAll(getAllChildrenOrgIds(parentOrgIds));

		// After this, selOrgIds holds only business-unit orgs; the first one is used, otherwise
		// any element of the HashSet.
		parentOrgIds.forEach(selOrgIds::remove);
		Long useOrg = selOrgIds.size() > 0 ? selOrgIds.get(0) : accountingOrgIds.iterator().next();
		return Triple.of(useOrg, accountingOrgIds, accSysIds);
	}

	/**
	 * Reads this plug-in's own model; the list comes back empty when org_id is null or 0, or when
	 * orgs has no rows.
	 */
	List<Long> getSelectOrgIds(String entityId) {
		IDataModel model = getModel();
		List<Long> selOrgIds = new ArrayList<>();
		if("gl_rpt_assistbalance".equals(entityId)|| "t_rpt_aux_subledger".equals(entityId)){
			DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
			if (CollectionUtils.isNotEmpty(orgs)) {
				orgs.stream().map(dyn -> ((DynamicObject) dyn.get(1)).getLong("id")).forEach(selOrgIds::add);
			}
		}else{
			Long orgId = (Long) model.getValue("org_id");
			if (orgId != null && orgId != 0) {
				selOrgIds.add(orgId);
			}
		}
		return selOrgIds;
	}

	/**
	 * Unlike the old path, the picker's use-org settings are cleared first, so only the plugin's
	 * filter decides which accounts appear. Any failure is logged, not thrown, so the picker still
	 * opens.
	 */
	void setBankFilterNew(BeforeF7SelectEvent e, List<Long> curIds, String basedataId, Long useOrgId, Set<Long> bankOrgIds) {
		DynamicObject obj = QueryServiceHelper.queryOne("gl_flexplugin", "plugin",
				new QFilter("entity", "=", basedataId).toArray());
		if (obj != null) {
			try {
				ListShowParameter list = (ListShowParameter) e.getFormShowParameter();

				list.setUseOrgId(0L);
				list.setUseOrgIds(new ArrayList<>());
				List<QFilter> qFilters = list.getListFilterParameter().getQFilters();

				// The class name comes from the gl_flexplugin row and is instantiated through its
				// no-argument constructor on each picker open.
				AbstractCustomFlexFilter plugin = (AbstractCustomFlexFilter) Class
						.forName(obj.getString("plugin")).newInstance();

				FilterArgs args = new FilterArgs();
				args.setOrgId(useOrgId);
				args.setSourceType(SourceType.report);
				args.setBankOrgIds(bankOrgIds);
				if (curIds != null) {
					args.setCurIds(curIds);
				}

				FilterInfo info = plugin.getCustomFilter(args);
				// Every earlier list filter is dropped and only the plugin's filter is kept.
				qFilters.clear();
				qFilters.add(info.getFilter());

			} catch (Exception ex) {
				LOGGER.error("getCustomFilter error." + GLUtil.printError(ex));
			}
		}
	}

	/**
	 * Returns bizorg from accounting-system entry rows whose bizacctorg is one of orgIds, limited
	 * to the given systems.
	 */
	Set<Long> getDelegatedOrgByAccSys(Set<Long> orgIds, Set<Long> accSysIds) {
		Set<Long> orgIdSet = new HashSet<>();

		QFBuilder qfBuilder = new QFBuilder("bizorgentry.bizacctorg", "in", orgIds)
				.add("id", "in", accSysIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet("getBankOrgByAccSys","bd_accountingsys","bizorgentry.bizorg bizorg", qfBuilder.toArray(), null)) {
			ds.forEach(r -> orgIdSet.add(r.getLong("bizorg")));
		}

		return orgIdSet;
	}

	// 按线程缓存获取组织及其所有下级组织
	Set<Long> getAllChildrenOrgIds(List<Long> parentOrgIds) {
		// The key is built from the parent list, so the same list asked again in the same thread
		// reuses the stored set. The set contains the parents themselves as well.
		return (Set<Long>) ThreadCache.get(ThreadCacheKey.getAllChildrenOrgIdsKey(parentOrgIds), () -> {
			Set<Long> orgIds = new HashSet<>(parentOrgIds);
			orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(10L, parentOrgIds, false));
			return orgIds;
		});
	}

	/**
	 * The currency value is either a keyword or a numeric id string, for example "7" gives [7];
	 * "basecurrency" and "allcurrency" give null.
	 */
	private List<Long> getCurrencyId(IDataModel model) {
		String currency = model.getValue("currency").toString();
		if ((!"basecurrency".equals(currency)) && (!"allcurrency".equals(currency))) {
			Long curId = Long.parseLong(currency);
			List<Long> list = new ArrayList<>(1);
			list.add(curId);
			return list;
		}
		return null;
	}

	/**
	 * Older path: the first org of orgIds becomes the filter org. Example: orgIds [A], delegates
	 * {D} gives {A, D}, then each org adds its getAllToOrg("10", "08") results.
	 */
	private void setBankFilter(BeforeF7SelectEvent e, List<Long> curIds, String basedataId, List<Long> orgIds,
									 Long bookTypeId) {
		DynamicObject obj = QueryServiceHelper.queryOne("gl_flexplugin", "plugin",
				new QFilter("entity", "=", basedataId).toArray());
		if (obj != null) {
			try {
				ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
				List<QFilter> qFilters = list.getListFilterParameter().getQFilters();


					AbstractCustomFlexFilter plugin = (AbstractCustomFlexFilter) Class
							.forName(obj.getString("plugin")).newInstance();
					// getBankOrg builds a new set, so adding to it below touches no shared data.
					Set<Long> bankOrgIds = bookTypeId == null ? new HashSet<Long>() : getBankOrg(orgIds, bookTypeId);

					FilterArgs args = new FilterArgs();
					args.setOrgId(orgIds.get(0));
					//过滤要再次扩大，包含当前组织
					bankOrgIds.addAll(orgIds);
					Set<Long> finalBankOrgSet = new HashSet<>(16);
					finalBankOrgSet.addAll(bankOrgIds);
					//循环构建被授权人的下级组织  取下级组织，向上找被授权人
					for (Long org : bankOrgIds){
						List<Long> unitOrgs3 = OrgUnitServiceHelper.getAllToOrg("10", "08", org);
						finalBankOrgSet.addAll(unitOrgs3);
					}
					args.setSourceType(SourceType.report);
					args.setBankOrgIds(finalBankOrgSet);
					if (curIds != null) {
						args.setCurIds(curIds);
					}

					FilterInfo info = plugin.getCustomFilter(args);
					qFilters.clear();
					qFilters.add(info.getFilter());


			}  catch (Exception ex) {
					LOGGER.error("getCustomFilter error." + GLUtil.printError(ex));
				}
		}
	}
	 //获取被授权人组织
	Set<Long> getBankOrg(List<Long> orgIds,long bookTypeId){
		Set<Long> orgIdSet = new HashSet<>();
		DynamicObject accountingsys;
		for(Long orgId:orgIds){
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if(book==null){
				continue;//没查到核算簿
			}
			Long accountingSysId = book.getAccountingsysId();//获取会计体系
			accountingsys = BusinessDataServiceHelper.loadSingleFromCache(accountingSysId, "bd_accountingsys",
					"bizorgentry.bizacctorg,bizorgentry.bizorg");
			DynamicObjectCollection bizOrgEntry = accountingsys.getDynamicObjectCollection("bizorgentry");//获取允许委托业务组织
			for(DynamicObject bizOrgRow:bizOrgEntry){
				if(orgId!=null&&orgId.equals(bizOrgRow.getLong("bizacctorg.id"))){
					orgIdSet.add(bizOrgRow.getLong("bizorg.id"));
				}
			}
		}
		return orgIdSet;
		}
	}

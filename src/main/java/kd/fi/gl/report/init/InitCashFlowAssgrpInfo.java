/*
 * Drives a dialog for entering or adjusting one cash flow opening balance row in gl_initcashflow:
 * a cash flow item, its assgrp flex dimension values, the common assist fields comassistN, and the
 * year amounts. The dialog's starting values come from a JSON InitCashFlowItemDTO in the custom
 * parameter "itemDTO", which is parsed once and reused. getEntityType stores the assist list in
 * the page cache, and the later handlers read it back to know how many comassistN fields to copy,
 * filter and check. On OK the row is validated and matched against stored rows with the same key.
 * A live match triggers an overwrite prompt, whose callback finishes the save. In modify mode the
 * row the dialog opened with is retired when its key changed.
 */
package kd.fi.gl.report.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7PrepareUserOrgsEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.InitCashFlow;
import kd.fi.gl.util.CommonAssistUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/** 
* @description: 现金流量引导页核算维度录入
*/
public class InitCashFlowAssgrpInfo extends AbstractFormPlugin {
    private static final String KEY_BTNOK = "btnok";
    /**
     * Page cache key for the opening cash flow item id, stored as a string, or empty when the DTO
     * carried none.
     */
    private static final String cfitem_cache = "cfitem_cache";
    /**
     * Page cache key for the opening assgrp id. It is written only in modify mode and only when
     * that id is above zero, so a blank value later stands for NON_ASSGRP (0).
     */
    private static final String assgrp_cahe = "assgrp_cahe";
    /**
     * Page cache key for the comma-joined list from getComAssistValSource. Its entry count decides
     * how many comassistN fields every other method handles.
     */
    private static final String comassist_cahe = "comassist_cahe";
    private static final Log logger = LogFactory.getLog(InitCashFlowAssgrpInfo.class);
    /**
     * Used only to find the end date of the account book's cash flow initialisation period for the
     * item picker filter.
     */
    private IPeriodService periodService = BDGLServiceFactory.getService(IPeriodService.class);
    /**
     * Filled lazily by getInitCashFlowItemDTO. Use that method rather than this field, which stays
     * null until the first call.
     */
    private InitCashFlowItemDTO initCashFlowItemDTO;
    
    /** 注册监听事件 */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);
        // 现金流量项目过滤
        BasedataEdit cfitem = this.getView().getControl("cfitem");
        // Item picker shows only leaf, non-prefit items effective on the end date of the book's
        // cash init period, that is startdate <= end and enddate > end. Items with direction "b"
        // are excluded unless their type is "3".
        cfitem.addBeforeF7SelectListener(listener -> {
            ListShowParameter param = (ListShowParameter)listener.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            long cashinitPeriodId = this.getAccountBook().getCashinitPeriodId();
            Date periodEndDate = periodService.loadSingle(cashinitPeriodId).getEndDate();
            QFilterBuilder qFilterBuilder = new QFilterBuilder()
                    .add("isleaf", "=", Boolean.TRUE).add("isprefit", "=", false)
                    .add(new QFilter("direction", "!=", "b")
                            .or(new QFilter("type", "=", "3")))
                    .add("startdate", "<=", periodEndDate).add("enddate", ">", periodEndDate);
            filters.addAll(qFilterBuilder.getFilters());
        });
        // Org and book type are read once here and captured by the picker listeners registered
        // below.
        long orgId = (long)this.getModel().getValue(GLField.id_("org"));
        long booktypeId = (long)this.getModel().getValue(GLField.id_("booktype"));
        /** 核算维度 **/
        int index = 0;
        BasedataEdit comAssistControl;
        // Walks comassist1, comassist2 and so on (++index starts at 1) until a control is missing.
        // finalIndex is a per-iteration copy, because the lambda cannot capture the changing
        // index.
        while ((comAssistControl = this.getControl(CommonAssistUtil.getComassistField(++index))) != null) {
            int finalIndex = index;
            comAssistControl.addBeforeF7SelectListener(listener -> {
                // Adds the data-permission filters only for the assist whose key matches this
                // control's field name, scoped to the captured org. If no ComAssistTable exists
                // for the org and book type, no filter is added.
                ComAssistTable.get(orgId, booktypeId).ifPresent(commonAssistTable -> {
                    commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                        if(commonAssist.key.equals(CommonAssistUtil.getComassistField(finalIndex))) {
                            listener.getCustomQFilters().addAll(ComAssistService.generateQFilterWithDataPerm(commonAssist,
                                    Collections.singletonList(orgId)));
                        }
                    });
                });
            });
        }

        FlexEdit flex = this.getControl("assgrp");
        flex.registerBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {

            }

            // Limits the assgrp flex picker's organisation scope to the form's org alone.
            @Override
            public void beforeF7PrepareUserOrgs(BeforeF7PrepareUserOrgsEvent evt) {
                List<Long> userOrgIds = new ArrayList<>();
                userOrgIds.add(orgId);
                evt.setUserOrgIds(userOrgIds);
            }
        });
    }
    
    /**
     * 为上层界面传递过来的值 赋值给模型
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        this.getView().getFormShowParameter();
        InitCashFlowItemDTO initCashFlowItemDTO = getInitCashFlowItemDTO();
        model.setValue("org", initCashFlowItemDTO.getOrgId());
        model.setValue("booktype", initCashFlowItemDTO.getBookTypeId());
        model.setValue("currency", initCashFlowItemDTO.getLocalCurrencyId());
        model.setValue("oricurenabled", initCashFlowItemDTO.getOriCurrencyEnabled());
        Long cfitemId = initCashFlowItemDTO.getItemMasterId();
        model.setValue("cfitem", cfitemId);
        // Remembers the opening item id. A null id is stored as an empty string so the cache never
        // holds "null".
        this.getPageCache().put(cfitem_cache, cfitemId == null ? "" : cfitemId.toString());
        List<String> comassistList = getComassist();
        //修改时
        if (initCashFlowItemDTO.getIsModified()) {
            model.setValue("yearamount", initCashFlowItemDTO.getYearAmount());
            model.setValue("yearamountfor", initCashFlowItemDTO.getYearAmountFor());
            model.setValue("oricurrency", initCashFlowItemDTO.getOriCurrencyId());
            // An assgrp id of null or 0 means the old row had no dimension, so neither the model
            // nor the cache gets it.
            if (initCashFlowItemDTO.getAssgrpId() != null && initCashFlowItemDTO.getAssgrpId()>0) {
                model.setValue("assgrp", initCashFlowItemDTO.getAssgrpId());
                this.getPageCache().put(assgrp_cahe, initCashFlowItemDTO.getAssgrpId().toString());
            }
        }
        // Copies the DTO's "comassistN" values into the fields of the same name. The count comes
        // from the cached list, so an empty cache copies nothing.
        for(int i = 1 ; i <= comassistList.size() ; i++){
            String comassist = "comassist" + i;
            model.setValue(comassist,initCashFlowItemDTO.getCommassistKeyValueMap().get(comassist));
        }

        // Shows or hides the assgrp field according to the item just set.
        assgrpHandle();
    }

    /**
    * @description :核算维度处理
    */

    private void assgrpHandle(){
        // Visible only when the selected item has at least one assistentry row. With no item the
        // list is empty and the field is hidden.
        List<Tuple2<String, Boolean>> assgrps = getAssgrp();
        this.getView().setVisible(!CollectionUtils.isEmpty(assgrps), "assgrp");
    }

    /**
     * 将核算维度配置存缓存，并按核算维度修改实体类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        InitCashFlowItemDTO initCashFlowItemDTO = this.getInitCashFlowItemDTO();
        long orgId = initCashFlowItemDTO.getOrgId();
        long bookTypeId = initCashFlowItemDTO.getBookTypeId();
        // The list is cached only when non-empty, so getComassist treats a blank cache as "no
        // assists". For example, entries a and b are stored as "a,b".
        List<String> comassistList = CommonAssistUtil.getComAssistValSource(orgId, bookTypeId);//核算维度
        if (!CollectionUtils.isEmpty(comassistList)) {
            this.getPageCache().put(comassist_cahe, StringUtils.join(comassistList.toArray(), ","));
        }
        // When the org and book type have a common assist table, the form's entity type is swapped
        // for one carrying those assist fields.
        ComAssistTable.get(orgId, bookTypeId).ifPresent(comAssistTable -> {
            e.setNewEntityType((MainEntityType) ComAssistTableService.modifyEntityType(comAssistTable, e.getOriginalEntityType()));
        });

        //刷新模型缓存
        this.getModel().updateCache();
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        long orgId = (long)model.getValue(GLField.id_("org"));
        long booktypeId = (long)model.getValue(GLField.id_("booktype"));
        // Entry i of this list belongs to control comassist(i+1). Blank entries keep their default
        // caption.
        List<String> comassist = CommonAssistUtil.getComAssistValSource(orgId, booktypeId);//核算维度s
        //动态的刷新分录核算维度标题
        for(int i=0;i < comassist.size();i++){
            if(!StringUtil.isBlank(comassist.get(i))){
                BasedataEdit baseProp = this.getView().getControl(CommonAssistUtil.getComassistField(i + 1));
                baseProp.setCaption(new LocaleString(CommonAssistUtil.getComAssistEntityName(orgId, booktypeId, comassist.get(i))));
            }
        }
        // Lets the assist table service adjust the comassist controls on the view before binding.
        ComAssistTable.get(orgId, booktypeId).ifPresent(commonAssistTable -> {
            ComAssistTableService.modifyCommonAssistFields(commonAssistTable, this.getView());
        });
    }
    
    /***
     * @description:点击确认按钮进行数据组装并回写
     * */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Every check runs, so the user sees a tip for each problem at once. validateAssgrp is
        // evaluated before checkResult, so its tip also appears when other checks already failed.
        if (KEY_BTNOK.equals(key)) {
            Object cfitem = this.getModel().getValue("cfitem");
            List<String> comassists = this.getComassist();
            boolean checkResult = true;

            for(int i = 0; i < comassists.size(); ++i) {
                // Each configured assist must be filled. The tip names the display name of the
                // entity given by the matching list entry.
                Object comassist = this.getModel().getValue("comassist" + (i + 1));
                if (comassist == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请录入%1$s。", "InitCashFlowAssgrpInfo_4", "fi-gl-formplugin"), EntityMetadataCache.getDataEntityType(comassists.get(i)).getDisplayName().getLocaleValue()));
                    checkResult = false;
                }
            }
            
            if (cfitem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入现金流量项目。", "InitCashFlowAssgrpInfo_2", "fi-gl-formplugin"));
                checkResult = false;
            }
            // 如果该现金流量项目已经被禁用，不允许被引用 
            if(!this.isEnable()) {
                this.getView().showTipNotification(ResManager.loadKDString("现金流量项目已禁用。", "InitCashFlowAssgrpInfo_3", "fi-gl-formplugin"));
                checkResult = false;
            }
            
        	// 校验核算维度必录项
            if(validateAssgrp(true) && checkResult) {
                updateAssgrpAndAmount();
            }
        }
    }
    
    /***
     * @description:获取项目核算维度
     */
    private List<Tuple2<String, Boolean>> getAssgrp() {
        // Starts as an empty list, which is returned when no item is selected.
        List<Tuple2<String, Boolean>> assgrpLst =new ArrayList<Tuple2<String, Boolean>>(0);
        DynamicObject cfitem = (DynamicObject)getModel().getValue("cfitem");
        if(cfitem != null) {
            long maincfId = cfitem.getLong("id");
            assgrpLst = getMustInput_Maincf(maincfId);
        }
        return assgrpLst;
    }
    
    /***
     * @description:判断核算维度必录项是否录入
     */
    private boolean validateAssgrp(boolean isTip) {
        // Passes when every required dimension of the item appears inside the assgrp flex "value"
        // string, judged by substring containment. It stops at the first missing one.
        DynamicObject assgrpObj = (DynamicObject)getModel().getValue("assgrp");
        List<Tuple2<String, Boolean>> assgrpLst = getAssgrp();
        for(Tuple2<String,Boolean> assgrp : assgrpLst) {
            if(assgrp.t2) {
                // With no assgrp selected the value is empty, so any required dimension fails.
                String value = Objects.nonNull(assgrpObj) ? assgrpObj.getString("value") : "";
                if (!Objects.isNull(assgrpObj) && value.contains(assgrp.t1)) continue;
                if(isTip) this.getView().showTipNotification(ResManager.loadKDString("核算维度存在必录项。", "InitCashFlowAssgrpInfo_0", "fi-gl-formplugin"));
                return false;
            }
        }
        return true;
    }
    
    /** 现金流量项目变更时处理核算维度，币别或原币金额变更时同步本位币金额 **/
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch(propertyName) {
        case "cfitem":
            assgrpHandle();
            break;

        case "yearamountfor":
        case "oricurrency":
            // When the original currency equals the local currency, the local amount follows the
            // original amount. For example, with both ids equal and yearamountfor 100, yearamount
            // becomes 100. Otherwise yearamount is left for manual entry.
            Object currencyId = getModel().getValue(GLField.id_("oricurrency"));
            Object localCurrencyId = getModel().getValue(GLField.id_("currency"));
            if(currencyId.equals(localCurrencyId)) {
                getModel().setValue("yearamount", getModel().getValue("yearamountfor"));
            }
            break;

        default:
        }
    }

    /**
     * 从现金流量项目(gl_cashflowitem)的assistentry中取核算维度 Tuple2.t1:核算维度灵活域字段,Tuple2.t2:是否必录
     */
    protected List<Tuple2<String,Boolean>> getMustInput_Maincf(long maincfId) {
        // Reads the item from the business data cache. Each assistentry row yields t1 =
        // asstypeid.flexfield and t2 = isrequire, in entry order.
        DynamicObject maincf = BusinessDataServiceHelper.loadSingleFromCache(maincfId,
                "gl_cashflowitem");
        DynamicObjectCollection assistenty = maincf.getDynamicObjectCollection("assistentry");
        List<Tuple2<String, Boolean>> assList = new ArrayList();
        for (DynamicObject obj : assistenty) {
            String flexField = obj.getString("asstypeid.flexfield");
            assList.add(new Tuple2<>(flexField, obj.getBoolean("isrequire")));
        }
        return assList;
    }

    /** 保存或更新初始化数据 */
    private void updateAssgrpAndAmount() {
        IDataModel model = getModel();
        long assgrpId = getAssgrpId(model);
        // Looks for a stored row with the same org, book type, item, assgrp, original currency
        // (when enabled) and assist values.
        DynamicObject repeatData = loadSingleByModel(model, assgrpId);
        DynamicObject dataToSave = null;
        // A live duplicate needs confirmation: the method returns here and confirmCallBack
        // finishes the save. A row with a deleted or unrecognised tabdelete is reused silently and
        // revived by fillData.
        if(repeatData != null) {
            if(isDataUnDeleted(repeatData)) {
                String msg = String.format(ResManager.loadKDString("现金流量项目“%s”已存在值，是否覆盖？",
                        "InitCashFlowAssgrpInfo_1", "fi-gl-formplugin", new Object[0]),
                        ((DynamicObject)model.getValue("cfitem")).get("name"));
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("cover", this));
                return;
            } else {
                //仅修改
                dataToSave = repeatData;
            }
        }
        if (dataToSave == null) {
            // With no matching row, a fresh gl_initcashflow object is created.
            dataToSave = BusinessDataServiceHelper.newDynamicObject("gl_initcashflow");
        }
        
        fillData(dataToSave, model, assgrpId);
        saveAndDeleteOldIfPossible(dataToSave);
        
        //添加操作日志
		Boolean isModified = getInitCashFlowItemDTO().getIsModified();
		MultiLangEnumBridge opDescBridge = null;
		// The log text depends on whether the dialog was opened to adjust an existing row.
		if (isModified) {
			opDescBridge = new MultiLangEnumBridge("现金流量初始化调整成功。", "InitCashFlowAssgrpInfo_5",
					"fi-gl-formplugin");
		} else {
			opDescBridge = new MultiLangEnumBridge("现金流量初始化新增成功。", "InitCashFlowAssgrpInfo_6", "fi-gl-formplugin");
		}

		MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("现金流量初始化", "InitCashFlowAssgrpInfo_7", "fi-gl-formplugin");
		String[] descParams = {};
		new OpLogHelper().addOperateLog(this.getView(),
				(long) model.getValue(InitCashFlow.id_("org")), "", "initCashFlow", opNameBridge,
				opDescBridge, descParams);
        // Closes only after a successful save on this path. The overwrite path closes in
        // confirmCallBack and writes no operate log.
        getView().close();
    }
    
    /** 如需要，删除旧值 */
    protected void saveAndDeleteOldIfPossible(DynamicObject dataToSave) {

        // Persists the new values first. The row the dialog opened with is then retired, and
        // dataToSave is saved again at the end.
        SaveServiceHelper.save(new DynamicObject[]{dataToSave});
        InitCashFlowItemDTO initCashFlowItemDTO = getInitCashFlowItemDTO();
        Long cfItemId = initCashFlowItemDTO.getItemMasterId();
        String assgrpCacheVal = this.getPageCache().get(assgrp_cahe);
        // The opening assgrp id, or NON_ASSGRP when the cache is blank because the old row had
        // none.
        Long assgrpId = StringUtils.isBlank(assgrpCacheVal) ? (Long)NON_ASSGRP : Long.parseLong(assgrpCacheVal);
        Boolean isModified = initCashFlowItemDTO.getIsModified();
        // Old data is retired only in modify mode and only when the key fields differ from the row
        // just saved.
        if (isModified && isNeedDeleteOld(cfItemId, assgrpId, dataToSave)) {
            QFilterBuilder qFilterBuilder = new QFilterBuilder();
            this.getView().getFormShowParameter();
            List<String> comassistList = getComassist();
            // This filter uses the DTO's original values, so it targets the row the dialog was
            // opened for, not the new one.
            for(int i = 1 ; i <= comassistList.size() ; i++){
                String comassist = "comassist" + i;
                qFilterBuilder.addEqual(comassist,initCashFlowItemDTO.getCommassistKeyValueMap().get(comassist));
            }
            qFilterBuilder.addEqual("org", initCashFlowItemDTO.getOrgId())
                    .addEqual("booktype", initCashFlowItemDTO.getBookTypeId())
                    .addEqual("cfitem", initCashFlowItemDTO.getItemMasterId())
                    .addEqual("assgrp", assgrpId);
            if(initCashFlowItemDTO.getOriCurrencyEnabled()) {
                qFilterBuilder.addEqual("oricurrency", initCashFlowItemDTO.getOriCurrencyId());
            }
            DynamicObject[] oldData = BusinessDataServiceHelper.load("gl_initcashflow", "id,yearamount,tabdelete"
                    , qFilterBuilder.toArray(new QFilter[0]));
            DynamicObject dataOfDeleted = null;
            DynamicObject dataOfUnDeleted = null;
            // Sorts the matches into deleted and live. If several fall into the same group, the
            // last one wins.
            for(DynamicObject data : oldData) {
                if(isDataDeleted(data)) {
                    dataOfDeleted = data;
                } else if(isDataUnDeleted(data)) {
                    dataOfUnDeleted = data;
                }
            }
            //如果同时存在逻辑删除和逻辑未删除数据，比如逻辑删除(false,data_1)，当再次编辑(false,data_2)，此时(false,data_1)和(false,data_2)会存在唯一键冲突；
            //所以这里进行物理删除逻辑未删除的数据，并将逻辑删除的数据金额变成0
            if(dataOfDeleted != null && dataOfUnDeleted != null) {
                logger.warn("调整初始化数据核算维度时,老核算维度同时存在逻辑删除与逻辑未删除数据,避免唯一键冲突!物理删除逻辑未删除数据!yearAmount={}", dataOfUnDeleted.getBigDecimal("yearamount"));
                DeleteServiceHelper.delete(dataToSave.getDataEntityType(), new Long[]{dataOfUnDeleted.getLong("id")});
                dataOfDeleted.set("yearamount", BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[]{dataOfDeleted});
                
            } else {
                //逻辑删除老数据并将金额置为零
                DynamicObject dataToUpdateAmount = dataOfDeleted == null ? dataOfUnDeleted : dataOfDeleted;
                if(dataToUpdateAmount != null) {
                    dataToUpdateAmount.set("tabdelete", "1");
                    dataToUpdateAmount.set("yearamount", BigDecimal.ZERO);
                    SaveServiceHelper.save(new DynamicObject[]{dataToUpdateAmount});
                }
            }
        }
        // Saves dataToSave again after the old rows have been handled.
        SaveServiceHelper.save(new DynamicObject[]{dataToSave});
    }
    
    /**
     * 判断是否需要删除老数据
     * 比对现金流量项目、核算维度、币别及辅助维度是否变更
     */
    protected boolean isNeedDeleteOld(Long cfItemId, Long assgrpId, DynamicObject dataToSave) {
        // With no opening item there is nothing to retire.
        if(cfItemId == null) {return false;}
        boolean comassistChanged = false;
        InitCashFlowItemDTO initCashFlowItemDTO = getInitCashFlowItemDTO();
        List<String> comassistList = getComassist();
        for(int i = 1 ; i <= comassistList.size() ; i++){
            String comassist = "comassist" + i;
            Object oldValue = initCashFlowItemDTO.getCommassistKeyValueMap().get(comassist);
            // Only non-empty original assist values are compared. An empty original never counts
            // as a change.
            if (ObjectUtils.isNotEmpty(oldValue) && !oldValue.equals(dataToSave.get(InitCashFlow.id_(comassist)))){
                comassistChanged = true;
                break;
            }
        }
        // Compares the DTO's original currency with the saved row's currency id.
        boolean currencyChanged = !initCashFlowItemDTO.getOriCurrencyId()
                .equals(dataToSave.getLong(GLField.id_("oricurrency")));
        boolean itemChanged = !cfItemId.equals(dataToSave.getLong("cfitem"));
        // For example, a row opened with assgrp 0 (blank cache) and saved with 55 counts as
        // changed.
        boolean assgrpChanged = !assgrpId.equals(dataToSave.getLong("assgrp"));
        return itemChanged || assgrpChanged || currencyChanged || comassistChanged;
    }

    /** 给现金流量数据赋值 */
    private void fillData(DynamicObject dataToSave, IDataModel model, long assgrpId) {

        // Copies the model into the row. oricurrency and yearamountfor are copied only when
        // original currency is enabled.
        dataToSave.set("org", model.getValue(InitCashFlow.id_("org")));
        dataToSave.set("booktype", model.getValue(InitCashFlow.id_("booktype")));
        dataToSave.set("cfitem", model.getValue(InitCashFlow.id_("cfitem")));
        dataToSave.set("currency", model.getValue(InitCashFlow.id_("currency")));
        if(this.getInitCashFlowItemDTO().getOriCurrencyEnabled()) {
            dataToSave.set("oricurrency", model.getValue(InitCashFlow.id_("oricurrency")));
            dataToSave.set("yearamountfor", model.getValue("yearamountfor"));
        }
        dataToSave.set("yearamount", model.getValue("yearamount"));
        dataToSave.set("assgrp", assgrpId);
        // Resetting tabdelete to "0" revives a logically deleted row that is being reused.
        dataToSave.set("tabdelete", UN_DELETE);
        List<String> comassistList = getComassist();
        for(int i = 1 ; i <= comassistList.size() ; i++){
            String comassist = "comassist" + i;
            dataToSave.set(comassist,model.getValue(comassist));
        }
    }

    /**
     * 获取当前现金流量项目的核算维度Id,如果当前现金流量项目没有配置核算维度,返回0L
     */
    protected long getAssgrpId(IDataModel model) {
        DynamicObject cfitem = (DynamicObject)model.getValue("cfitem");
        // With no item selected, the row is keyed with assgrp 0.
        if (cfitem == null) {return NON_ASSGRP;}
        long maincfId = cfitem.getLong("id");
        DynamicObject mainCF = BusinessDataServiceHelper.loadSingleFromCache(maincfId,"gl_cashflowitem");
        // Items without assistentry rows always use 0. Otherwise the id is parsed from the string
        // form of the model's assgrp id.
        return mainCF.getDynamicObjectCollection("assistentry").isEmpty()
                ? (Long)NON_ASSGRP
                : Long.parseLong(model.getValue(InitCashFlow.id_("assgrp")).toString());
    }
    
    /**
     * Base field list for duplicate lookups. loadSingleByModel appends the active comassistN
     * fields to it.
     */
    private static final String SELECT_PROPERTIES = String.join(",", "id", "org", "booktype"
            , "yearamountfor", "cfitem", "oricurrency", "currency", "yearamount", "assgrp", "tabdelete");
    /**
     * Value written to tabdelete for a live row. The checks below also accept "false" and "true".
     */
    private static final String UN_DELETE = "0";
    private static final String DELETED = "1";
    private static final Long NON_ASSGRP = 0L;
    /** 获取满足条件的数据 */
    protected DynamicObject loadSingleByModel(IDataModel model, long assgrpId) {
        // The assist filters come from the current model values, unlike the original-value filter
        // used in saveAndDeleteOldIfPossible.
        List<String> comassistFields = new ArrayList(2);
        List<QFilter> qFilters = new ArrayList(6);
        List<String> comassistList = getComassist();
        for(int i =1 ; i <= comassistList.size() ; i++){
            String comassist = "comassist" + i;
            qFilters.add(new QFilter(comassist, "=", model.getValue(InitCashFlow.id_(comassist))));
            comassistFields.add(comassist);
        }

       qFilters.add(new QFilter("org", "=", model.getValue(InitCashFlow.id_("org"))));
       qFilters.add(new QFilter("booktype", "=", model.getValue(InitCashFlow.id_("booktype"))));
       qFilters.add(new QFilter("cfitem", "=", model.getValue(InitCashFlow.id_("cfitem"))));
       qFilters.add(new QFilter("assgrp", "=", assgrpId));
        if(this.getInitCashFlowItemDTO().getOriCurrencyEnabled()) {
            qFilters.add(new QFilter("oricurrency", "=", model.getValue(GLField.id_("oricurrency"))));
        }
        DynamicObject[] data = BusinessDataServiceHelper.load("gl_initcashflow", SELECT_PROPERTIES + "," + StringUtils.join(comassistFields,","), qFilters.toArray(new QFilter[0]));
        // No match means a new row is needed.
        if(data.length == 0) {
            return null;
        }
        // A live row takes priority over any deleted ones.
        for(DynamicObject item : data) {
            if(isDataUnDeleted(item)) {
                return item;
            }
        }
        // Only deleted or unrecognised rows matched. Several such rows are logged before the first
        // is reused.
        if(data.length > 1) {
            logger.warn("存在重复的已删除数据!id={}", Arrays.stream(data).map(i->i.getString("id")).collect(Collectors.toSet()));
        }
        //未找到未删除数据，返回第一条老数据
        return data[0];
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        //覆盖更新
        if(e.getResult() == MessageBoxResult.Yes && "cover".equals(e.getCallBackId())) {
            IDataModel model = getModel();
            long assgrpId = getAssgrpId(model);
            DynamicObject dataToSave = loadSingleByModel(model, assgrpId);
            if(dataToSave == null || isDataDeleted(dataToSave)) {
                //数据不存在或已被删除时不覆盖，直接关闭
                logger.error("初始化数据不存在或已经被删除!orgId={},bookTypeId={},cfItemId={}", model.getValue(InitCashFlow.id_("org")),
                        model.getValue(InitCashFlow.id_("booktype")), model.getValue(InitCashFlow.id_("cfitem")));
                getView().close();
                return;
            }
            fillData(dataToSave, model, assgrpId);
            saveAndDeleteOldIfPossible(dataToSave);
        }
        // Closes for every answer, including No, and after an overwrite.
        getView().close();
    }
    
    /**
     * tabdelete is read as a string and counts as deleted when it is "true" or "1".
     */
    private static final List<String> DELETED_VALUE = Arrays.asList(new String[] {"true", "1"});
    /**
     * A value in neither list, such as null, is treated as neither deleted nor live by these
     * checks.
     */
    private static final List<String> UN_DELETED_VALUE = Arrays.asList(new String[] {"false", "0"});
    
    private boolean isDataDeleted(DynamicObject data) {
        return DELETED_VALUE.contains(data.getString("tabdelete"));
    }
    
    private boolean isDataUnDeleted(DynamicObject data) {
        return UN_DELETED_VALUE.contains(data.getString("tabdelete"));
    }
    
    /**
     * 校验现金流量项目的启用状态 如果该现金流量项目已经被禁用，不允许被引用 
     */
    private boolean isEnable() {
        // Reads only the enable flag of the currently selected item.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gl_cashflowitem", "enable", new QFilter[] { new QFilter("id", "=", this.getModel().getValue(InitCashFlow.id_("cfitem"))) });
        if (dynamicObject != null) {
            return dynamicObject.getBoolean("enable");
        }
        return true;
    }
    
    /***
     * @description:获取核算维度配置
     */
    private List<String> getComassist(){
        // Returns an empty list when getEntityType cached no assists.
        String s = this.getPageCache().get(comassist_cahe);
        return StringUtils.isNotBlank(s) ? Arrays.asList(s.split(",")) : new ArrayList();
    }
    
    private AccountBookInfo getAccountBook() {
        // Resolves the account book from the model's org and book type. Both must already be set,
        // which afterCreateNewData does.
        Long orgId = (Long)this.getModel().getValue(GLField.id_("org"));
        Long bookTypeId = (Long)this.getModel().getValue(GLField.id_("booktype"));
        return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
    }
    
    /**
     * 获取InitCashFlowItemDTO
     */
    protected InitCashFlowItemDTO getInitCashFlowItemDTO() {
        // Parsed once per plugin instance from the "itemDTO" JSON parameter. Later calls return
        // the same object.
        if(initCashFlowItemDTO == null) {
            FormShowParameter formParam = this.getView().getFormShowParameter();
            String itemDTOStr = (String) formParam.getCustomParam("itemDTO");
            initCashFlowItemDTO = SerializationUtils.fromJsonString(itemDTOStr, InitCashFlowItemDTO.class);
        }
        return initCashFlowItemDTO;
    }
}

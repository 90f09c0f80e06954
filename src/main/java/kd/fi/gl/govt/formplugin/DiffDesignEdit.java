/*
 * Lets a user assign difference items to a voucher's difference lines and keeps the matched and
 * unmatched difference totals in step with those assignments. On opening it loads the voucher's
 * difference data from the service. It fills a parent grid with one row per difference line and a
 * nested detail grid with that line's assigned items, and it caches the check rows that feed the
 * voucher-row combo. Edits to detail rows (voucher row, item, debit/credit flag, amount, deletion)
 * flow through setDiffAmt into the parent row's assiamt and the header totals. The "diffdesign"
 * operation collects the grids back into DiffDealVOs, sends them to the service and closes the
 * form.
 */
package kd.fi.gl.govt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.govt.business.service.IDiffDealService;
import kd.fi.gl.govt.business.vo.DiffDealLineVO;
import kd.fi.gl.govt.business.vo.DiffDealResult;
import kd.fi.gl.govt.business.vo.DiffDealVO;
import kd.fi.gl.govt.enums.DiffTypeEnum;

public class DiffDesignEdit extends AbstractFormPlugin implements ClickListener {

    /**
     * Header field keys for difference amounts on the in and out sides: the plain key is the
     * total, the Y key the matched part and the N key the unmatched part; updateDetails and
     * setDiffAmt keep N equal to total minus Y.
     */
    public static final String INDIFFAMT = "indiffamt";
    public static final String INDIFFYAMT = "indiffyamt";
    public static final String INDIFFNAMT = "indiffnamt";
    public static final String OUTDIFFAMT = "outdiffamt";
    public static final String OUTDIFFYAMT = "outdiffyamt";
    public static final String OUTDIFFNAMT = "outdiffnamt";
    /**
     * ENTRYENTITY is the parent grid with one row per DiffDealVO; DETAILENTITY is nested under
     * each parent row, so detail values are always addressed by a detail row index plus a parent
     * row index.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String DETAILENTITY = "detailentity";
    public static final String E_DIFFDEALID = "diffdealid";
    public static final String E_DIFFTYPE = "difftype";
    public static final String E_ASSIAMT = "assiamt";
    /**
     * itemdc holds a detail row's debit/credit flag; "-1" makes that row's diffamount count
     * negatively toward the parent row's assiamt, and any other value counts it positively.
     */
    public static final String D_ITEMDC = "itemdc";
    /**
     * The combo's item values are check-row voucher entry ids as strings, the same strings used as
     * keys in the cached check map.
     */
    public static final String COMBO_VCHROW = "cvchrow";
    /**
     * Page cache key for the Base64-serialized map from voucher entry id string to check
     * DiffDealVO; fillVchRowCombo writes it and propertyChanged reads it back.
     */
    public static final String CACHEKEY_CHECKVO = "checkvo";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");

        BasedataEdit diffitem = (BasedataEdit) this.getView().getControl("diffitem");
        // Restricts the diff item lookup to leaf items whose difftype is either the current parent
        // row's type or OTHER, so the filter follows whichever parent row is selected when the
        // lookup opens.
        diffitem.addBeforeF7SelectListener(evt -> {
            // 动态设置基础资料的过滤条件
            IDataModel model = getModel();
            int rowIndex = model.getEntryCurrentRowIndex(ENTRYENTITY);
            String difftype = (String) model.getValue(E_DIFFTYPE, rowIndex);
            QFilter typeFilter = new QFilter("difftype", "in", new String[]{ difftype, DiffTypeEnum.OTHER.getValue()});
            QFilter leafFilter = new QFilter("isleaf", "=", "1");
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.getListFilterParameter().getQFilters().add(typeFilter);
            param.getListFilterParameter().getQFilters().add(leafFilter);
        });
    }

    /**
     * Data is loaded only when the caller passed a voucherId custom parameter; without it the form
     * opens with empty grids and totals.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        Long voucherId = (Long) param.getCustomParam("voucherId");
        if (voucherId != null) {
            // 加载数据
            this.loadData(voucherId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // Asks the service for a preset assignment of the voucher; on failure only a tip is
            // shown and the current grids stay as they are.
            case "preset":
                FormShowParameter param = this.getView().getFormShowParameter();
                Long voucherId = (Long) param.getCustomParam("voucherId");
                if (voucherId != null) {
                    IDiffDealService service = GLServiceFactory.getService(IDiffDealService.class);
                    DiffDealResult info;
                    info = service.mockPreset(voucherId);
                    if (!info.isSuccess()) {
                        this.getView().showTipNotification(info.getMessage());
                        return;
                    }
                    // Totals are written before updateEntries because updateDetails reads
                    // INDIFFAMT and OUTDIFFAMT to derive the unmatched amounts; the matched
                    // amounts come from updateDetails.
                    this.getModel().setValue(INDIFFAMT, info.getInDiffAmt());
                    this.getModel().setValue(OUTDIFFAMT, info.getOutDiffAmt());
                    this.getModel().setValue(INDIFFNAMT, info.getInDiffNAmt());
                    this.getModel().setValue(OUTDIFFNAMT, info.getOutDiffNAmt());
                    this.updateEntries(info.getDiffVOs());
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Runs only after a successful "diffdesign" operation; the fromEdit parameter must be
        // exactly the string "true" for the save to be passed as locked.
        if ("diffdesign".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            FormShowParameter param = this.getView().getFormShowParameter();
            Long voucherId = (Long) param.getCustomParam("voucherId");
            boolean isLock = "true".equals(param.getCustomParam("fromEdit"));

            List<DiffDealVO> diffDeals = this.getDiffDealInfo();
            // An empty list means the parent grid has no rows, which is reported as the voucher
            // data having changed.
            if (diffDeals.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "凭证数据已发生变动，请关闭界面后重试。",
                                "DiffDesignEdit_0",
                                "fi-gl-formplugin",
                                new Object[0]));
                return;
            }
            IDiffDealService service = GLServiceFactory.getService(IDiffDealService.class);
            // The service stores the collected assignments; the form closes only when it reports
            // success.
            DiffDealResult info = service.diffDesign(voucherId, diffDeals, isLock);
            if (!info.isSuccess()) {
                this.getView().showTipNotification(info.getMessage());
                return;
            }
            this.getView().showMessage(ResManager.loadKDString(
                    "“差异项”指定成功。",
                    "DiffDesignEdit_1",
                    "fi-gl-formplugin",
                    new Object[0]));
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key == null) {
            return;
        }
        IDataModel model = this.getModel();
        // Only the first change set is used; rowIndex is the row where the change happened (a
        // detail row for detail fields) and parentRowIndex is the currently selected parent row.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        int rowIndex = changeSet.getRowIndex();
        int parentRowIndex = model.getEntryCurrentRowIndex(ENTRYENTITY);

        switch (key) {
            case COMBO_VCHROW:
                if (newValue == null) {
                    break;
                }
                // Choosing a voucher row copies that check row's account, amounts, currency and
                // entry id into the detail row from the cached map; the writes sit inside
                // beginInit/endInit, so the detail row is redrawn explicitly with updateView.
                Map<String, DiffDealVO> checkVOMap = (Map<String, DiffDealVO>) SerializationUtils.deSerializeFromBase64((String) this.getPageCache().get(CACHEKEY_CHECKVO));
                DiffDealVO diffDealVO = checkVOMap.get((String) newValue);
                model.beginInit();
                model.setValue("caccount", diffDealVO.getAccountId(), rowIndex, parentRowIndex);
                model.setValue("camount", diffDealVO.getAmount(), rowIndex, parentRowIndex);
                model.setValue("clocamount", diffDealVO.getAmountlocal(), rowIndex, parentRowIndex);
                model.setValue("ccurrency", diffDealVO.getCurrencyId(), rowIndex, parentRowIndex);
                model.setValue("cvchentry", diffDealVO.getVchEntryId(), rowIndex, parentRowIndex);
                model.endInit();
                this.getView().updateView(DETAILENTITY, rowIndex, parentRowIndex);
                break;
            case "diffitem":
                if (newValue == null) {
                    break;
                }
                // Choosing an item sets itemdc from the enum of the item's difftype; this write is
                // outside the init bracket, so it comes back into this method under the D_ITEMDC
                // case and may flip the amount's sign.
                String difftype = ((DynamicObject) newValue).getString("difftype");
                DiffTypeEnum enumByType = DiffTypeEnum.getEnumByType(difftype);
                model.setValue(D_ITEMDC, enumByType.getDc(), rowIndex, parentRowIndex);
                break;
            case D_ITEMDC:
                // 一个空，一个不为空，且不是已有的值情况下，改变差异项分录借贷标识，则差异金额取反
                if (StringUtils.isBlank(oldValue) && newValue != null && "-1".equals(newValue)
                        || StringUtils.isBlank(newValue) && oldValue != null && "-1".equals(oldValue)
                        || StringUtils.isNotBlank(oldValue) && StringUtils.isNotBlank(newValue) && !newValue.equals(oldValue)) {
                    Object value = model.getValue("diffamount", rowIndex, parentRowIndex);
                    if (value != null) {
                        BigDecimal diffamount = (BigDecimal) value;
                        model.beginInit();
                        model.setValue("diffamount", diffamount.negate(), rowIndex, parentRowIndex);
                        model.endInit();
                        this.getView().updateView("diffamount", rowIndex, parentRowIndex);
                    }
                }
                break;
            case "diffamount":
                // 差异金额变化时，按借贷标识更新匹配金额
                String itemdc = (String) model.getValue(D_ITEMDC, rowIndex, parentRowIndex);
                BigDecimal oldDiffAmt = (BigDecimal) oldValue;
                BigDecimal newDiffAmt = (BigDecimal) newValue;
                if ("-1".equals(itemdc)) {
                    oldDiffAmt = oldDiffAmt.negate();
                    newDiffAmt = newDiffAmt.negate();
                }
                this.setDiffAmt(parentRowIndex, oldDiffAmt.subtract(newDiffAmt));
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Only deleting detail rows changes totals: the signed amounts of all deleted rows are
        // summed and passed as a positive change, so assiamt and the matched total drop by that
        // sum before the rows disappear.
        if (e.getEntryProp().getName().equals(DETAILENTITY)) {
            IDataModel model = this.getModel();
            int parentRowIndex = model.getEntryCurrentRowIndex(ENTRYENTITY);
            int[] rowIndexs = e.getRowIndexs();
            BigDecimal diffAmt = BigDecimal.ZERO;
            for (int rowIndex : rowIndexs) {
                BigDecimal value = (BigDecimal) model.getValue("diffamount", rowIndex, parentRowIndex);
                String itemdc = (String) model.getValue(D_ITEMDC, rowIndex, parentRowIndex);
                if ("-1".equals(itemdc)) {
                    value = value.negate();
                }
                diffAmt = diffAmt.add(value);
            }
            this.setDiffAmt(parentRowIndex, diffAmt);
        }
    }

    private void loadData(Long voucherId) {
        IDiffDealService diffService = GLServiceFactory.getService(IDiffDealService.class);
        DiffDealResult diffDeal = diffService.loadDiffDealInfo(voucherId);
        if (!diffDeal.isSuccess()) {
            this.getView().showTipNotification(diffDeal.getMessage());
            return;
        }
        // The combo and check cache are filled first so that detail rows loaded next can show
        // their voucher-row value; localcur is taken from the first VO, so a successful result
        // must carry at least one VO.
        this.fillVchRowCombo(diffDeal);
        this.getModel().setValue(INDIFFAMT, diffDeal.getInDiffAmt());
        this.getModel().setValue(OUTDIFFAMT, diffDeal.getOutDiffAmt());
        this.getModel().setValue(INDIFFNAMT, diffDeal.getInDiffNAmt());
        this.getModel().setValue(OUTDIFFNAMT, diffDeal.getOutDiffNAmt());
        this.getModel().setValue("localcur", ((DiffDealVO) diffDeal.getDiffVOs().get(0)).getLocalcurId());

        this.updateEntries(diffDeal.getDiffVOs());
    }

    private void updateEntries(List<DiffDealVO> diffVOs) {
        // Rebuilds the parent grid from the VOs inside one init bracket: clear it, batch-create
        // the rows, then rebuild the details and totals, then refresh the whole view once.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Set<Long> accountIds = new HashSet<>(8);
        Set<Long> currencyIds = new HashSet<>(8);
        Set<Long> diffItemIds = new HashSet<>(8);
        // Lines are keyed by diffDealId, so two VOs with the same id keep only the later VO's
        // lines.
        Map<Long, List<DiffDealLineVO>> diffDealEntry = new HashMap<>(diffVOs.size());
        model.beginInit();
        // 先清空原数据
        model.deleteEntryData(ENTRYENTITY);
        // Column order here must match the value order of each addRow array below.
        TableValueSetter vs = new TableValueSetter(new String[]{
                "account",
                "currency",
                "entrydc",
                "amount",
                "locamount",
                E_ASSIAMT,
                "voucher",
                "vchentry",
                E_DIFFDEALID,
                E_DIFFTYPE
        });
        for (DiffDealVO diffVO : diffVOs) {
            vs.addRow(new Object[]{
                    diffVO.getAccountId(),
                    diffVO.getCurrencyId(),
                    diffVO.getEntryDC(),
                    diffVO.getAmount(),
                    diffVO.getAmountlocal(),
                    BigDecimal.ZERO,
                    diffVO.getVoucherId(),
                    diffVO.getVchEntryId(),
                    diffVO.getDiffDealId(),
                    diffVO.getDiffType().getValue()
            });
            List<DiffDealLineVO> lineVOs = diffVO.getLineVOs();
            // A VO without lines still gets a parent row, but its assiamt stays zero and it adds
            // nothing to the matched totals.
            if (lineVOs == null || lineVOs.isEmpty()) {
                continue;
            }
            diffDealEntry.put(diffVO.getDiffDealId(), lineVOs);
            // 先获取一下基础资料的ID
            lineVOs.forEach(vo -> {
                accountIds.add(vo.getcAccountId());
                currencyIds.add(vo.getCcurrencyId());
                if (vo.getDiffItemId() != null) {
                    diffItemIds.add(vo.getDiffItemId());
                }
            });
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        // When no VO has lines, updateDetails is skipped, so the matched and unmatched header
        // fields keep their previous values.
        if (!diffDealEntry.isEmpty()) {
            this.updateDetails(diffDealEntry, accountIds, currencyIds, diffItemIds);
        }
        model.endInit();
        this.getView().updateView();
    }

    /**
     * Matches each parent row to its lines by diffdealid, rebuilds that row's details, and sets
     * assiamt to the sum of the signed detail amounts. It then writes the matched totals for both
     * sides and sets each unmatched total to total minus matched.
     */
    private void updateDetails(Map<Long, List<DiffDealLineVO>> diffDealEntry, Set<Long> accountIds, Set<Long> currencyIds, Set<Long> diffItemIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int entryRowCount = model.getEntryRowCount(ENTRYENTITY);
        if (entryRowCount < 0) {
            return;
        }
        Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(
                "bd_accountview",
                "id,number,name",
                new QFilter[]{
                        new QFilter("id", "in", accountIds)}
        );
        Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache(
                "bd_currency",
                "id,number,name,amtprecision,priceprecision,sign,isshowsign",
                new QFilter[]{
                        new QFilter("id", "in", currencyIds)}
        );
        Map<Object, DynamicObject> diffItemMap = BusinessDataServiceHelper.loadFromCache(
                "gl_diffitem",
                "id,number,name,difftype",
                new QFilter[]{
                        new QFilter("id", "in", diffItemIds)}
        );

        // 在更新完差异分录明细分录后，生成改变的差异金额
        BigDecimal inDiffYAmt = BigDecimal.ZERO;
        BigDecimal outDiffYAmt = BigDecimal.ZERO;
        // A null row ends the method at once, before any header totals are written.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject refEntryRowDO = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
            if (null == refEntryRowDO) {
                return;
            }
            Long diffDealId = refEntryRowDO.getLong(E_DIFFDEALID);
            List<DiffDealLineVO> lines = diffDealEntry.get(diffDealId);
            if (lines == null || lines.isEmpty()) {
                continue;
            }
            DynamicObjectCollection details = refEntryRowDO.getDynamicObjectCollection(DETAILENTITY);
            details.clear();
            BigDecimal diffTAmt = BigDecimal.ZERO;
            for (DiffDealLineVO line : lines) {
                DynamicObject d = details.addNew();
                // Base data references come from the maps loaded above; an id with no loaded
                // record is stored as null.
                d.set("caccount", accountMap.get(line.getcAccountId()));
                d.set(COMBO_VCHROW, line.getcVchEntryId());
                DynamicObject diffitem = diffItemMap.get(line.getDiffItemId());
                d.set("diffitem", diffitem);
                // The flag comes from the item's difftype; a line without an item takes the OTHER
                // type's flag.
                String itemDC = "";
                if (diffitem != null) {
                    String difftype = diffitem.getString("difftype");
                    itemDC = DiffTypeEnum.getEnumByType(difftype).getDc();
                } else {
                    itemDC = DiffTypeEnum.OTHER.getDc();
                }
                d.set(D_ITEMDC, itemDC);
                d.set("camount", line.getcAmount());
                d.set("clocamount", line.getcLocAmount());
                d.set("diffamount", line.getDiffAmt());
                d.set("ccurrency", currencyMap.get(line.getCcurrencyId()));
                d.set("cvchentry", line.getcVchEntryId());
                // Signed contribution, e.g. a diffamount of 100 with flag "-1" adds -100 to the
                // row's assiamt.
                BigDecimal amount = "-1".equals(itemDC) ? line.getDiffAmt().negate() : line.getDiffAmt();
                diffTAmt = diffTAmt.add(amount);
            }
            refEntryRowDO.set(E_ASSIAMT, diffTAmt);
            String difftype = refEntryRowDO.getString(E_DIFFTYPE);
            // FI_IN and BG_IN rows count toward the in side; every other type counts toward the
            // out side.
            if (DiffTypeEnum.FI_IN.getValue().equals(difftype)
                    || DiffTypeEnum.BG_IN.getValue().equals(difftype)) {
                inDiffYAmt = inDiffYAmt.add(diffTAmt);
            } else {
                outDiffYAmt = outDiffYAmt.add(diffTAmt);
            }
        }
        // Unmatched equals total minus matched, e.g. an in total of 500 with 320 matched leaves
        // 180 unmatched.
        BigDecimal inDiffAmt = (BigDecimal) model.getValue(INDIFFAMT);
        BigDecimal outDiffAmt = (BigDecimal) model.getValue(OUTDIFFAMT);
        this.getModel().setValue(INDIFFYAMT, inDiffYAmt);
        this.getModel().setValue(OUTDIFFYAMT, outDiffYAmt);
        this.getModel().setValue(INDIFFNAMT, inDiffAmt.subtract(inDiffYAmt));
        this.getModel().setValue(OUTDIFFNAMT, outDiffAmt.subtract(outDiffYAmt));

    }

    /**
     * 根据差异金额的变化量，更新匹配金额及已匹配、未匹配差异金额
     * <br>负数也适用
     * @param parentRowIndex 差异分录行号
     * @param diffAmt 差异金额变化量
     */
    private void setDiffAmt(int parentRowIndex, BigDecimal diffAmt) {
        // 先更新匹配金额
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The change is subtracted from assiamt and from the matched total and added to the
        // unmatched total, so matched plus unmatched stays equal to the total. Example: a change
        // of -20 moves assiamt from 30 to 50, matched from 100 to 120, and unmatched from 80 to
        // 60.
        BigDecimal assiamt = (BigDecimal) model.getValue(E_ASSIAMT, parentRowIndex);
        model.setValue(E_ASSIAMT, assiamt.subtract(diffAmt), parentRowIndex);

        // 更新总匹配金额
        String difftype = (String) model.getValue(E_DIFFTYPE, parentRowIndex);
        // The side is chosen with the same FI_IN/BG_IN rule as updateDetails.
        if (DiffTypeEnum.FI_IN.getValue().equals(difftype)
                || DiffTypeEnum.BG_IN.getValue().equals(difftype)) {
            BigDecimal inDiffYAmt = (BigDecimal) model.getValue(INDIFFYAMT);
            BigDecimal inDiffNAmt = (BigDecimal) model.getValue(INDIFFNAMT);
            model.setValue(INDIFFYAMT, inDiffYAmt.subtract(diffAmt));
            model.setValue(INDIFFNAMT, inDiffNAmt.add(diffAmt));
        } else {
            BigDecimal outDiffYAmt = (BigDecimal) model.getValue(OUTDIFFYAMT);
            BigDecimal outDiffNAmt = (BigDecimal) model.getValue(OUTDIFFNAMT);
            model.setValue(OUTDIFFYAMT, outDiffYAmt.subtract(diffAmt));
            model.setValue(OUTDIFFNAMT, outDiffNAmt.add(diffAmt));
        }
    }

    private void fillVchRowCombo(DiffDealResult diffDeal) {
        List<DiffDealVO> checkVOs = diffDeal.getCheckVOs();
        // Check rows are keyed by their voucher entry id as a string; a repeated id keeps only the
        // last row.
        Map<String, DiffDealVO> checkVOMap = new HashMap<>(8);
        Set<Long> accountIds = new HashSet<>(8);
        for (DiffDealVO diffDealVO : checkVOs) {
            checkVOMap.put(diffDealVO.getVchEntryId().toString(), diffDealVO);
            accountIds.add(diffDealVO.getAccountId());
        }
        this.getPageCache().put(
                CACHEKEY_CHECKVO,
                SerializationUtils.serializeToBase64(checkVOMap)
        );

        QFilter idFilter = new QFilter("id", "in", accountIds);
        Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(
                "bd_accountview",
                "id,number,name",
                new QFilter[]{idFilter}
        );
        // Each combo item shows the account as "number,name" and uses the entry id string as its
        // value, so propertyChanged can look the selection up in the cached map; items follow the
        // map's iteration order, not the order of the check list.
        ComboEdit vchRowCbo = (ComboEdit) this.getView().getControl(COMBO_VCHROW);
        List<ComboItem> comboItem = new ArrayList<>(checkVOMap.size());
        for (Map.Entry<String, DiffDealVO> entry : checkVOMap.entrySet()) {
            String vchEntryId = entry.getKey();
            DiffDealVO diffDealVO = entry.getValue();
            DynamicObject account = accountMap.get(diffDealVO.getAccountId());
            comboItem.add(
                    new ComboItem(
                            new LocaleString(account.getString("number")
                                    + ","
                                    + account.getLocaleString("name").getLocaleValue()
                            ),
                            vchEntryId
                    )
            );
        }
        vchRowCbo.setComboItems(comboItem);
    }

    /**
     * 加载所有数据录入的差异处理设计信息，用于进一步处理
     * @return List<DiffDealVO>
     */
    private List<DiffDealVO> getDiffDealInfo() {
        // Reverses updateEntries: each parent row becomes a DiffDealVO with assiamt as its match
        // amount, and each of its detail rows becomes a DiffDealLineVO with the row's diffdealid
        // and type.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<DiffDealVO> diffVOs = new ArrayList<DiffDealVO>(10);
        int entryRowCount = model.getEntryRowCount(ENTRYENTITY);
        if (entryRowCount < 0) {
            return diffVOs;
        }
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject row = model.getEntryRowEntity(ENTRYENTITY, i);
            // Rows that come back null are skipped, so a partly readable grid still yields the
            // rows it can read.
            if (null == row) {
                continue;
            }
            long diffdealid = row.getLong(E_DIFFDEALID);
            long voucherId = row.getLong("voucher");
            long vchEntryId = row.getLong("vchentry");
            String difftype = row.getString(E_DIFFTYPE);
            BigDecimal assiamt = row.getBigDecimal(E_ASSIAMT);
            DiffTypeEnum difftypeEnum = DiffTypeEnum.getEnumByType(difftype);
            DiffDealVO vo = new DiffDealVO();
            vo.setDiffDealId(diffdealid);
            vo.setVoucherId(voucherId);
            vo.setVchEntryId(vchEntryId);
            vo.setDiffType(difftypeEnum);
            vo.setMatchAmt(assiamt);

            DynamicObjectCollection details = row.getDynamicObjectCollection(DETAILENTITY);
            for (DynamicObject detail : details) {
                String itemdc = detail.getString(D_ITEMDC);
                BigDecimal diffamount = detail.getBigDecimal("diffamount");
                long cVchEntryId = detail.getLong("cvchentry");
                // Dotted keys read the id of the referenced base data record, not the record
                // itself.
                long diffItemId = detail.getLong("diffitem.id");
                long cAccountId = detail.getLong("caccount.id");
                long cCurrencyId = detail.getLong("ccurrency.id");
                BigDecimal cAmount = detail.getBigDecimal("camount");
                BigDecimal cLocAmount = detail.getBigDecimal("clocamount");
                DiffDealLineVO diffDealLineVO = new DiffDealLineVO(
                        diffdealid,
                        cVchEntryId,
                        cAccountId,
                        cCurrencyId,
                        diffItemId,
                        itemdc,
                        cAmount,
                        cLocAmount,
                        diffamount,
                        difftypeEnum
                );
                vo.addLineVO(diffDealLineVO);
            }
            diffVOs.add(vo);
        }
        return diffVOs;
    }
}

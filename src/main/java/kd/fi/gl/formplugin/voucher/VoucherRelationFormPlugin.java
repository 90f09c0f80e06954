/*
 * Shows a voucher's related bills grouped by entity type, one group per repeated panel, where the
 * first panel's controls have plain keys and later ones add the panel index as a suffix. On new
 * data, the relation ids are loaded once, cached as JSON in the page cache and grouped by entity
 * id in first-seen order. Each group then fills one panel with its type label, count, direct
 * marker, up to 10 card entry rows and a "more" label. Clicking count or more lists every bill of
 * that type. Clicking a bill or voucher number opens one form or a list, built from the
 * comma-joined ids stored on the row. The relation service's join-query checks gate every
 * navigation.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.rel.IVoucherRelationService;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.relation.VchRelation;
import kd.fi.gl.voucher.relation.VchRelationId;
import kd.fi.gl.voucher.relation.VoucherRelationHelper;

/**
 * 相关单据控件展示
 */
public class VoucherRelationFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /** control key */
    private static final String TYPEAP = "typeap";
    private static final String BILLTYPE = "billtype";
    private static final String UNKNOW = "unknow";
    private static final String COUNT = "count";
    /**
     * Turns a bill count into the count label text, for example 12 becomes "(12)".
     */
    private static final String COUNT_FORMAT = "(%d)";
    private static final String ENTITYID = "entityid";
    private static final String ENTRYENTITY = "entryentity";
    private static final String CREATOR = "creator";
    private static final String BILLNO = "billno";
    private static final String BILLID = "billid";
    private static final String VCHNO = "vchno";
    private static final String VCHID = "vchid";
    private static final String MORE = "more";

    /** 控件序号起点、相关单据类型容器展示上限、每类单据分录展示上限 */
    private static final int INDEX_BEGIN = 0;
    /**
     * Number of panels the form is assumed to have; listeners are registered on all of them, and
     * groups beyond index 14 are never shown.
     */
    private static final int MAX_TYPE_SIZE = 15;
    /**
     * Maximum card entry rows filled per panel; the count label and the list opened by count or
     * more still cover every bill.
     */
    private static final int MAX_BILL_COUNT = 10;

    /**
     * Both collapse thresholds must be exceeded before the panels start collapsed, see
     * isInitCollapse.
     */
    private static final int COLLPASE_BILL_COUNT = 10;
    private static final int COLLPASE_TYPE_SIZE = 1;

    private static final String IS_IGNORE_LICENSE = "isIgnoreLicense";
    private static final String VOUCHERID = "voucherid";
    private static final String ORGID = "orgid";
    private static final String DIRECT = "direct";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Runs before any data is known, so it wires the more label, the count label and the
        // hyperlinks of all 15 panels, including ones hidden later.
        doSthOnAdvConWithIndex(INDEX_BEGIN, MAX_TYPE_SIZE, (index) -> {
            addClickListeners(getControlKey(MORE, index), getControlKey(COUNT, index));
            CardEntry cardEntry =
                (CardEntry)getControl(getControlKey(ENTRYENTITY, index));
            cardEntry.addHyperClickListener(VoucherRelationFormPlugin.this);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control control = (Control)source;
            String key = control.getKey();
            // Keys carry the panel suffix, so contains is used; for example "more3" gives panel 3
            // in showAllBill.
            if (key.contains(MORE)) {
                showAllBill(key, MORE);
            }
            else if (key.contains(COUNT)) {
                showAllBill(key, COUNT);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Field names such as "billno2" or "vchno2" identify both the link type and the panel the
        // row belongs to.
        if (fieldName.contains(BILLNO)) {
            clickNoField(fieldName, hyperLinkClickEvent.getRowIndex(), BILLNO, BILLID);
        }
        else if (fieldName.contains(VCHNO)) {
            clickNoField(fieldName, hyperLinkClickEvent.getRowIndex(), VCHNO, VCHID);
        }
    }

    /**
     * Finds the panel from the field key and reads that row's ids. Voucher numbers always open
     * gl_voucher, while bill numbers use the entity id stored for the panel; two or more ids open
     * a list, and one id opens a single form.
     */
    private void clickNoField(String noField, int rowIndex, String noKey, String idKey) {
        // 根据单据领域id、单据id字段确定行数据点击时显示单据
        int index = getIndex(noField, noKey);
        List<Long> idList = getIdValue(index, rowIndex, idKey);
        if (idList.isEmpty()) {
            return;
        }

        String entityId = VCHNO.equals(noKey) ? "gl_voucher" : getEntityId(index);
        if (StringUtils.isBlank(entityId)) {
            return;
        }

        if (idList.size() > 1) {
            showBillList(entityId, idList);
        }
        else {
            showBillForm(entityId, idList.get(0));
        }
    }

    /**
     * 解析行上以逗号拼接的id字符串
     * @param rowIndex 行索引
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> getIdValue(int index, int rowIndex, String idField) {
        // The id field holds ids joined by commas, for example "11,12" becomes [11, 12]; a part
        // that is not numeric makes Long.valueOf throw.
        String idStr = (String)getModel().getValue(getControlKey(idField, index), rowIndex);
        if (StringUtils.isNotBlank(idStr)) {
            String[] idStrArray = idStr.split(",");
            return Arrays.stream(idStrArray).map(Long::valueOf).collect(Collectors.toList());
        }
        else {
            return Collections.emptyList();
        }
    }

    void showBillForm(String entityId, long billId) {
        if (getRelationService().isJoinQueryDisabledForEntity(entityId)) {
            return;
        }
        // Vouchers open through VoucherUtil using the org id from the show parameter; other bills
        // open read-only in a new main tab with the license check skipped.
        if ("gl_voucher".equals(entityId)) {
            VoucherUtil.hyperVoucher(getOrgId(), billId, getView());
        }
        else {
            BillShowParameter formshowParameter = new BillShowParameter();
            formshowParameter.setBillStatus(BillOperationStatus.VIEW);
            formshowParameter.setStatus(OperationStatus.VIEW);
            formshowParameter.setFormId(entityId);
            formshowParameter.setPkId(billId);
            formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formshowParameter.setCustomParam(IS_IGNORE_LICENSE, Boolean.TRUE);
            // When related-bill auth is required, the data rule check is requested instead of
            // granting rights outright.
            if (getRelationService().isJoinRelatedBillAuthRequired()) {
                formshowParameter.setCustomParam("checkSpecialDataRule", true);
            }
            else {
                formshowParameter.setHasRight(Boolean.TRUE);
            }
            getView().showForm(formshowParameter);
        }
    }

    private void showAllBill(String controlKey, String key) {
        int index = getIndex(controlKey, key);
        String entityId = getEntityId(index);
        if (StringUtils.isBlank(entityId)) {
            return;
        }

        // Reads the full cached relation list rather than the displayed rows, so more than the 10
        // visible bills can be listed.
        Set<Long> billIds = getBillIds(entityId);
        if (billIds.isEmpty()) {
            return;
        }

        showBillList(entityId, billIds);
    }

    private Set<Long> getBillIds(String entityId) {
        Map<String, List<VchRelationId>> relationIdMap = getVoucherRelatonIdMap();
        List<VchRelationId> relationIdList = relationIdMap.getOrDefault(entityId, Collections.emptyList());
        // Duplicate ids collapse into the set, and zero ids are dropped, so an all-zero group
        // yields an empty set and nothing opens.
        return relationIdList.stream()
            .map(VchRelationId::getBillId)
            .filter(x -> x != 0L)
            .collect(Collectors.toSet());
    }

    void showBillList(String entityId, Collection<Long> billIds) {
        if (billIds.isEmpty()) {
            return;
        }
        // Checked again here, because the greyed-out links set up by updateMetadataDisableJoin
        // still fire their events.
        if (getRelationService().isJoinQueryDisabledForEntity(entityId)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityId);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(Boolean.FALSE);
        showParameter.setShowQuickFilter(Boolean.FALSE);
        // The org id is passed as a string; it is 0 when the show parameter has no orgid.
        showParameter.setCustomParam("org", String.valueOf(getOrgId()));

        for (Long billId : billIds) {
            showParameter.addLinkQueryPkId(billId);
        }
        // Unlike showBillForm, the license flag is only set together with granted rights when auth
        // is not required.
        if (!getRelationService().isJoinRelatedBillAuthRequired()) {
            showParameter.setCustomParam(IS_IGNORE_LICENSE, Boolean.TRUE);
            showParameter.setHasRight(Boolean.TRUE);
        }
        getView().showForm(showParameter);
    }

    private String getEntityId(int index) {
        // Returns the entity id written by setEntityInfo for this panel; it is blank for a panel
        // that was never filled, and callers then do nothing.
        return (String)getModel().getValue(getControlKey(ENTITYID, index));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 相关分类（实体类型）
        Map<String, List<VchRelationId>> vchRelationIdMap = getVoucherRelatonIdMap();
        initAdvConState(vchRelationIdMap);
        List<Map.Entry<String, List<VchRelationId>>> vchRelationIdEntryList = new ArrayList<>(vchRelationIdMap.entrySet());
        // 按分类依次设置各容器的类型、数量和分录信息
        doSthOnAdvConWithIndex(INDEX_BEGIN, vchRelationIdEntryList.size(), (index) -> {
            Map.Entry<String, List<VchRelationId>> vchRelationIdEntry = vchRelationIdEntryList.get(index);
            String entityId = vchRelationIdEntry.getKey();
            List<VchRelationId> vchRelationIdList = vchRelationIdEntry.getValue();
            // 填充分类实体信息，也就是控件label
            setEntityInfo(entityId, index);
            // 存在直接关联单据时显示直接关联标识
            boolean isDirect =
                vchRelationIdList.stream().anyMatch(VchRelationId::getDirectRelationBill);
            setDirectVisible(index, isDirect);
            // 设置数量
            int billCount = vchRelationIdList.size();
            setBillCount(billCount, index);
            // 填充分录数据
            setRelationEntryInfo(vchRelationIdList, index, entityId);

            // 根据是否大于10设置more按钮可见与否
            setMoreLabelVisiable(billCount > COLLPASE_BILL_COUNT, index);

            // 如果类型不支持联查则禁用相关单据跳转
            if(getRelationService().isJoinQueryDisabledForEntity(entityId)){
                updateMetadataDisableJoin(index);
            }
        });
    }

    /**
     * Turns off link behaviour on the bill number, count and more controls of one panel and greys
     * their font.
     */
    void updateMetadataDisableJoin(int index){
        // 禁用单据超链接
        Map<String,Object> ctl=new HashMap<>(2);
        ctl.put("ln",false);
        ctl.put("fc","#999999");
        getView().updateControlMetadata(getControlKey(BILLNO,index),ctl);

        // 禁用数量超链接
        Map<String,Object> countCtl=new HashMap<>(2);
        countCtl.put("clickable",false);
        countCtl.put("fc","#999999");
        getView().updateControlMetadata(getControlKey(COUNT,index),countCtl);

        // 禁用more超链接
        Map<String,Object> moreCtl=new HashMap<>(2);
        moreCtl.put("clickable",false);
        moreCtl.put("fc","#999999");
        getView().updateControlMetadata(getControlKey(MORE,index),moreCtl);
    }

    private void initAdvConState(Map<String, List<VchRelationId>> vchRelationIdMap) {
        int totalTypeSize = vchRelationIdMap.size();
        // For example, 4 types keep panels 0 to 3 and hide panels 4 to 14; with no relations all
        // 15 are hidden.
        int showAdvConSize = Math.min(totalTypeSize, MAX_TYPE_SIZE);
        // 隐藏剩下的高级容器控件
        doSthOnAdvConWithIndex(showAdvConSize, MAX_TYPE_SIZE,
            (i) -> getView().setVisible(Boolean.FALSE, getControlKey(TYPEAP, i)));

        // 首次进入时按单据总数和类型数决定是否折叠
        long totalBillCount = vchRelationIdMap.values().stream().mapToLong(Collection::size).sum();
        // Counts bills across all types, not only the displayed ones.
        boolean collapse = isInitCollapse(totalBillCount, totalTypeSize);
        doSthOnAdvConWithIndex(INDEX_BEGIN, showAdvConSize, (index) -> getAdvContainer(index).setCollapse(collapse));
    }

    private boolean isInitCollapse(long totalBillCount, int totalTypeSize) {
        // For example, 12 bills in one type stay expanded, while 12 bills over two types start
        // collapsed.
        return totalBillCount > COLLPASE_BILL_COUNT && totalTypeSize > COLLPASE_TYPE_SIZE;
    }

    private AdvContainer getAdvContainer(int index) {
        return (AdvContainer)getControl(getControlKey(TYPEAP, index));
    }

    private void setEntityInfo(String entityId, int index) {
        // 后续会通过控件key获取，需要赋值
        getModel().setValue(getControlKey(ENTITYID, index), entityId);
        setBillTypeName(entityId, index);
    }

    private void setBillTypeName(String entityId, int index) {
        Label typeLabel = (Label)getControl(getControlKey(BILLTYPE, index));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // 取不到元数据时显示unknow
        typeLabel.setText(dataEntityType == null ? UNKNOW : dataEntityType.getDisplayName().getLocaleValue());
    }

    private void setDirectVisible(int index, boolean isDirect) {
        getView().setVisible(isDirect, getControlKey(DIRECT, index));
    }

    private void setBillCount(int count, int index) {
        Label countLabel = (Label)getControl(getControlKey(COUNT, index));
        countLabel.setText(String.format(COUNT_FORMAT, count));
    }

    private void setRelationEntryInfo(List<VchRelationId> vchRelationIdList, int index, String entityId) {
        TableValueSetter tableValueSetter = new TableValueSetter(getControlKey(CREATOR, index),
            getControlKey(BILLNO, index), getControlKey(BILLID, index), getControlKey(VCHNO, index),
            getControlKey(VCHID, index));
        int billCount = vchRelationIdList.size();
        // Collects the row indexes whose relation carries no voucher id, so their voucher area can
        // be hidden after the rows exist.
        List<Integer> noVchRows = new ArrayList<>(Math.min(MAX_BILL_COUNT, billCount));
        // Only the first 10 ids are passed to the helper for bill details, matching the row cap in
        // doSthOnEntryWithEndIndex.
        List<VchRelationId> subVchRelationIdList = vchRelationIdList.subList(0, Math.min(MAX_BILL_COUNT, billCount));
        List<VchRelation> vchRelationList =
            VoucherRelationHelper.fillRelationBillInfo(subVchRelationIdList, entityId);
        doSthOnEntryWithEndIndex(billCount, i -> {
            VchRelation vchRelation = vchRelationList.get(i);
            // A voucher id set such as {11, 12} becomes "11,12", which getIdValue splits again on
            // click; a null or empty set leaves the row without a voucher.
            String vchId = vchRelation.getVchIdSet() == null ? null
                : StringUtils.join(vchRelation.getVchIdSet().toArray(new Long[0]), ",");
            if (StringUtils.isBlank(vchId)) {
                noVchRows.add(i);
            }
            tableValueSetter
                .addRow(new Object[] {vchRelation.getCreatorId(), vchRelation.getBillNo(), vchRelation.getBillId(),
                    vchRelation.getVchBillNo(),
                    // 此处vchId传递的是凭证的id，显示的凭证编号
                    vchId});
        });
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // 以初始化方式重建分录数据
        model.beginInit();
        String entryKey = getControlKey(ENTRYENTITY, index);
        // Existing rows are deleted before the batch insert, so filling the panel again replaces
        // its rows instead of appending to them.
        model.deleteEntryData(entryKey);
        model.batchCreateNewEntryRow(entryKey, tableValueSetter);
        model.endInit();
        getView().updateView(entryKey);
        // Runs after updateView, because hiding a child control addresses rows that must already
        // be rendered.
        setVchFlexVisible(noVchRows, index);
    }

    private void setVchFlexVisible(List<Integer> noVchRows, int index) {
        String entryKey = getControlKey(ENTRYENTITY, index);
        CardEntry cardEntry = (CardEntry)getControl(entryKey);
        String vchFlexKey = getControlKey("vchflex", index);
        noVchRows.forEach(x -> cardEntry.setChildVisible(Boolean.FALSE, x, vchFlexKey));
    }

    private void setMoreLabelVisiable(boolean visiable, int index) {
        getView().setVisible(visiable, getControlKey(MORE, index));
    }

    private void doSthOnAdvConWithIndex(int beginIndex, int endIndex, IntConsumer consumer) {
        // Caps the end at the panel count whatever range the caller asks for.
        endIndex = Math.min(MAX_TYPE_SIZE, endIndex);
        doSthInLoop(beginIndex, endIndex, consumer);
    }

    private void doSthOnEntryWithEndIndex(int endIndex, IntConsumer consumer) {
        endIndex = Math.min(MAX_BILL_COUNT, endIndex);
        doSthInLoop(INDEX_BEGIN, endIndex, consumer);
    }

    private void doSthInLoop(int beginIndex, int endIndex, IntConsumer consumer) {
        // A negative start is raised to 0, and an empty or reversed range runs nothing.
        beginIndex = Math.max(INDEX_BEGIN, beginIndex);
        if (beginIndex >= endIndex) {
            return;
        }
        for (int index = beginIndex; index < endIndex; index++) {
            consumer.accept(index);
        }
    }

    private String getControlKey(String key, int index) {
        // Panel 0 uses the bare key and others append the index, for example ("billno", 3) gives
        // "billno3".
        return index > 0 ? key + index : key;
    }

    /**
     * 从控件标识中去掉基础标识后解析序号，无序号时为0
     */
    private int getIndex(String controlKey, String key) {
        // Removes every occurrence of the base key: "count5" gives "5", and the bare "count" gives
        // blank, which maps to panel 0.
        String indexStr = controlKey.replace(key, "");
        if (StringUtils.isBlank(indexStr)) {
            return INDEX_BEGIN;
        }
        return Integer.parseInt(indexStr);
    }

    private long getVchId() {
        Object param = getView().getFormShowParameter().getCustomParam(VOUCHERID);
        if (param == null) {
            // A missing voucherid yields 0, which is then passed to the relation helper as is.
            return 0L;
        }
        return Long.parseLong(param.toString());
    }

    private long getOrgId() {
        Object param = getView().getFormShowParameter().getCustomParam(ORGID);
        if (param == null) {
            return 0L;
        }
        return Long.parseLong(param.toString());
    }

    /**
     * 获取相关单据按实体id分组的id信息，LinkedHashMap保证按顺序展示
     * @return java.util.Map<java.lang.String,java.util.List<kd.fi.gl.voucher.relation.VchRelationId>>
     */
    private Map<String, List<VchRelationId>> getVoucherRelatonIdMap() {
        // LinkedHashMap keeps the groups in the order their entity ids first appear in the list,
        // which fixes the panel order.
        return getVchRelationIdList().stream().collect(
            Collectors.groupingBy(VchRelationId::getEntityId, LinkedHashMap::new, Collectors.toList()));
    }

    private List<VchRelationId> getVchRelationIdList() {
        // The first call queries the helper and stores JSON under the voucherid key; later calls,
        // such as those from clicks, deserialize the cache instead of querying again.
        String relationCache = getPageCache().get(VOUCHERID);
        if (StringUtils.isBlank(relationCache)) {
            List<VchRelationId> vchRelationIdList = VoucherRelationHelper.getVoucherRelationIds(getVchId());
            getPageCache().put(VOUCHERID, SerializationUtils.toJsonString(vchRelationIdList));
            return vchRelationIdList;
        }
        else {
            return SerializationUtils.fromJsonStringToList(relationCache, VchRelationId.class);
        }
    }

    IVoucherRelationService getRelationService() {
        return (IVoucherRelationService)GLServiceFactory.getService(IVoucherRelationService.class);
    }
}

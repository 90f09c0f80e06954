/*
 * Builds the rows of a grid that lists vouchers whose state differs between this account and a
 * related account, for the org, book type and period on the form. Each page fetch rebuilds the
 * whole list: source vouchers are read in batches, and each batch of 200 ids goes to
 * matchTargetVoucher. That method looks up the related target vouchers through another tenant and
 * compares bill number, status and posting flag. It removes rows that count as consistent and
 * fills target fields on the rest. The shared id set and row map are passed between the two
 * methods, and the set is cleared after each batch.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 *
 * 描述：跨组织/账簿差异凭证分录
 *
 *  @ClassName DiffVoucherEntryGrid
 *
 */
public class DiffVoucherEntryGrid extends EntryGrid {

    /**
     * Written only when DebugTrace is enabled, or when matching throws.
     */
    private static final Log log = LogFactory.getLog(DiffVoucherEntryGrid.class.getName());

    /**
     * Used only to look up the entity type for new rows; the grid's own collection is read through
     * getKey().
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Every page request rebuilds all rows, including the voucher queries and the remote lookups,
     * and then keeps only the requested page.
     */
    @Override
    protected boolean onFetchPageData(int startRow, int pageRow) {
        loadGridData(startRow, pageRow);// 加载分录
        return true;
    }

    /**
     * startRow is taken as a 1-based page number. For example, startRow=2 and pageRow=50 give
     * start=50 and end=min(100, size); with 70 rows, rows 50 to 69 are shown.
     */
    protected void loadGridData(int startRow, int pageRow) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(this.getKey());
        // Drops the previous page's rows, so the collection holds only the current page.
        entryEntity.clear();

        List<DynamicObject> entryEntityDO = this.getAllEntryDataEntities();

        // rowIndex是绝对位置，构造的list应该是一个相对位置的list
        int start = (startRow - 1) * pageRow;
        if (start > 0 && start >= entryEntityDO.size()) {
            start = Math.max(0, (entryEntityDO.size() - 1) / pageRow * pageRow);
        }
        int pageSize = Math.min(start + pageRow, entryEntityDO.size());
        entryEntity.addAll(entryEntityDO.subList(start, pageSize));

        // Records the absolute start, the page size and the total count, so paging works over the
        // full list while the collection holds one page.
        DataEntityState des = dataEntity.getDataEntityState();
        des.setEntryStartRowIndex(this.getKey(), start);
        des.setEntryPageSize(this.getKey(), pageRow);
        des.setEntryRowCount(this.getKey(), entryEntityDO.size());
    }

    /**
     * 核对过程可能会过滤数据，因此使用此方法返回所有分录数据
     */
    protected List<DynamicObject> getAllEntryDataEntities() {
        EntityType entityType = (EntityType)getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY);
        Set<Long> srcVchIdSet = new HashSet<>(128);
        // Keyed by source voucher id, so matching can find and remove a row by id; insertion order
        // keeps the query order for display.
        Map<Long/*源凭证id*/, DynamicObject/*分录信息*/> entryEntityDatas = new LinkedHashMap<>(128);
        DynamicObject dynamicObject;
        // 当前核对凭证的组织
        DynamicObject orgDyn = (DynamicObject)getModel().getValue("org");
        // 当前核对凭证的期间
        DynamicObject periodDyn = (DynamicObject)getModel().getValue("period");
        long orgId = (long)getModel().getValue("org_id");
        long bookTypeId = (long)getModel().getValue("booktype_id");

        QFilter filter = new QFilter("org", "=", orgId)
            .and(new QFilter("bookstype", "=", bookTypeId));
        // Loads every account book for this org and book type; each one is scanned for vouchers in
        // turn.
        Map<Object, DynamicObject> orgDynMap = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "org,bookstype,curperiod",
            Collections.singletonList(filter).toArray(new QFilter[0]));

        for (Map.Entry<Object, DynamicObject> entry : orgDynMap.entrySet()) {
            long bookstype = entry.getValue().getLong("bookstype.id");
            DynamicObject curperiodDyn = (DynamicObject) entry.getValue().get("curperiod");
            // A book without a current period contributes no rows.
            if (Objects.isNull(curperiodDyn)) {
                // 当前非启用期间，忽略此账簿。
                continue;
            }
            // Only vouchers with sourcetenant 0 in the form's org and period are read.
            QFilter vchfilter = new QFilter("org", "=", orgDyn.getLong("id"))
                .and(new QFilter("booktype", "=", bookstype))
                .and(new QFilter("period", "=", periodDyn.getLong("id")))
                .and(new QFilter("sourcetenant", "=", 0));
            // The main tenant compares posted vouchers only; otherwise every voucher not in status
            // A is read.
            if (MulTenantUtil.isMainTenant()) {
                // 主账户仅核对已提交凭证
                vchfilter.and(new QFilter("ispost", "=", true));
            }
            else {
                vchfilter.and(new QFilter("billstatus", "!=", "A"));
            }
            try (DataSet srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_voucher", "id,org,billno,billstatus,ischeck,ispost",
                vchfilter.toArray(), null)) {
                while (srcDataSet.hasNext()) {
                    Row srcRow = srcDataSet.next();
                    dynamicObject = new DynamicObject(entityType);
                    //源凭证信息
                    dynamicObject.set("e_org", orgDyn);
                    dynamicObject.set("e_period", periodDyn);
                    Long vchId = srcRow.getLong("id");
                    dynamicObject.set("e_srcvoucherid", vchId);
                    dynamicObject.set("e_srcbillno", srcRow.getString("billno"));
                    dynamicObject.set("e_srcbillstatus", srcRow.getString("billstatus"));
                    // The posting flag is stored as "1" or "0", the same form matchTargetVoucher
                    // builds from target rows, so Objects.equals can compare them.
                    dynamicObject.set("e_srcispost", Boolean.parseBoolean(srcRow.getString("ispost")) ? "1" : "0");

                    srcVchIdSet.add(vchId);
                    entryEntityDatas.put(vchId, dynamicObject);

                    // The batch is matched as soon as it reaches 200 ids, and matchTargetVoucher
                    // clears the set. Rows it removes as consistent leave the map, so the map
                    // keeps only differing or unmatched rows.
                    if (srcVchIdSet.size() >= 200) {// 批量核对
                        this.matchTargetVoucher(orgId, srcVchIdSet, entryEntityDatas);
                    }

                    // The map is checked after each batch's removals, so the limit counts
                    // remaining rows. Once it passes 100000, the partial batch is flushed and the
                    // method returns, skipping any later books.
                    if (entryEntityDatas.size() > 100000) {// 最多取10w条凭证
                        // 不足200的也核对一次
                        if (srcVchIdSet.size() > 0) {
                            this.matchTargetVoucher(orgId, srcVchIdSet, entryEntityDatas);
                        }

                        return new ArrayList<>(entryEntityDatas.values());
                    }

                }
            }
        }

        // 最后不足200的也核对一次
        if (srcVchIdSet.size() > 0) {
            this.matchTargetVoucher(orgId, srcVchIdSet, entryEntityDatas);
        }

        return new ArrayList<>(entryEntityDatas.values());
    }

    /**
     * For one batch, finds the target voucher for each source voucher, fetches the targets' bill
     * number, status and posting flag from the other tenant, and compares them. Consistent rows
     * are removed from entryEntityDatas, and differing rows get e_tar* fields. Source rows with no
     * returned target stay without target fields.
     */
    protected void matchTargetVoucher(long orgId, Set<Long> srcVchIdSet, Map<Long, DynamicObject> entryEntityDatas) {
        try {
            CtsyTenant ctsyTenant;
            // The main tenant looks up the customer tenant tied to the org; any other tenant uses
            // its main tenant.
            if (MulTenantUtil.isMainTenant()) {
                // 主账户客户
                ctsyTenant = MulTenantUtil.getCtsyTenant(orgId);
            }
            else {
                // 小微账户所属主账户
                ctsyTenant  = MulTenantUtil.getMainTenant();
            }
            if (Objects.isNull(ctsyTenant)) {
                // 客户或主账户信息为空，不用继续找目标凭证了
                return;
            }
            // 先查询出互联凭证，用以核对
            Map<Long, VoucherSynRelationVO> synVoucherRelationVO = VoucherIntegrationUtil.getSynVoucherRelationVO(srcVchIdSet);
            List<Long> targetVoucherIds = synVoucherRelationVO.values().stream().map(vchRelationVO ->
                vchRelationVO.getRelationVchId()).collect(Collectors.toList());
            // Maps each target voucher id back to its source voucher id, so a returned target row
            // can find its source row.
            Map<Long, Long> vchRelations = synVoucherRelationVO.values().stream()
                .collect(Collectors.toMap(VoucherSynRelationVO::getRelationVchId, VoucherSynRelationVO::getVoucherId));
            if (DebugTrace.enable()) {
                log.info("DiffVoucherEntryGrid.matchTargetVoucher: srcVchIdSet:{}\nvchRelations:{}", srcVchIdSet, targetVoucherIds);
            }

            // Asks the other tenant for the target vouchers' fields, identified by tenant id and
            // account id.
            Map<String, Object> result = MulTenantUtil.queryVoucherInfo(targetVoucherIds, orgId,
                ctsyTenant.getTenantId(), String.valueOf(ctsyTenant.getAccountId()));

            if (DebugTrace.enable()) {
                log.info("DiffVoucherEntryGrid.matchTargetVoucher: result:{}", result);
            }
            // Rows are processed only when status is Boolean true; otherwise the batch keeps its
            // rows unchanged.
            if (result.get("status").equals(true)) {
                Map<String, Object> data = (Map<String, Object>)result.get("data");
                List<Map<String/*凭证字段*/, Object>> rows = (List<Map<String, Object>>) data.get("rows");
                for (Map<String/*凭证字段*/, Object> row : rows) {
                    // Each field is turned into a string, and the posting flag into "1" or "0", to
                    // match how source rows are stored.
                    Long tarVchId = Long.parseLong(String.valueOf(row.get("id")));
                    String billno = String.valueOf(row.get("billno"));
                    String billstatus = String.valueOf(row.get("billstatus"));
                    String ispost =  Boolean.parseBoolean(String.valueOf(row.get("ispost"))) ? "1" : "0";
                    DynamicObject srcDyn = entryEntityDatas.get(vchRelations.get(tarVchId));

                    // Rules for a non-main tenant: a full match is hidden unless both sides are
                    // audited but not posted (status C, flag "0"). That case stays in the list
                    // with its target fields filled.
                    if (!MulTenantUtil.isMainTenant()) {
                        if (Objects.equals(srcDyn.getString("e_srcbillno"), billno)
                            && Objects.equals(srcDyn.getString("e_srcbillstatus"), billstatus)
                            && Objects.equals(srcDyn.getString("e_srcispost"), ispost)) {
                            // 源单据和目标单据一致
                            if (Objects.equals(srcDyn.getString("e_srcbillno"), billno)
                                && Objects.equals(srcDyn.getString("e_srcbillstatus"), "C")
                                && Objects.equals(srcDyn.getString("e_srcispost"), "0")
                                && Objects.equals(billstatus, "C")
                                && Objects.equals(ispost, "0")) {
                                // 源和目标均为已审核未提交，仍显示
                                srcDyn.set("e_tarvoucherid", tarVchId);
                                srcDyn.set("e_tarbillno", billno);
                                srcDyn.set("e_tarbillstatus", billstatus);
                                srcDyn.set("e_tarispost", ispost);
                                continue;
                            }
                            // 其余一致的数据不显示
                            entryEntityDatas.remove(vchRelations.get(tarVchId));
                            continue;
                        }
                        // A differing row gets its target fields before the tolerance checks, so
                        // rows that survive those checks show both sides.
                        srcDyn.set("e_tarvoucherid", tarVchId);
                        srcDyn.set("e_tarbillno", billno);
                        srcDyn.set("e_tarbillstatus", billstatus);
                        srcDyn.set("e_tarispost", ispost);
                        // With the same bill number, some pairs still count as consistent. A
                        // source in status A is removed. A target in A whose source is C or posted
                        // is removed. A source in B whose target is C and not posted is removed.
                        // For example, source C/"0" against target A/"0" is removed.
                        if (Objects.equals(srcDyn.getString("e_srcbillno"), billno)) {
                            // 单据编号一致时，以下状态组合不视为不一致
                            if (Objects.equals(srcDyn.getString("e_srcbillstatus"), "A")) {
                                entryEntityDatas.remove(vchRelations.get(tarVchId));
                                continue;
                            }
                            if (Objects.equals(billstatus, "A")
                                && (Objects.equals(srcDyn.getString("e_srcbillstatus"), "C")
                                || Objects.equals(srcDyn.getString("e_srcispost"), "1"))) {
                                entryEntityDatas.remove(vchRelations.get(tarVchId));
                                continue;
                            }
                            if (Objects.equals(srcDyn.getString("e_srcbillstatus"), "B")
                                && Objects.equals(billstatus, "C")
                                && Objects.equals(ispost, "0")) {
                                entryEntityDatas.remove(vchRelations.get(tarVchId));
                            }
                        }
                        // Rows that pass none of the tolerance checks stay listed as differences.
                        continue;
                    }

                    // 核对主账户时
                    if (Objects.equals(srcDyn.getString("e_srcbillno"), billno)
                        && Objects.equals(srcDyn.getString("e_srcbillstatus"), billstatus)
                        && Objects.equals(srcDyn.getString("e_srcispost"), ispost)) {
                        // 一致的数据将其删除
                        entryEntityDatas.remove(vchRelations.get(tarVchId));
                    }
                    else {
                        srcDyn.set("e_tarvoucherid", tarVchId);
                        srcDyn.set("e_tarbillno", billno);
                        srcDyn.set("e_tarbillstatus", billstatus);
                        srcDyn.set("e_tarispost", ispost);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception is logged and not rethrown, and the batch's rows stay as they were.
            log.error(e);
        }
        // Empties the set for the next batch; rows already added stay in entryEntityDatas.
        srcVchIdSet.clear();
    }

}

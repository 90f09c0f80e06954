/*
 * Compares one period's vouchers between the current tenant and each counterpart tenant, and
 * exports the unmatched ones to Excel workbooks, returning their download URLs.
 * queryBookTypeToOrgByBizBook first collects the orgs, org numbers and names, book type numbers
 * and the period number. Then, for each book type, the orgs are grouped by tenant. For each org,
 * local vouchers, their sync relations and the counterpart's vouchers from the API feed
 * noMatchCurToCtVoucher. The difference rows build up in one shared buffer, which is flushed into
 * sheets, and the workbook is exported after every fifth sheet.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.ExportPOIUtils;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.multenant.MulTenantVoucherUtil;
import kd.fi.gl.voucher.multenant.OrgBookTypeInfo;
import kd.fi.gl.voucher.multenant.ResultVoucherRow;
import kd.fi.gl.voucher.multenant.VoucherRow;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class SyncVoucherCheckService {
    private static final Log log = LogFactory.getLog(SyncVoucherCheckService.class);
    /**
     * The buffer is flushed to a sheet once it exceeds this count. A whole org's differences are
     * added before the check, so one sheet can hold more than 30,000 rows.
     */
    private static final int EXPORT_ROW_SIZE = 30_000;
    /**
     * Size handed to ExportPOIUtils.buildWorkbook each time a new workbook is started.
     */
    private static final int SXSSFWORKBOOK_SIZE = 1_000;
    /**
     * Passed unchanged to MulTenantVoucherUtil.queryVoucherByOrgApi for every org.
     */
    private static final int LOOPTIMES = 1_000;

    /**
     * Returns one URL per exported workbook. When no org yields a difference, the list is empty
     * and nothing is exported.
     */
    public List<String> syncVoucherCheck(long booksType, long curPeriodId, Set<Long> selOrgIds){
        List<String> exportUrlList = new ArrayList<>(8);
        OrgBookTypeInfo orgBookTypeInfo = queryBookTypeToOrgByBizBook(booksType, curPeriodId, selOrgIds);
        Map<Long, Tuple<String, String>> orgToNumberAndNameMap = orgBookTypeInfo.getOrgIdToNumberAndName();
        Map<Long, Set<Long>> bookTypeToOrgsMap = orgBookTypeInfo.getBookTypeToOrgIdsMap();
        Map<Long, String> bookTypeToNumberMap = orgBookTypeInfo.getBookTypeToNumberMap();
        Map<Long, String> periodToNumberMap = orgBookTypeInfo.getPeriodToNumberMap();
        // Null if bd_period returned no row for curPeriodId; that null is then passed on to the
        // API call for every org.
        String curPeriodNumber = periodToNumberMap.get(curPeriodId);
        // Decides whether local vouchers fill the main-side or the counterpart-side columns in
        // buildResultVoucherInfo.
        boolean isMainTenant = MulTenantUtil.isMainTenant();
        List<ResultVoucherRow> resultVoucherRowList = new ArrayList<>(128);
        String fileName = ResManager.loadKDString("凭证同步检查", "SyncVoucherCheckService_0", "fi-gl-formplugin" );
        String sheetName = "sheet";
        int fileIndex = 0;
        int sheetIndex = 0;
        // workbook, sheetIndex and fileIndex carry over across all book types and orgs, so sheets
        // from different orgs share one workbook.
        SXSSFWorkbook workbook = buildSXSSFWorkbook();
        // These are the fields queryCurSysVoucher reads: id, billno, and sourcetenant, which
        // decides the current-system flag.
        String selFields = "id, billno, sourcetenant";
        for (Map.Entry<Long, Set<Long>> entry : bookTypeToOrgsMap.entrySet()) {
            long bookTypeId = entry.getKey();
            String bookTypeNumber = bookTypeToNumberMap.get(bookTypeId);
            Set<Long> orgIdSet = entry.getValue();
            // Orgs missing from the returned map drop out of the grouping below and are never
            // checked.
            Map<Long, CtsyTenant> orgToCtsyTenantMap = MulTenantUtil.getTenantByOrgIds(new ArrayList<>(orgIdSet));
            // Inverts org to tenant into tenant to org set, so each org is queried through the
            // tenant it belongs to.
            Map<CtsyTenant, Set<Long>> ctsyTenantToOrgMap = orgToCtsyTenantMap.entrySet().stream()
                    .collect(Collectors.groupingBy(Map.Entry::getValue,
                            Collectors.mapping(Map.Entry::getKey, Collectors.toSet())
                    ));
            for (Map.Entry<CtsyTenant, Set<Long>> ctsyTenantSetEntry : ctsyTenantToOrgMap.entrySet()) {
                CtsyTenant ctsyTenant = ctsyTenantSetEntry.getKey();
                Set<Long> orgIds = ctsyTenantSetEntry.getValue();
                printLog(String.format("tenant: %s; bookTypeId: %s; org: %s; isMainTenant: %s", ctsyTenant.getTenantId(), bookTypeId, orgIds, isMainTenant), false);
                for (Long singleOrgId : orgIds) {
                    // Every org here came from the same gl_accountbook rows that filled
                    // orgToNumberAndNameMap, so the lookup finds an entry.
                    String orgNumber = orgToNumberAndNameMap.get(singleOrgId).item1;
                    String orgName = orgToNumberAndNameMap.get(singleOrgId).item2;
                    Map<Long, VoucherRow> curIdToVoucherRowMap = queryCurSysVoucher(selFields, singleOrgId, bookTypeId, curPeriodId);
                    Set<Long> curVocherIds = curIdToVoucherRowMap.keySet();
                    Map<Long, VoucherSynRelationVO> synVoucherRelationVO = VoucherIntegrationUtil.getSynVoucherRelationVO(curVocherIds);
                    // Turns the relation VOs into local voucher id to counterpart voucher id.
                    // Collectors.toMap throws IllegalStateException if two VOs share a voucher id.
                    Map<Long, Long> curToOtherVcRelations = synVoucherRelationVO.values().stream().collect(Collectors.toMap(VoucherSynRelationVO::getVoucherId, VoucherSynRelationVO::getRelationVchId));
                    printLog(String.format("tenant: %s; orgnumber: %s, orgname: %s; curVocherIds.size: %s, ID: %s", ctsyTenant.getTenantId(), orgNumber, orgName, curVocherIds.size(), curVocherIds), true);
                    printLog(String.format("tenant: %s; orgnumber: %s, orgname: %s; curIdToVoucherRowMap.size: %s, ID: %s", ctsyTenant.getTenantId(), orgNumber, orgName, curIdToVoucherRowMap.size(), curToOtherVcRelations), true);
                    // 根据核算组织编码、核算账簿编码、会计期间 使用接口获取凭证
                    Map<Long, VoucherRow> voucherRowApi = MulTenantVoucherUtil.queryVoucherByOrgApi(ctsyTenant, orgNumber, bookTypeNumber, curPeriodNumber, LOOPTIMES);
                    printLog(String.format("tenant: %s; orgnumber: %s, orgname: %s; voucherRowApi.size: %s, ID: %s", ctsyTenant.getTenantId(), orgNumber, orgName, voucherRowApi.size(), voucherRowApi.keySet()), true);
                    // 获取差异
                    resultVoucherRowList.addAll(noMatchCurToCtVoucher(ctsyTenant.getTenantId(), orgName, curIdToVoucherRowMap, curToOtherVcRelations, voucherRowApi, isMainTenant));
                    printLog(String.format("tenant: %s; orgnumber: %s, orgname: %s; resultVoucherRowList.size: %s", ctsyTenant.getTenantId(), orgNumber, orgName, resultVoucherRowList.size()), true);
                    // Only a flushed buffer advances sheetIndex. The check runs after each org, so
                    // the buffer never holds more than one org's overflow.
                    if (resultVoucherRowList.size() > EXPORT_ROW_SIZE) {
                        createSheet(workbook, resultVoucherRowList, sheetName + sheetIndex);
                        // 已写入工作表的行不再重复写入
                        resultVoucherRowList.clear();
                        // sheetIndex runs from 0 to 4, so a workbook holds five sheets. Example:
                        // flushes write sheet0 to sheet4; after sheet4, sheetIndex is 4, which is
                        // greater than 3, so the workbook is exported as fileName+fileIndex and a
                        // fresh one starts at sheet0.
                        if(sheetIndex > 3){
                            exportUrlList.add(exportUrl(workbook, fileName + fileIndex));
                            workbook = buildSXSSFWorkbook();
                            fileIndex++;
                            sheetIndex = 0;
                        }else{
                            sheetIndex++;
                        }
                    }
                }
            }
        }

        // Rows left after the last flush go into one more sheet of the current workbook, and that
        // workbook is then exported if it holds any sheet.
        if(CollectionUtils.isNotEmpty(resultVoucherRowList) || sheetIndex > 0) {
            if(CollectionUtils.isNotEmpty(resultVoucherRowList)) {
                createSheet(workbook, resultVoucherRowList, sheetName + sheetIndex);
            }
            // 文件下载 URL
            exportUrlList.add(exportUrl(workbook, fileName + fileIndex));
        }
        return exportUrlList;
    }

    private SXSSFWorkbook buildSXSSFWorkbook(){
        SXSSFWorkbook workbook = ExportPOIUtils.buildWorkbook(SXSSFWORKBOOK_SIZE);
        return workbook;
    }

    /**
     * headerNameList and dataFieldKeys are built in the same order, so header i labels the column
     * filled from key i.
     */
    private void createSheet(SXSSFWorkbook workbook, List<ResultVoucherRow> resultVoucherRowList, String sheetName){
        List<String> headNameList = headerNameList();
        List<String> dataFieldKeys = dataFieldKeys();
        // 结果
        List<Map<String, Object>> resultDataList = resultVoucherRowList.stream().map(x -> transData(x)).collect(Collectors.toList());
        ExportPOIUtils.createSheet(workbook, headNameList, dataFieldKeys, resultDataList, sheetName);
    }

    private String exportUrl(SXSSFWorkbook workbook, String fileName){
        String url = ExportPOIUtils.getExcelUrl(workbook, fileName);
        return url;
    }

    /**
     * 当前系统凭证与对方租户凭证核对
     * @param curIdToVoucherRowMap 当前系统凭证
     * @param curToOtherVcRelations 凭证关系
     * @param otherVoucherRowApi 从主/子联查询所得凭证（Map<凭证ID, 凭证行>）
     */
    private List<ResultVoucherRow> noMatchCurToCtVoucher(String ctsyTenantCode, String orgName, Map<Long, VoucherRow> curIdToVoucherRowMap,
                                                          Map<Long, Long> curToOtherVcRelations, Map<Long, VoucherRow> otherVoucherRowApi,
                                                         boolean isMainTenant){
        // Matching is driven by the local side; the counterpart map is used only through remove
        // and the leftover scan.
        List<ResultVoucherRow> resultVoucherRowList = new ArrayList<>(128);
        for (Map.Entry<Long, VoucherRow> curVoucherEntry : curIdToVoucherRowMap.entrySet()) {
            long curVoucherId = curVoucherEntry.getKey();
            VoucherRow curVoucherRow = curVoucherEntry.getValue();
            Long otherVoucherId = curToOtherVcRelations.get(curVoucherId);
            VoucherRow otherVoucherRow = null;
            if (otherVoucherId != null) {
                // Removing, rather than just reading, leaves only counterpart vouchers that no
                // local voucher points to. The voucher is removed even when the check below fails,
                // so it shows up once, in this local voucher's row.
                otherVoucherRow = otherVoucherRowApi.remove(otherVoucherId);
                if(otherVoucherRow != null && curVoucherRow.getBillNo().equals(otherVoucherRow.getBillNo())){
                    // A pair counts as in sync only when the bill numbers are equal and exactly
                    // one side is a current-system voucher. Example: local true, counterpart false
                    // gives true XOR false, which is true, so the pair is skipped. If both are
                    // true or both are false, the pair is reported.
                    if (curVoucherRow.isCurySys() ^ otherVoucherRow.isCurySys()){
                        continue;
                    }
                }
            }
            // Reached when there is no relation, the related voucher was not returned, the bill
            // numbers differ, or both flags agree. otherVoucherRow is null in the first two cases.
            ResultVoucherRow resultVoucherRow = buildResultVoucherInfo(ctsyTenantCode, orgName, curVoucherRow, otherVoucherRow, isMainTenant);
            resultVoucherRowList.add(resultVoucherRow);
        }
        // 对方存在但当前系统没有关联的凭证
        if(MapUtils.isNotEmpty(otherVoucherRowApi)){
            for (Map.Entry<Long, VoucherRow> otherVoucherEntry : otherVoucherRowApi.entrySet()){
                VoucherRow otherVoucherRow = otherVoucherEntry.getValue();
                ResultVoucherRow resultVoucherRow = buildResultVoucherInfo(ctsyTenantCode, orgName, null, otherVoucherRow, isMainTenant);
                resultVoucherRowList.add(resultVoucherRow);
            }
        }
        return resultVoucherRowList;
    }

    /**
     * Places each voucher by tenant role, not by which side it came from. On the main tenant, the
     * local voucher fills the main columns and the counterpart fills the ct columns; on any other
     * tenant, this is swapped. A null row leaves its two columns null.
     */
    private ResultVoucherRow buildResultVoucherInfo(String ctsyTenantCode, String orgName,VoucherRow curVoucherRow, VoucherRow otherVoucherRow, boolean isMainTenant) {
        String mainBillNo = null;
        String otherBillNo = null;
        Boolean mainCurSys = null;
        Boolean otherCurSys = null;
        if (curVoucherRow != null) {
            if (isMainTenant) {
                mainBillNo = curVoucherRow.getBillNo();
                mainCurSys = curVoucherRow.isCurySys();
            } else {
                otherBillNo = curVoucherRow.getBillNo();
                otherCurSys = curVoucherRow.isCurySys();
            }
        }
        if (otherVoucherRow != null) {
            if (!isMainTenant) {
                mainBillNo = otherVoucherRow.getBillNo();
                mainCurSys = otherVoucherRow.isCurySys();
            } else {
                otherBillNo = otherVoucherRow.getBillNo();
                otherCurSys = otherVoucherRow.isCurySys();
            }
        }
        ResultVoucherRow resultVoucherRow = new ResultVoucherRow(ctsyTenantCode, orgName, mainBillNo, mainCurSys, otherBillNo, otherCurSys);
        return resultVoucherRow;
    }

    /**
     * Messages with isDebugTrace set are written only while DebugTrace is enabled; the others are
     * always written at info level.
     */
    private void printLog(String message, boolean isDebugTrace){
        if(isDebugTrace){
            if(DebugTrace.enable()) {
                log.info("voucherSyncCheckTool： " + message);
            }
        }else{
            log.info("voucherSyncCheckTool： " + message);
        }
    }

    /**
     * 查询核算账簿对应的组织、账簿类型及期间
     *
     * @param booksType 核算业务账簿类型
     * @return 组织、账簿类型及期间信息
     */
    private OrgBookTypeInfo queryBookTypeToOrgByBizBook(long booksType, long curPeriodId, Set<Long> selOrgIds) {
        // Only business-unit books of the requested book type are read. An org filter is added
        // only when orgs were selected.
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("isbizunit", QCP.equals, "1"));
        qFilters.add(new QFilter("bookstype", QCP.equals, booksType));
        // A null or empty selOrgIds means every org with such a book is checked.
        if(CollectionUtils.isNotEmpty(selOrgIds)){
            qFilters.add(new QFilter("org", QCP.in, selOrgIds));
        }
        Map<Long, Tuple<String, String>> orgToNumberAndNameMap = new HashMap<>(128);
        Map<Long, String> bookTypeToNumberMap = new HashMap<>(128);
        Map<Long, Set<Long>> bookTypeToOrgsMap = new HashMap<>(2);
        // try-with-resources closes the DataSet after iteration.
        try(DataSet bookDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "#queryOrgByBook", "gl_accountbook",
                "org, org.number orgnumber, org.name orgname, bookstype, bookstype.number bookstypenumber", qFilters.toArray(new QFilter[qFilters.size()]), null)) {
            for (Row row : bookDataSet) {
                long bookTypeId = row.getLong("bookstype");
                // An org can appear under several book types. Its number and name are simply
                // overwritten with the same values each time.
                Set<Long> orgIds = bookTypeToOrgsMap.computeIfAbsent(bookTypeId, x -> new HashSet<>(128));
                long orgId = row.getLong("org");
                orgIds.add(orgId);
                orgToNumberAndNameMap.put(orgId, new Tuple<>(row.getString("orgnumber"), row.getString("orgname")));
                bookTypeToNumberMap.put(bookTypeId, row.getString("bookstypenumber"));
            }
        }
        // period
        Map<Long, String> periodToNumberMap = new HashMap<>(128);
        // Filtered on the primary key, so this yields at most one entry: the number of
        // curPeriodId.
        try(DataSet periodDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "#queryPeriod", "bd_period",
                "id, number", new QFilter[]{new QFilter("id", QCP.equals, curPeriodId)}, null)) {
            for (Row row : periodDataSet) {
                periodToNumberMap.put(row.getLong("id"), row.getString("number"));
            }
        }
        OrgBookTypeInfo orgBookTypeInfo = new OrgBookTypeInfo(orgToNumberAndNameMap,bookTypeToOrgsMap,bookTypeToNumberMap, periodToNumberMap);
        return orgBookTypeInfo;
    }

    /**
     * 查询当前系统指定组织、账簿类型、期间的凭证
     *
     * @return Map<Long, VoucherRow> 对应关系：ID-凭证
     */
    private Map<Long, VoucherRow> queryCurSysVoucher(String selFields, Long orgId, long bookTypeId, long periodId) {
        Map<Long, VoucherRow> idToVoucherRowMap = new HashMap<>(128);
        List<QFilter> qFilters = buildVoucherQFilter(orgId, bookTypeId, periodId);
        // The three filters from buildVoucherQFilter restrict the vouchers to one org, one book
        // type and one period.
        try(DataSet voucherSet = VoucherQueryUtils.queryDataSet(selFields, qFilters.toArray(new QFilter[qFilters.size()]), null, 100_000)) {
            for (Row row : voucherSet) {
                long vId = row.getLong("id");
                // A sourcetenant of 0 marks a voucher as a current-system voucher; any other value
                // marks it as not current-system.
                VoucherRow voucherRow = new VoucherRow(vId, row.getString("billno"), (row.getLong("sourcetenant") == 0 ? true : false));
                idToVoucherRowMap.put(vId, voucherRow);
            }
        }
        return idToVoucherRowMap;
    }

    /**
     * The field names here are org, booktype and period, matching what the voucher query expects,
     * which differs from the bookstype used on gl_accountbook.
     */
    private List<QFilter> buildVoucherQFilter(Long orgId, long bookTypeId, long periodId) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("org", QCP.equals, orgId));
        qFilters.add(new QFilter("booktype", QCP.equals, bookTypeId));
        qFilters.add(new QFilter("period", QCP.equals, periodId));
        return qFilters;
    }

    /**
     * The keys must match dataFieldKeys exactly, or ExportPOIUtils will not find the value for a
     * column.
     */
    private Map<String, Object> transData(ResultVoucherRow resultVoucherRow) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("voucherCtCode", resultVoucherRow.getVoucherCtCode());
        dataMap.put("orgName", resultVoucherRow.getOrgName());
        dataMap.put("mainVoucherBillNo", resultVoucherRow.getMainVoucherBillNo());
        dataMap.put("isMainCurSys", resultVoucherRow.isMainCurSys());
        dataMap.put("ctVoucherBillNo", resultVoucherRow.getCtVoucherBillNo());
        dataMap.put("ctMainCurSys", resultVoucherRow.isCtMainCurSys());
        return dataMap;
    }

    /**
     * The order here sets the column order and must stay in step with headerNameList.
     */
    private List<String> dataFieldKeys() {
        List<String> dataFieldKeys = new ArrayList<>(8);
        dataFieldKeys.add("voucherCtCode");
        dataFieldKeys.add("orgName");
        dataFieldKeys.add("mainVoucherBillNo");
        dataFieldKeys.add("isMainCurSys");
        dataFieldKeys.add("ctVoucherBillNo");
        dataFieldKeys.add("ctMainCurSys");
        return dataFieldKeys;
    }

    /**
     * The "共享" headers (shared) label the main-side columns and the "板块" headers (segment) label
     * the counterpart-side columns, following buildResultVoucherInfo's placement.
     */
    private List<String> headerNameList() {
        List<String> headerNameList = new ArrayList<>(8);
        headerNameList.add(ResManager.loadKDString("所属租户", "SyncVoucherCheckService_1", "fi-gl-formplugin" ));
        headerNameList.add(ResManager.loadKDString("核算组织", "SyncVoucherCheckService_2", "fi-gl-formplugin" ));
        headerNameList.add(ResManager.loadKDString("共享-凭证号", "SyncVoucherCheckService_3", "fi-gl-formplugin" ));
        headerNameList.add(ResManager.loadKDString("共享-是否本租户", "SyncVoucherCheckService_4", "fi-gl-formplugin" ));
        headerNameList.add(ResManager.loadKDString("板块-凭证号", "SyncVoucherCheckService_5", "fi-gl-formplugin" ));
        headerNameList.add(ResManager.loadKDString("板块-是否本租户", "SyncVoucherCheckService_6", "fi-gl-formplugin" ));
        return headerNameList;
    }

}

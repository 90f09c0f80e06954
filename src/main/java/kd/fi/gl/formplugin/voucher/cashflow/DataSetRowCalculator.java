/*
 * Computes the same cash flow summary as the entity-based calculator, but it reads entry rows from
 * a data set queried by the voucher id instead of from the voucher's entry collection. Before
 * iterating, it preloads the organisation's cash flow items and the accounts of one account table
 * into maps. Any gap is filled by a single lookup, which is then cached in the same map for later
 * rows. The query runs inside a sharding hint context that gives t_gl_voucher the voucher id. Rows
 * follow the same rules in one pass: budget accounts are skipped, rows without an account only add
 * main cash flow usage, and localSet decides whether cash rows go further.
 */
package kd.fi.gl.formplugin.voucher.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLUtil;

public class DataSetRowCalculator implements ICashflowInfo{
    /**
     * These columns are read for every account, both in the bulk load and in the single-account
     * queries; isPLAcct reads pltype from them and the budget check reads accounttype.
     */
    private static final String[] fields = {"id", "isbank", "iscash", "iscashequivalent", "accounttype", "pltype"};

    /**
     * The passed object supplies only its id, its organisation and the account table found on its
     * entries; all amounts come from the queried rows.
     */
    @Override
    public Result calCfInfo(DynamicObject voucher, boolean localSet) {
        BigDecimal cashtotalamt = BigDecimal.ZERO;
        BigDecimal pltotalamt = BigDecimal.ZERO;
        BigDecimal cashtotalused = BigDecimal.ZERO;
        BigDecimal pltotalused = BigDecimal.ZERO;
        // 各个币别的密代使用数
        Map<Long, BigDecimal> oriCashtotalamtMap = new HashMap(4);
        Map<Long, BigDecimal> oriPltotalamtMap = new HashMap(4);
        Map<Long, BigDecimal> oriCashtotalusedMap = new HashMap(4);
        Map<Long, BigDecimal> oriPltotalusedMap = new HashMap(4);
        int cashCount = 0;
        int plCount = 0;
        int nnCount = 0;
        boolean hasSupp = false;
        Map<Long,Boolean> plAcctMap = new HashMap<>();
        // 现金流量项目缓存，只加载一次现金流量项目
        Map<Object, DynamicObject> cfMap = loadCashflow(voucher.getLong("org_id"));
        // The account table is taken from the first in-memory entry that has an account; if no
        // entry has one, the value stays 0 and is passed to the account load as it is.
        long accttableid = 0;
        for (DynamicObject obj : voucher.getDynamicObjectCollection("entries")) {
            if (obj.getDynamicObject("account") != null) {
                accttableid = obj.getDynamicObject("account").getLong("accounttable_id");
                break;
            }
        }
        // Accounts are loaded for the voucher's organisation and that table; getAccount queries
        // any account missing from this map one at a time.
        Map<Long, DynamicObject> acctMap = loadAccount(voucher.getLong("org_id"),accttableid);
        long id = voucher.getLong("id");
        // 获取dataset
        HintCondition hintId = new HintCondition("fid", "=", id);
        try (ShardingHintContext ctx =
                     ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{hintId}).prepareShardingIndex();
            // Each row is one entry of this voucher, with columns named entries.x; every key read
            // below must appear in this field list.
            DataSet dataSet = VoucherQueryUtils.queryDataSet("entries.account,entries.maincfitem,entries.maincfamount,entries.suppcfitem,entries.suppcfamount,entries.debitlocal,entries.creditlocal,entries.currency,entries.debitori,entries.creditori,entries.maincfcurrency,entries.maincforiamount,entries.suppcforiamount",
                    new QFilter[]{new QFilter("id", "=",id)},null,-1)){
            for (Row row : dataSet) {
                // An account id of 0 is treated as an entry without an account.
                long acctId = row.getLong("entries.account");
                long cfOriCurrencyId = getCFOriCurrencyId(row);
                long currencyId = row.getLong(getKeyByPoint("entries","currency"));
                BigDecimal oriCashtotalused = oriCashtotalusedMap.getOrDefault(cfOriCurrencyId,BigDecimal.ZERO);
                if(acctId == 0) {
                    // 未选【科目】的分录，计算密代使用数
                    long mainCFId = row.getLong("entries.maincfitem");
                    // The direction of the main item comes from cfMap or from a cached single
                    // load; "o" subtracts the amount and any other direction adds it, so 50 on an
                    // "o" item and 20 on another item net to -30.
                    if (mainCFId != 0) {
                        DynamicObject mainCF = getCashflow(cfMap, mainCFId);
                        BigDecimal mainCfamt = row.getBigDecimal("entries.maincfamount");
                        BigDecimal mainOriCfamt = row.getBigDecimal(getKeyByPoint("entries","maincforiamount"));
                        if ("o".equals(mainCF.getString("direction"))) {
                            cashtotalused = cashtotalused.subtract(mainCfamt);
                            oriCashtotalused = oriCashtotalused.subtract(mainOriCfamt);
                        } else {
                            cashtotalused = cashtotalused.add(mainCfamt);
                            oriCashtotalused = oriCashtotalused.add(mainOriCfamt);
                        }
                        oriCashtotalusedMap.put(cfOriCurrencyId,oriCashtotalused);
                    }
                } else {
                    // The account comes from acctMap or from a single query; a budget-type account
                    // ends the row with nothing recorded.
                    DynamicObject acct = getAccount(acctMap, acctId);
                    if (AccountType.isBudgetType(acct.getLong("accounttype"))) {
                        continue;
                    }
                    // A cash account adds net debit minus credit, both locally and under the row's
                    // currency; debit 100 with credit 40 adds 60.
                    if (GLUtil.isCashAcct(acct)) {
                        // 现金类科目
                        cashCount++;
                        BigDecimal drLoc = row.getBigDecimal("entries.debitlocal");
                        BigDecimal crLoc = row.getBigDecimal("entries.creditlocal");
                        cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
                        BigDecimal drOri = row.getBigDecimal(getKeyByPoint("entries","debitori"));
                        BigDecimal crOri = row.getBigDecimal(getKeyByPoint("entries","creditori"));
                        BigDecimal oriCashtotalamt = oriCashtotalamtMap.getOrDefault(currencyId,BigDecimal.ZERO);
                        oriCashtotalamt = oriCashtotalamt.add(drOri).subtract(crOri);
                        oriCashtotalamtMap.put(currencyId,oriCashtotalamt);
                        // With localSet false the cash row stops after its cash totals, so it
                        // skips cash flow usage, supplementary amounts and the hasSupp check.
                        if(!localSet){
                            continue;
                        }
                    }
                    BigDecimal oriPltotalused;
                    // 计算密代使用数
                    // 主现金流量
                    long maincfId = row.getLong("entries.maincfitem");
                    if (maincfId != 0) {
                        DynamicObject mainCF = getCashflow(cfMap, row.getLong("entries.maincfitem"));
                        BigDecimal mainCfamt = row.getBigDecimal("entries.maincfamount");
                        BigDecimal mainCfOriamt = row.getBigDecimal(getKeyByPoint("entries","maincforiamount"));
                        if ("o".equals(mainCF.getString("direction"))) {
                            cashtotalused = cashtotalused.subtract(mainCfamt);
                            oriCashtotalused = oriCashtotalused.subtract(mainCfOriamt);
                        } else {
                            cashtotalused = cashtotalused.add(mainCfamt);
                            oriCashtotalused = oriCashtotalused.add(mainCfOriamt);
                        }
                        oriCashtotalusedMap.put(cfOriCurrencyId,oriCashtotalused);
                    }
                    // 对方现金流量
                    BigDecimal suppCfamt = row.getBigDecimal("entries.suppcfamount");
                    BigDecimal suppCfOriamt = row.getBigDecimal(getKeyByPoint("entries","suppcforiamount"));
                    // Supplementary amounts are added as they are, with no direction lookup.
                    pltotalused = pltotalused.add(suppCfamt);
                    oriPltotalused = oriPltotalusedMap.getOrDefault(cfOriCurrencyId,BigDecimal.ZERO);
                    oriPltotalused = oriPltotalused.add(suppCfOriamt);
                    oriPltotalusedMap.put(cfOriCurrencyId,oriPltotalused);
                    boolean isPLAcct;
                    BigDecimal oriPltotalamt;
                    // 计算损益类本位币与原币发生额
                    if(plAcctMap.get(acctId) == null){
                        isPLAcct = isPLAcct(acct);
                        plAcctMap.put(acctId,isPLAcct);
                    } else {
                        isPLAcct = plAcctMap.get(acctId);
                    }
                    // 判断是否有对方现金流量项目
                    if (!hasSupp && row.getLong("entries.suppcfitem") > 0) {
                            hasSupp = true;
                    }
                    // A profit-and-loss row adds debit minus credit to pltotalamt and to the map
                    // entry for the row's currency.
                    if (isPLAcct) {
                        plCount++;
                        BigDecimal drLoc = row.getBigDecimal("entries.debitlocal");
                        BigDecimal crLoc = row.getBigDecimal("entries.creditlocal");
                        pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
                        BigDecimal drOri = row.getBigDecimal(getKeyByPoint("entries","debitori"));
                        BigDecimal crOri = row.getBigDecimal(getKeyByPoint("entries","creditori"));
                        oriPltotalamt = oriPltotalamtMap.getOrDefault(currencyId,BigDecimal.ZERO);
                        oriPltotalamt  = oriPltotalamt.add(drOri).subtract(crOri);
                        oriPltotalamtMap.put(currencyId,oriPltotalamt);
                    }
                    // 计数非现金非损益分录数
                    if (!GLUtil.isCashAcct(acct) && !isPLAcct) {
                        nnCount++;
                    }
                }
            }
        }
        // The maps are passed into the Result by reference.
        Result result = new Result();
        result.setCashCount(cashCount);
        result.setPlCount(plCount);
        result.setNnCount(nnCount);
        result.setCashtotalamt(cashtotalamt);
        result.setPltotalamt(pltotalamt);
        result.setCashtotalused(cashtotalused);
        result.setPltotalused(pltotalused);
        result.setHasSupp(hasSupp);
        result.setOriCashtotalamtMap(oriCashtotalamtMap);
        result.setOriPltotalamtMap(oriPltotalamtMap);
        result.setOriCashtotalusedMap(oriCashtotalusedMap);
        result.setOriPltotalusedMap(oriPltotalusedMap);
        result.setHasSupp(hasSupp);
        return result;
    }

    /**
     * Looks up the item by id in the preloaded map; on a miss it loads just the direction from
     * cache and stores it in the same map, so later rows with that id reuse it.
     */
    private DynamicObject getCashflow(Map<Object, DynamicObject> cfMap, long cfId) {
        DynamicObject mainCF = cfMap.get(cfId);
        if (mainCF == null) {
            mainCF = BusinessDataServiceHelper.loadSingleFromCache(cfId,
                    "gl_cashflowitem",
                    "direction");
            cfMap.put(cfId, mainCF);
        }
        return mainCF;
    }

    /**
     * Public and static, so other callers can reuse the test; a null account gives false, and any
     * pltype value other than "0" gives true.
     */
    public static boolean isPLAcct(DynamicObject acct) {
        if(acct == null){
            return false;
        }
        return !"0".equals(acct.getString("pltype"));
    }

    /**
     * Loads the cash flow items that the base-data filter allows for the organisation, fetching
     * only the direction, into the map that getCashflow searches by item id.
     */
    private Map<Object, DynamicObject> loadCashflow(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                "gl_cashflowitem",
                "direction",
                new QFilter[]{filter});
        return map;
    }

    /**
     * On a miss, queries bd_accountview for that single id with the shared field list and stores
     * the result in acctMap for later rows.
     */
    private DynamicObject getAccount(Map<Long,DynamicObject> acctMap,long acctId) {
        DynamicObject mainCF = acctMap.get(acctId);
        if (mainCF == null) {
            QFilter fid = new QFilter("id", "=", acctId);
            mainCF = QueryServiceHelper.queryOne("bd_accountview", String.join(",",fields), new QFilter[] {fid});
            acctMap.put(acctId, mainCF);
        }
        return mainCF;
    }

    /**
     * Bulk-loads the accounts of the organisation and account table with the shared field list, as
     * a map keyed by account id.
     */
    private Map<Long,DynamicObject> loadAccount(long orgId, long accttableId) {
        Map<Long,DynamicObject> map = AccountUtils.loadAccounts(orgId, accttableId, true, new ArrayList<>(2),fields);
        return map;
    }

    /**
     * Builds dotted data set column names; for example, ("entries","currency") gives
     * "entries.currency".
     */
    private String getKeyByPoint(String entryKey, String fieldKey) {
        return entryKey + "." + fieldKey;
    }

    /**
     * Reads the row's main cash flow currency, which keys both usage maps.
     */
    private long getCFOriCurrencyId(Row row) {
        return row.getLong(getKeyByPoint("entries","maincfcurrency"));
    }

}

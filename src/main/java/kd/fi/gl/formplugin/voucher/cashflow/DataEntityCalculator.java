/*
 * Summarises one voucher's entries for cash flow checks. It sums the net local and per-currency
 * original amounts on cash and profit-and-loss accounts, and sums the main and supplementary cash
 * flow amounts assigned to entries. It also counts entries by category and packs everything into a
 * Result. Entries are read directly from the passed voucher object in a single pass, without
 * querying storage. Budget-type accounts are skipped entirely, entries without an account only
 * feed the main cash flow totals, and the localSet flag decides whether cash-account entries also
 * feed the cash flow and profit-and-loss sums.
 */
package kd.fi.gl.formplugin.voucher.cashflow;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLUtil;

public class DataEntityCalculator implements ICashflowInfo{
    /**
     * Returns every total in one Result, with amounts moved from entries to totals without
     * rounding; an empty entry collection gives zero totals, zero counts and empty maps.
     */
    @Override
    public Result calCfInfo(DynamicObject voucher,boolean localSet) {
        // The amt sums are net debit minus credit of cash or profit-and-loss entries, and the used
        // sums are signed cash flow amounts; for example, cash entries with debit 100 and credit
        // 30 leave cashtotalamt at 70.
        BigDecimal cashtotalamt = BigDecimal.ZERO;
        BigDecimal pltotalamt = BigDecimal.ZERO;
        BigDecimal cashtotalused = BigDecimal.ZERO;
        BigDecimal pltotalused = BigDecimal.ZERO;
        // 各个币别的密代使用数
        Map<Long, BigDecimal> oriCashtotalamtMap = new HashMap(4);
        // The amt maps are keyed by the entry's own currency id, while the used maps are keyed by
        // the main cash flow currency id, so the two kinds of map can hold different keys for the
        // same entry.
        Map<Long, BigDecimal> oriPltotalamtMap = new HashMap(4);
        Map<Long, BigDecimal> oriCashtotalusedMap = new HashMap(4);
        Map<Long, BigDecimal> oriPltotalusedMap = new HashMap(4);
        int cashCount = 0;
        int plCount = 0;
        int nnCount = 0;
        boolean hasSupp = false;
        // Caches the profit-and-loss test per account id, so GLUtil.isPLAcct runs once per
        // distinct account even when many entries share it.
        Map<Long,Boolean> plAcctMap = new HashMap<>();
        // Template vouchers keep their entries under a different collection key; every other
        // entity type is read from "entries".
        String entryKey = "gl_templatevoucher".equals(voucher.getDataEntityType().getName()) ? "voucherentity" : "entries";
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entries) {
            DynamicObject acct = entry.getDynamicObject("account");
            // 现金流量原币id
            long cfOriCurrencyId = getCFOriCurrencyId(entry);
            long currencyId = entry.getLong("currency.id");
            // Starts from the running original-currency total for this entry's cash flow currency,
            // or zero on first sight; it is written back only when the entry has a main cash flow
            // item.
            BigDecimal oriCashtotalused = oriCashtotalusedMap.getOrDefault(cfOriCurrencyId,BigDecimal.ZERO);
            // An entry without an account still adds its main cash flow amount to the used totals,
            // but it is left out of every count, every amount total and the hasSupp check.
            if(acct == null) {
                DynamicObject mainCF = entry.getDynamicObject("maincfitem");
                if (mainCF != null) {
                    BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
                    BigDecimal mainOriCfamt = entry.getBigDecimal("maincforiamount");
                    // A main item whose direction is "o" subtracts its amount and any other
                    // direction adds it; for example, an "o" item of 50 and another item of 80
                    // leave cashtotalused at 30.
                    if ("o".equals(mainCF.getString("direction"))) {
                        cashtotalused = cashtotalused.subtract(mainCfamt);
                        oriCashtotalused = oriCashtotalused.subtract(mainOriCfamt);
                    } else {
                        cashtotalused = cashtotalused.add(mainCfamt);
                        oriCashtotalused = oriCashtotalused.add(mainOriCfamt);
                    }
                    oriCashtotalusedMap.put(cfOriCurrencyId,oriCashtotalused);
                }
            } else if (!AccountType.isBudgetType(acct.getLong("accounttype_id"))) {
                // A cash account always raises cashCount and the net cash amounts; local debit 100
                // with credit 0 adds 100 to cashtotalamt, and its original debit minus credit goes
                // to the map entry for its currency.
                if (GLUtil.isCashAcct(acct)) {
                    BigDecimal oriCashtotalamt = oriCashtotalamtMap.getOrDefault(currencyId,BigDecimal.ZERO);
                    cashCount++;
                    BigDecimal drLoc = entry.getBigDecimal("debitlocal");
                    BigDecimal crLoc = entry.getBigDecimal("creditlocal");
                    cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
                    BigDecimal drOri = entry.getBigDecimal("debitori");
                    BigDecimal crOri = entry.getBigDecimal("creditori");
                    oriCashtotalamt = oriCashtotalamt.add(drOri).subtract(crOri);
                    oriCashtotalamtMap.put(currencyId,oriCashtotalamt);
                    // When localSet is false the cash entry stops here, so its cash flow and
                    // supplementary amounts are not gathered; when it is true the entry continues
                    // like any other account entry.
                    if(!localSet){
                        continue;
                    }
                }
                BigDecimal oriPltotalused;
                // 计算密代使用数
                // 主现金流量
                DynamicObject mainCF = entry.getDynamicObject("maincfitem");
                if (mainCF != null) {
                    BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
                    BigDecimal mainCfOriamt = entry.getBigDecimal("maincforiamount");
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
                BigDecimal suppCfamt = entry.getBigDecimal("suppcfamount");
                BigDecimal suppCfOriamt = entry.getBigDecimal("suppcforiamount");
                // Supplementary amounts are added without any direction check, and they are
                // recorded even when the entry has no supplementary item.
                pltotalused = pltotalused.add(suppCfamt);
                oriPltotalused = oriPltotalusedMap.getOrDefault(cfOriCurrencyId,BigDecimal.ZERO);
                oriPltotalused = oriPltotalused.add(suppCfOriamt);
                oriPltotalusedMap.put(cfOriCurrencyId,oriPltotalused);
                boolean isPLAcct;
                BigDecimal oriPltotalamt;
                // 计算损益类本位币与原币发生额
                if(plAcctMap.get(acct.getLong("id")) == null){
                    isPLAcct = GLUtil.isPLAcct(acct);
                    plAcctMap.put(acct.getLong("id"),isPLAcct);
                } else {
                    isPLAcct = plAcctMap.get(acct.getLong("id"));
                }
                // pltotalamt grows by debit minus credit, so a profit-and-loss entry with credit
                // 200 and debit 0 lowers it by 200.
                if (isPLAcct) {
                    plCount++;
                    BigDecimal drLoc = entry.getBigDecimal("debitlocal");
                    BigDecimal crLoc = entry.getBigDecimal("creditlocal");
                    pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
                    BigDecimal drOri = entry.getBigDecimal("debitori");
                    BigDecimal crOri = entry.getBigDecimal("creditori");
                    oriPltotalamt = oriPltotalamtMap.getOrDefault(currencyId,BigDecimal.ZERO);
                    oriPltotalamt  = oriPltotalamt.add(drOri).subtract(crOri);
                    oriPltotalamtMap.put(currencyId,oriPltotalamt);
                }
                // 判断是否有对方现金流量项目
                if (!hasSupp) {
                    if (entry.getDynamicObject("suppcfitem") != null) {
                        hasSupp = true;
                    }
                }
                // 计数非现金非损益分录数
                if (!GLUtil.isCashAcct(acct) && !isPLAcct) {
                    nnCount++;
                }
            }
        }
        // The local maps are handed to the Result by reference and replace its own empty maps.
        Result result = new Result();
        result.setCashCount(cashCount);
        result.setPlCount(plCount);
        result.setNnCount(nnCount);
        result.setCashtotalamt(cashtotalamt);
        result.setPltotalamt(pltotalamt);
        result.setCashtotalused(cashtotalused);
        result.setPltotalused(pltotalused);
        result.setOriCashtotalamtMap(oriCashtotalamtMap);
        result.setOriPltotalamtMap(oriPltotalamtMap);
        result.setOriCashtotalusedMap(oriCashtotalusedMap);
        result.setOriPltotalusedMap(oriPltotalusedMap);
        result.setHasSupp(hasSupp);
        return result;
    }

    /**
     * Reads the main cash flow currency id stored on the entry, which keys both used maps.
     */
    private long getCFOriCurrencyId(DynamicObject entry) {
        return entry.getLong("maincfcurrency_id");
    }

}

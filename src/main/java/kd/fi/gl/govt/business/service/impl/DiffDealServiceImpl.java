/*
 * Each voucher entry whose account falls in an income, expense, budget income or budget expense
 * class gets one stored difference record. Users, or a batch preset, match those differences with
 * difference item lines. synDiffDeal rebuilds records from saved vouchers, and loadDiffDealInfo
 * turns records into VOs with totals and lists the other entries as counterparts. mockPreset fills
 * each unmatched gap with a default item without saving, while preset and diffDesign persist lines
 * through save. Reads go through records(), and totals() recomputes sums from target() and each
 * VO's matched amount.
 */
package kd.fi.gl.govt.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.govt.business.service.IDiffDealService;
import kd.fi.gl.govt.business.vo.DiffDealLineVO;
import kd.fi.gl.govt.business.vo.DiffDealResult;
import kd.fi.gl.govt.business.vo.DiffDealVO;
import kd.fi.gl.govt.enums.DiffTypeEnum;

/**
 * 政府会计差异处理服务。
 * <p>凭证上科目属于收入、费用、预算收入、预算支出类的分录计入差异（政府会计科目编码首位 4、5、6、7），
 * 每行一条差异明细记录（gl_govdiffrecord）。一行分录的差异值按本位币金额计：收入类贷方为正，
 * 费用/支出类借方为正；财务方计正、预算方计负：收入差异 = 财务收入 - 预算收入，支出差异 = 财务费用 - 预算支出。
 * 记录上指定的差异项按借贷标识合计为已匹配金额，差异减已匹配为未匹配金额。
 * <p>差异状态 diffstatus：0 未指定，1 已预设，2 已指定。
 */
public class DiffDealServiceImpl implements IDiffDealService {

    /**
     * Entity holding one difference record per counted voucher entry; its item lines live in the
     * ENTRY collection.
     */
    private static final String RECORD = "gl_govdiffrecord";

    private static final String ENTRY = "entryentity";

    /**
     * Values stored in diffstatus; save falls back to STATUS_NONE when a record ends with no item
     * lines.
     */
    private static final String STATUS_NONE = "0";

    private static final String STATUS_PRESET = "1";

    private static final String STATUS_DESIGNED = "2";

    @Override
    public void synDiffDeal(Set<Long> vchIds, Set<Long> removedVchIds) {
        // Deletes records for both sets together before rebuilding, so a re-synced voucher never
        // keeps stale records beside new ones, and removed vouchers simply lose theirs. An empty
        // union skips the delete.
        Set<Long> all = new HashSet<>(vchIds);
        all.addAll(removedVchIds);
        if (!all.isEmpty()) {
            DeleteServiceHelper.delete(RECORD, new QFilter("voucher", "in", all).toArray());
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Long vchId : vchIds) {
            // A voucher that no longer loads is skipped; its old records were already removed by
            // the delete above.
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(vchId, "gl_voucher");
            if (voucher == null) {
                continue;
            }
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                DynamicObject account = entry.getDynamicObject("account");
                // Entries with no account, or with an account outside the four counted classes,
                // get no record.
                if (typeOf(account) == null) {
                    continue;
                }
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
                record.set("billno", voucher.getString("billno"));
                record.set("voucher", voucher.getPkValue());
                record.set("org", idOf(voucher.get("org")));
                record.set("booktype", idOf(voucher.get("booktype")));
                record.set("period", idOf(voucher.get("period")));
                record.set("bookeddate", voucher.getDate("bookeddate"));
                record.set("localcur", idOf(voucher.get("localcur")));
                record.set("vchentry", entry.getPkValue());
                record.set("account", account.getPkValue());
                record.set("currency", idOf(entry.get("currency")));
                // The direction chooses which side is stored: "1" keeps the debit amounts,
                // anything else the credit ones, with null amounts read as zero.
                String dc = entryDc(entry);
                record.set("entrydc", dc);
                record.set("amount", "1".equals(dc) ? amount(entry, "debitori") : amount(entry, "creditori"));
                record.set("amountlocal", "1".equals(dc) ? amount(entry, "debitlocal") : amount(entry, "creditlocal"));
                // New records start unmatched, with matchamt zero, status none, not locked and no
                // item lines.
                record.set("difftype", typeOf(account).getValue());
                record.set("matchamt", BigDecimal.ZERO);
                record.set("diffstatus", STATUS_NONE);
                record.set("islock", false);
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    @Override
    public DiffDealResult loadDiffDealInfo(Long voucherId) {
        DynamicObject[] records = records(voucherId);
        // With no records the call fails instead of returning zero totals, which also stops
        // mockPreset and preset for unsynced vouchers.
        if (records.length == 0) {
            return DiffDealResult.fail(ResManager.loadKDString("未同步差异明细记录，不允许设置差异项。",
                    "DiffDealServiceImpl_0", "fi-gl-business"));
        }
        DiffDealResult result = totalsOf(records);
        // Counterparts are read from the saved voucher at call time, not from the records.
        result.setCheckVOs(checkVOs(voucherId));
        return result;
    }

    @Override
    public DiffDealResult mockPreset(Long voucherId) {
        DiffDealResult result = loadDiffDealInfo(voucherId);
        if (!result.isSuccess()) {
            return result;
        }
        // The first counterpart entry is used for every new line; with no counterparts, each line
        // points at the difference entry itself.
        DiffDealVO check = result.getCheckVOs().isEmpty() ? null : result.getCheckVOs().get(0);
        for (DiffDealVO vo : result.getDiffVOs()) {
            // Example: a financial income entry with local credit 100 has target 100. With lines
            // already matching 30, unmatched is 70, and a line covering 70 is added.
            BigDecimal unmatched = target(vo).subtract(vo.getMatchAmt());
            if (unmatched.signum() == 0) {
                continue;
            }
            DynamicObject item = defaultItem(vo.getDiffType());
            // With no default item found, the line has no item id and takes the direction of the
            // OTHER type.
            DiffTypeEnum itemType = item == null ? DiffTypeEnum.OTHER : DiffTypeEnum.getEnumByType(item.getString("difftype"));
            // An item whose type has direction "-1" gets the negated gap, and toVO negates "-1"
            // lines again when summing: a gap of 70 is stored as -70 and counted back as 70.
            BigDecimal diffAmt = "-1".equals(itemType.getDc()) ? unmatched.negate() : unmatched;
            DiffDealVO counter = check == null ? vo : check;
            vo.addLineVO(new DiffDealLineVO(vo.getDiffDealId(), counter.getVchEntryId(), counter.getAccountId(),
                    counter.getCurrencyId(), item == null ? null : (Long) item.getPkValue(), itemType.getDc(),
                    counter.getAmount(), counter.getAmountlocal(), diffAmt, vo.getDiffType()));
            // Marks the record fully matched in memory only; totals() then reports zero unmatched
            // amounts for the whole result.
            vo.setMatchAmt(target(vo));
        }
        totals(result);
        return result;
    }

    @Override
    public DiffDealResult diffDesign(Long voucherId, List<DiffDealVO> diffDealVOs, boolean isLock) {
        // User-designated items are saved with status designated, and isLock is stored as given.
        return save(voucherId, diffDealVOs, isLock, STATUS_DESIGNED);
    }

    @Override
    public int preset(Set<Long> vchIds, boolean coverDesigned) {
        int count = 0;
        for (Long vchId : vchIds) {
            // Skips vouchers with nothing to match and, unless coverDesigned is true, vouchers
            // whose records already have item lines. Since && binds tighter than ||, the second
            // test is (!coverDesigned && isDesign).
            if (!isCanDesign(vchId) || !coverDesigned && isDesign(vchId)) {
                continue;
            }
            DiffDealResult mock = mockPreset(vchId);
            // Presets are saved unlocked with status preset; a voucher counts only when both the
            // mock and the save succeed.
            if (mock.isSuccess() && save(vchId, mock.getDiffVOs(), false, STATUS_PRESET).isSuccess()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isCanDesign(Long voucherId) {
        DynamicObject[] records = records(voucherId);
        if (records.length == 0) {
            return false;
        }
        DiffDealResult result = totalsOf(records);
        // Example: financial income 100 and budget income 100, both on the credit side, give +100
        // and -100, so the income difference is 0. Unless expenses differ, the voucher needs no
        // design.
        return result.getInDiffAmt().signum() != 0 || result.getOutDiffAmt().signum() != 0;
    }

    /** 差异记录转为差异 VO，并汇总差异金额 */
    private DiffDealResult totalsOf(DynamicObject[] records) {
        DiffDealResult result = new DiffDealResult();
        List<DiffDealVO> diffVOs = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            diffVOs.add(toVO(record));
        }
        result.setDiffVOs(diffVOs);
        totals(result);
        return result;
    }

    @Override
    public boolean isDesign(Long voucherId) {
        for (DynamicObject record : records(voucherId)) {
            // Any record with at least one item line counts, whether its lines came from a preset
            // or a user design; a voucher with no records gives false.
            if (!record.getDynamicObjectCollection(ENTRY).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDiffPropChange(DynamicObjectCollection entries) {
        // Builds, for the counted entries now present, keys of entry id to account|direction|local
        // amount, and the same keys from the stored records, then compares the two maps. Any
        // added, removed or altered counted entry makes them differ.
        Map<Long, String> current = new HashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject account = entry.getDynamicObject("account");
            if (typeOf(account) != null) {
                String dc = entryDc(entry);
                BigDecimal local = "1".equals(dc) ? amount(entry, "debitlocal") : amount(entry, "creditlocal");
                current.put(entry.getLong("id"), key(account.getPkValue(), dc, local));
            }
        }
        DynamicObject voucher = entries.getParent();
        Map<Long, String> synced = new HashMap<>();
        // An unsaved voucher, or entries without a parent, compares against an empty map, so any
        // counted entry reports a change.
        if (voucher != null && voucher.getPkValue() != null) {
            for (DynamicObject record : records(voucher.getLong("id"))) {
                synced.put(record.getLong("vchentry"), key(idOf(record.get("account")), record.getString("entrydc"),
                        record.getBigDecimal("amountlocal")));
            }
        }
        return !current.equals(synced);
    }

    private DiffDealResult save(Long voucherId, List<DiffDealVO> diffDealVOs, boolean isLock, String status) {
        List<DynamicObject> records = new ArrayList<>(diffDealVOs.size());
        for (DiffDealVO vo : diffDealVOs) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(vo.getDiffDealId(), RECORD);
            // Each record must still exist and belong to this voucher. One mismatch fails the
            // whole call before anything is written, since saving happens only after the loop.
            if (record == null || !Objects.equals(idOf(record.get("voucher")), voucherId)) {
                return DiffDealResult.fail(ResManager.loadKDString("凭证数据已发生变动，请关闭界面后重试。",
                        "DiffDealServiceImpl_1", "fi-gl-business"));
            }
            DynamicObjectCollection lines = record.getDynamicObjectCollection(ENTRY);
            // Existing lines are replaced, not merged: the VO's lines are the complete new set.
            lines.clear();
            for (DiffDealLineVO lineVO : vo.getLineVOs()) {
                DynamicObject line = lines.addNew();
                line.set("cvchentry", lineVO.getcVchEntryId());
                line.set("caccount", zeroAsNull(lineVO.getcAccountId()));
                line.set("ccurrency", zeroAsNull(lineVO.getCcurrencyId()));
                line.set("diffitem", zeroAsNull(lineVO.getDiffItemId()));
                line.set("itemdc", lineVO.getItemDc());
                line.set("camount", lineVO.getcAmount());
                line.set("clocamount", lineVO.getcLocAmount());
                line.set("diffamt", lineVO.getDiffAmt());
            }
            record.set("matchamt", vo.getMatchAmt());
            // A record left with no lines goes back to status none, whatever status was requested.
            record.set("diffstatus", lines.isEmpty() ? STATUS_NONE : status);
            record.set("islock", isLock);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return new DiffDealResult();
    }

    /**
     * Loads one voucher's records with their item lines, sorted by the vchentry id value.
     */
    private static DynamicObject[] records(Long voucherId) {
        return BusinessDataServiceHelper.load(RECORD, "id,voucher,vchentry,account,currency,localcur,entrydc,amount,amountlocal,difftype,matchamt,diffstatus,islock,"
                + "entryentity.cvchentry,entryentity.caccount,entryentity.ccurrency,entryentity.diffitem,entryentity.itemdc,"
                + "entryentity.camount,entryentity.clocamount,entryentity.diffamt",
                new QFilter("voucher", "=", voucherId).toArray(), "vchentry");
    }

    private static DiffDealVO toVO(DynamicObject record) {
        DiffDealVO vo = new DiffDealVO();
        vo.setDiffDealId(record.getLong("id"));
        vo.setVoucherId(idOf(record.get("voucher")));
        vo.setVchEntryId(record.getLong("vchentry"));
        vo.setAccountId(idOf(record.get("account")));
        vo.setCurrencyId(idOf(record.get("currency")));
        vo.setLocalcurId(idOf(record.get("localcur")));
        vo.setEntryDC(record.getString("entrydc"));
        vo.setAmount(record.getBigDecimal("amount"));
        vo.setAmountlocal(record.getBigDecimal("amountlocal"));
        vo.setDiffType(DiffTypeEnum.getEnumByType(record.getString("difftype")));
        // The matched amount sums line amounts with "-1" lines negated: a line of 50 with
        // direction "1" and one of 20 with direction "-1" give 30.
        BigDecimal matched = BigDecimal.ZERO;
        for (DynamicObject line : record.getDynamicObjectCollection(ENTRY)) {
            BigDecimal diffAmt = line.getBigDecimal("diffamt");
            String itemDc = line.getString("itemdc");
            matched = matched.add("-1".equals(itemDc) ? diffAmt.negate() : diffAmt);
            vo.addLineVO(new DiffDealLineVO(vo.getDiffDealId(), line.getLong("cvchentry"), idOf(line.get("caccount")),
                    idOf(line.get("ccurrency")), idOf(line.get("diffitem")), itemDc, line.getBigDecimal("camount"),
                    line.getBigDecimal("clocamount"), diffAmt, vo.getDiffType()));
        }
        vo.setMatchAmt(matched);
        return vo;
    }

    /** 收入、支出差异合计及其未匹配金额 */
    private static void totals(DiffDealResult result) {
        // Records are split by income or expense class only. Financial and budget records of the
        // same class add together, with their signs already set by target().
        BigDecimal in = BigDecimal.ZERO;
        BigDecimal out = BigDecimal.ZERO;
        BigDecimal inMatched = BigDecimal.ZERO;
        BigDecimal outMatched = BigDecimal.ZERO;
        for (DiffDealVO vo : result.getDiffVOs()) {
            if (isIn(vo.getDiffType())) {
                in = in.add(target(vo));
                inMatched = inMatched.add(vo.getMatchAmt());
            } else {
                out = out.add(target(vo));
                outMatched = outMatched.add(vo.getMatchAmt());
            }
        }
        result.setInDiffAmt(in);
        result.setOutDiffAmt(out);
        result.setInDiffNAmt(in.subtract(inMatched));
        result.setOutDiffNAmt(out.subtract(outMatched));
    }

    /** 差异分录计入差异的金额：财务方正、预算方负；收入类贷方、费用/支出类借方为正 */
    private static BigDecimal target(DiffDealVO vo) {
        // Examples: FI_OUT debit 100 gives 100, BG_OUT debit 100 gives -100, and FI_IN debit 100
        // gives -100. A direction other than "1" or "-1" counts as the negative side.
        boolean positiveSide = isIn(vo.getDiffType()) ? "-1".equals(vo.getEntryDC()) : "1".equals(vo.getEntryDC());
        BigDecimal amount = positiveSide ? vo.getAmountlocal() : vo.getAmountlocal().negate();
        boolean budget = vo.getDiffType() == DiffTypeEnum.BG_IN || vo.getDiffType() == DiffTypeEnum.BG_OUT;
        return budget ? amount.negate() : amount;
    }

    private static boolean isIn(DiffTypeEnum type) {
        // Income means the financial and budget income types; every other type, including any
        // beyond the four, falls into the expense sums in totals.
        return type == DiffTypeEnum.FI_IN || type == DiffTypeEnum.BG_IN;
    }

    /** 可对照的凭证行：凭证上不计入差异的分录 */
    private static List<DiffDealVO> checkVOs(Long voucherId) {
        List<DiffDealVO> checkVOs = new ArrayList<>();
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
        if (voucher == null) {
            return checkVOs;
        }
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject account = entry.getDynamicObject("account");
            // Entries without an account are left out, as are counted ones; counterpart VOs carry
            // no record id or difference type.
            if (account == null || typeOf(account) != null) {
                continue;
            }
            String dc = entryDc(entry);
            DiffDealVO vo = new DiffDealVO();
            vo.setVoucherId(voucherId);
            vo.setVchEntryId(entry.getLong("id"));
            vo.setAccountId((Long) account.getPkValue());
            vo.setCurrencyId(idOf(entry.get("currency")));
            vo.setEntryDC(dc);
            vo.setAmount("1".equals(dc) ? amount(entry, "debitori") : amount(entry, "creditori"));
            vo.setAmountlocal("1".equals(dc) ? amount(entry, "debitlocal") : amount(entry, "creditlocal"));
            checkVOs.add(vo);
        }
        return checkVOs;
    }

    /** 差异类型的默认差异项：该类型编码最小的明细差异项，没有时取“其他”类的 */
    private static DynamicObject defaultItem(DiffTypeEnum type) {
        for (DiffTypeEnum candidate : new DiffTypeEnum[] {type, DiffTypeEnum.OTHER}) {
            DynamicObject[] items = BusinessDataServiceHelper.load("gl_diffitem", "id,difftype",
                    new QFilter[] {new QFilter("difftype", "=", candidate.getValue()), new QFilter("isleaf", "=", true)}, "number");
            if (items.length > 0) {
                return items[0];
            }
        }
        return null;
    }

    /** 科目的差异类型：政府会计科目编码首位 4 收入、5 费用、6 预算收入、7 预算支出，其余不计入差异 */
    private static DiffTypeEnum typeOf(DynamicObject account) {
        String number = account == null ? "" : account.getString("number");
        // A null account or empty number maps to a blank, which falls to the default and yields
        // null. Only the first character decides, so numbers 4001 and 41 both give FI_IN.
        switch (number.isEmpty() ? ' ' : number.charAt(0)) {
            case '4':
                return DiffTypeEnum.FI_IN;
            case '5':
                return DiffTypeEnum.FI_OUT;
            case '6':
                return DiffTypeEnum.BG_IN;
            case '7':
                return DiffTypeEnum.BG_OUT;
            default:
                return null;
        }
    }

    /** 分录借贷方向：有借方金额为 "1"，否则 "-1" */
    private static String entryDc(DynamicObject entry) {
        // A stored entrydc of "1" or "-1" wins; any other value falls back to the local debit
        // test, so a zero-amount entry gets "-1".
        String dc = entry.getString("entrydc");
        if ("1".equals(dc) || "-1".equals(dc)) {
            return dc;
        }
        return amount(entry, "debitlocal").signum() != 0 ? "1" : "-1";
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static String key(Object accountId, String dc, BigDecimal amountlocal) {
        // stripTrailingZeros makes 100.00 and 100 produce the same key text "100", so a difference
        // in scale alone does not register as a change.
        return accountId + "|" + dc + "|" + (amountlocal == null ? BigDecimal.ZERO : amountlocal).stripTrailingZeros().toPlainString();
    }

    private static Long idOf(Object value) {
        // Accepts a data object (using its primary key), a number or a numeric string; null stays
        // null, and a non-numeric value makes Long.valueOf throw NumberFormatException.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static Long zeroAsNull(Long id) {
        // Turns 0 or null into null, so saved lines hold an empty reference instead of id 0.
        return id == null || id == 0L ? null : id;
    }
}

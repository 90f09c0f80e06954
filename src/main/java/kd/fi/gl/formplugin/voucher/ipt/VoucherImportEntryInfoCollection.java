/*
 * Wraps the entry maps of one imported voucher as VoucherImportEntryInfo objects and supports a
 * two-step lookup. First the caller gathers the distinct non-blank account and main cash-flow item
 * numbers so it can resolve them in bulk. Then the resolved account info and item ids are written
 * back onto the entries. The list is filled once in the constructor, and afterwards only the
 * entries themselves are changed.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bd.business.vo.CashFlowItemVO;

/**
 * 一张导入凭证的分录
 */
public class VoucherImportEntryInfoCollection implements Iterable<VoucherImportEntryInfo> {

    /**
     * Entries keep the order of the input maps, and both iteration and the number sets follow that
     * order.
     */
    private final List<VoucherImportEntryInfo> entries = new ArrayList<>();

    public VoucherImportEntryInfoCollection(List<Map<String, Object>> entryMaps) {
        for (Map<String, Object> entryMap : entryMaps) {
            entries.add(new VoucherImportEntryInfo(entryMap));
        }
    }

    @Override
    public Iterator<VoucherImportEntryInfo> iterator() {
        return entries.iterator();
    }

    /**
     * 分录的科目编码
     */
    public Set<String> getAccountNumberSet() {
        return numberSet(VoucherImportEntryInfo::getAccountNumber);
    }

    /**
     * 分录的主表项目编码
     */
    public Set<String> getMainCFItemNumberSet() {
        return numberSet(VoucherImportEntryInfo::getMainCFItemNumber);
    }

    /**
     * Applies the extractor to each entry and skips null or blank results; the LinkedHashSet drops
     * duplicates but keeps first-seen order, so numbers "1001", "", "1001", "2202" give {"1001",
     * "2202"}.
     */
    private Set<String> numberSet(Function<VoucherImportEntryInfo, String> number) {
        Set<String> numbers = new LinkedHashSet<>();
        for (VoucherImportEntryInfo entry : entries) {
            if (StringUtils.isNotBlank(number.apply(entry))) {
                numbers.add(number.apply(entry));
            }
        }
        return numbers;
    }

    /**
     * 按科目编码设各分录的科目（没有查到的为空科目）
     */
    public void setAccountInfo(Map<String, VoucherImportAccountInfo> accountInfoByNumber) {
        for (VoucherImportEntryInfo entry : entries) {
            // A null map gives every entry a null account, and a number with no match in the map
            // also gives null.
            entry.setAccountInfo(accountInfoByNumber == null ? null : accountInfoByNumber.get(entry.getAccountNumber()));
        }
    }

    /**
     * 按主表项目编码设各分录的主表项目（没有查到的为 0）
     */
    public void setMainCFItemId(Map<String, CashFlowItemVO> itemByNumber) {
        for (VoucherImportEntryInfo entry : entries) {
            // Entries with a blank item number are left untouched and keep any id they already
            // had; a non-blank number with no match, or a null map, sets 0L.
            if (StringUtils.isNotBlank(entry.getMainCFItemNumber())) {
                CashFlowItemVO item = itemByNumber == null ? null : itemByNumber.get(entry.getMainCFItemNumber());
                entry.setMainCFItemId(item == null ? 0L : item.getId());
            }
        }
    }
}

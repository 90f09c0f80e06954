/*
 * Wraps a batch of imported voucher data maps, keeping the raw list and a VoucherImportInfo built
 * for each map in the same order; iteration goes over the wrapped vouchers.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 一批导入的凭证
 */
public class VoucherImportDataCollection implements Iterable<VoucherImportInfo> {

    private final List<Map<String, Object>> sourceDataList;

    private final List<VoucherImportInfo> vouchers = new ArrayList<>();

    public VoucherImportDataCollection(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
        // Wrappers are built once here; maps added to the source list later get none.
        for (Map<String, Object> sourceData : sourceDataList) {
            vouchers.add(new VoucherImportInfo(sourceData));
        }
    }

    @Override
    public Iterator<VoucherImportInfo> iterator() {
        return vouchers.iterator();
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}

/*
 * Checks an imported voucher's source type against a fixed set of allowed codes. Null is treated
 * as the empty code, which is itself allowed.
 */
package kd.fi.gl.voucher.importing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 导入凭证可保留的来源类型：手工录入、导入、外部系统、余额结转；其它来源类型导入后记为外部系统（8）
 */
public class VoucherImportSourcePolicy {

    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList("", "0", "2", "8", "c"));

    public boolean isAllowed(String sourceType) {
        return ALLOWED.contains(sourceType == null ? "" : sourceType);
    }
}

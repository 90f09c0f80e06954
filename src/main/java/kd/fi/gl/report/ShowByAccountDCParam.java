/*
 * Settings that ReportUtils.showRowDataByActDC reads: the org whose showbyaccountdc parameter is
 * checked, the amount-type suffixes and two maps of field prefixes. Each prefix is joined with
 * each suffix to name a row field, so prefix end with suffixes local and for gives endlocal and
 * endfor. Both maps are LinkedHashMaps, so pairs are processed in the order they were added.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按科目方向显示余额的参数：组织（取系统参数 showbyaccountdc）、科目表、金额类型（local/for/qty）、
 * 余额字段前缀与其方向字段
 */
public class ShowByAccountDCParam {

    private final Long orgId;
    private final long accountTableId;
    private Boolean mergeDebitAndCreditCol = Boolean.FALSE;
    /**
     * Empty by default, so no field is changed until suffixes are set. The setter stores the given
     * list itself.
     */
    private List<String> amountTypes = new ArrayList<>();
    private final Map<String, String> balAndDCFields = new LinkedHashMap<>();

    public ShowByAccountDCParam(Long orgId, long accountTableId) {
        this.orgId = orgId;
        this.accountTableId = accountTableId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Boolean getMergeDebitAndCreditCol() {
        return mergeDebitAndCreditCol;
    }

    public void setMergeDebitAndCreditCol(Boolean mergeDebitAndCreditCol) {
        this.mergeDebitAndCreditCol = mergeDebitAndCreditCol;
    }

    public List<String> getAmountTypes() {
        return amountTypes;
    }

    public void setAmountTypes(List<String> amountTypes) {
        this.amountTypes = amountTypes;
    }

    /** 余额字段前缀（如 end，加金额类型即 endlocal）及其方向字段 */
    public void addBalAndDCField(String balField, String dcField) {
        // A second call with the same balance prefix replaces its direction field.
        balAndDCFields.put(balField, dcField);
    }

    public Map<String, String> getBalAndDCFields() {
        return balAndDCFields;
    }

    /** 行上的科目字段（取其 _id） */
    private String accountField = "acct";

    /** 借、贷两列的余额字段前缀（如 begindebit、begincredit，加金额类型即 begindebitlocal） */
    private final Map<String, String> balFields = new LinkedHashMap<>();

    public String getAccountField() {
        return accountField;
    }

    public void setAccountField(String accountField) {
        this.accountField = accountField;
    }

    /**
     * Pairs a debit prefix with its credit prefix. Both columns must exist for an amount type
     * before that pair is rewritten.
     */
    public void addBalField(String debitField, String creditField) {
        balFields.put(debitField, creditField);
    }

    public Map<String, String> getBalFields() {
        return balFields;
    }
}

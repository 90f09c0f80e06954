/*
 * Serializable, mutable carrier for one balance row's carry-over data, filled through its setters.
 * Only org and book type can be read back here. The three multi-currency maps share the same
 * configuration keys, so one key ties together its currency and its debit and credit amounts.
 */
package kd.fi.gl.balancecarryover;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 余额结转：一行余额生成结转凭证所需的信息（余额、组织账簿、科目、维度、币别、期间与金额，公共维度，多本位币的币别和金额）
 */
public class BalanceCarryOverContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private long balanceId;
    private long orgId;
    private long bookTypeId;
    private long accountTableId;
    private long accountMasterId;
    private long assgrpId;
    private long currencyId;
    private long localCurrencyId;
    private long searchPeriodId;
    private long periodId;
    /**
     * The amount fields stay null until their setters are called.
     */
    private BigDecimal debitFor;
    private BigDecimal creditFor;
    private BigDecimal debitLocal;
    private BigDecimal creditLocal;
    /**
     * The list is positional, one slot per column in column order, so a missing value must be
     * added as 0 to keep later columns aligned.
     */
    private final List<Long> comassistIds = new ArrayList<>();
    private AssistDifferentMsgContext assistDifferentMsg;
    /**
     * LinkedHashMap keeps the keys in insertion order. Setting the same key again replaces the
     * earlier value.
     */
    private final Map<String, Long> mulCurrencyIds = new LinkedHashMap<>();
    private final Map<String, BigDecimal> debitMulCurAmounts = new LinkedHashMap<>();
    private final Map<String, BigDecimal> creditMulCurAmounts = new LinkedHashMap<>();

    public void setBalanceId(long balanceId) {
        this.balanceId = balanceId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public void setAccountMasterId(long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public void setLocalCurrencyId(long localCurrencyId) {
        this.localCurrencyId = localCurrencyId;
    }

    public void setSearchPeriodId(long searchPeriodId) {
        this.searchPeriodId = searchPeriodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = debitFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = creditFor;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = debitLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = creditLocal;
    }

    /**
     * 按栏位顺序加入公共维度值（无时为 0）
     */
    public void addComassistId(long comassistId) {
        comassistIds.add(comassistId);
    }

    public void setAssistDifferentMsg(AssistDifferentMsgContext assistDifferentMsg) {
        this.assistDifferentMsg = assistDifferentMsg;
    }

    /**
     * 多本位币：本位币配置编码对应的币别
     */
    public void setMulCurrencyId(String mulCurKey, long currencyId) {
        // A repeated mulCurKey overwrites the currency stored before, without affecting the amount
        // maps.
        mulCurrencyIds.put(mulCurKey, currencyId);
    }

    public void setDebitMulCurAmount(String mulCurKey, BigDecimal amount) {
        debitMulCurAmounts.put(mulCurKey, amount);
    }

    public void setCreditMulCurAmount(String mulCurKey, BigDecimal amount) {
        creditMulCurAmounts.put(mulCurKey, amount);
    }
}

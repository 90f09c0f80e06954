/*
 * Carries the outcome of a cash flow calculation. It holds the net local and per-currency amounts
 * on cash and profit-and-loss entries, the signed main and summed supplementary cash flow usage,
 * entry counts per category, and whether any supplementary item was found. Calculators fill it
 * through setters after one pass over the entries, and callers read it through getters. The fields
 * are package-visible, so code in the same package can also read them directly.
 */
package kd.fi.gl.formplugin.voucher.cashflow;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A fresh instance holds zero amounts, zero counts, empty maps and hasSupp false, so a field that
 * is never set does not read as null.
 */
public class Result{
    BigDecimal cashtotalamt;
    BigDecimal pltotalamt;
    BigDecimal cashtotalused;
    BigDecimal pltotalused;

    // 各个币别的密代使用数
    Map<Long, BigDecimal> oriCashtotalamtMap;
    /**
     * Map keys are currency ids; the amt maps use each entry's own currency and the used maps use
     * the main cash flow currency.
     */
    Map<Long, BigDecimal> oriPltotalamtMap;
    Map<Long, BigDecimal> oriCashtotalusedMap;
    Map<Long, BigDecimal> oriPltotalusedMap;
    /**
     * Counts of cash entries, profit-and-loss entries, and entries on neither kind of account;
     * entries on budget accounts are in none of them.
     */
    int cashCount;
    int plCount;
    int nnCount;
    /**
     * The constructor leaves this at Java's default of false.
     */
    boolean hasSupp;
    public Result(){
        cashtotalamt = BigDecimal.ZERO;
        pltotalamt = BigDecimal.ZERO;
        cashtotalused = BigDecimal.ZERO;
        pltotalused = BigDecimal.ZERO;
        oriCashtotalamtMap = new HashMap(4);
        oriPltotalamtMap = new HashMap(4);
        oriCashtotalusedMap = new HashMap(4);
        oriPltotalusedMap = new HashMap(4);
        cashCount = 0;
        plCount = 0;
        nnCount = 0;
    }

    public BigDecimal getCashtotalamt() {
        return cashtotalamt;
    }

    public void setCashtotalamt(BigDecimal cashtotalamt) {
        this.cashtotalamt = cashtotalamt;
    }

    public BigDecimal getPltotalamt() {
        return pltotalamt;
    }

    public void setPltotalamt(BigDecimal pltotalamt) {
        this.pltotalamt = pltotalamt;
    }

    public BigDecimal getCashtotalused() {
        return cashtotalused;
    }

    public void setCashtotalused(BigDecimal cashtotalused) {
        this.cashtotalused = cashtotalused;
    }

    public BigDecimal getPltotalused() {
        return pltotalused;
    }

    public void setPltotalused(BigDecimal pltotalused) {
        this.pltotalused = pltotalused;
    }

    public Map<Long, BigDecimal> getOriCashtotalamtMap() {
        return oriCashtotalamtMap;
    }

    /**
     * The setters keep the given map itself, so later changes to the caller's map show through the
     * getter.
     */
    public void setOriCashtotalamtMap(Map<Long, BigDecimal> oriCashtotalamtMap) {
        this.oriCashtotalamtMap = oriCashtotalamtMap;
    }

    public Map<Long, BigDecimal> getOriPltotalamtMap() {
        return oriPltotalamtMap;
    }

    public void setOriPltotalamtMap(Map<Long, BigDecimal> oriPltotalamtMap) {
        this.oriPltotalamtMap = oriPltotalamtMap;
    }

    public Map<Long, BigDecimal> getOriCashtotalusedMap() {
        return oriCashtotalusedMap;
    }

    public void setOriCashtotalusedMap(Map<Long, BigDecimal> oriCashtotalusedMap) {
        this.oriCashtotalusedMap = oriCashtotalusedMap;
    }

    public Map<Long, BigDecimal> getOriPltotalusedMap() {
        return oriPltotalusedMap;
    }

    public void setOriPltotalusedMap(Map<Long, BigDecimal> oriPltotalusedMap) {
        this.oriPltotalusedMap = oriPltotalusedMap;
    }

    public int getCashCount() {
        return cashCount;
    }

    public void setCashCount(int cashCount) {
        this.cashCount = cashCount;
    }

    public int getPlCount() {
        return plCount;
    }

    public void setPlCount(int plCount) {
        this.plCount = plCount;
    }

    public int getNnCount() {
        return nnCount;
    }

    public void setNnCount(int nnCount) {
        this.nnCount = nnCount;
    }

    public boolean isHasSupp() {
        return hasSupp;
    }

    public void setHasSupp(boolean hasSupp) {
        this.hasSupp = hasSupp;
    }
}

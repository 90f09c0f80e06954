/*
 * Mutable outcome of a difference-handling run: a success flag with a message, four amounts, and
 * two lists of DiffDealVO (entries counted in the difference and entries offered for comparison).
 * A result made with new starts as a success with zero amounts and empty lists, and its setters
 * then fill it; fail() is the only way to mark a failure.
 */
package kd.fi.gl.govt.business.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 差异处理结果：成功与否及提示，凭证的收入/支出差异合计与未匹配金额、差异分录和可对照的凭证行
 */
public class DiffDealResult {

    /**
     * There is no setter for success or message, so a result counts as successful unless it was
     * built by fail.
     */
    private boolean success = true;

    private String message;

    /**
     * The four amounts start at BigDecimal.ZERO instead of null, so a getter returns null only if
     * a setter stored null.
     */
    private BigDecimal inDiffAmt = BigDecimal.ZERO;

    private BigDecimal outDiffAmt = BigDecimal.ZERO;

    private BigDecimal inDiffNAmt = BigDecimal.ZERO;

    private BigDecimal outDiffNAmt = BigDecimal.ZERO;

    /**
     * Both lists start empty and mutable; the setters replace the reference without copying, so
     * the caller's list becomes the one held here.
     */
    private List<DiffDealVO> diffVOs = new ArrayList<>();

    private List<DiffDealVO> checkVOs = new ArrayList<>();

    /**
     * The failed result keeps zero amounts and empty lists, so a caller reading totals after a
     * failure gets zeros rather than nulls.
     */
    public static DiffDealResult fail(String message) {
        DiffDealResult result = new DiffDealResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public BigDecimal getInDiffAmt() {
        return inDiffAmt;
    }

    public void setInDiffAmt(BigDecimal inDiffAmt) {
        this.inDiffAmt = inDiffAmt;
    }

    public BigDecimal getOutDiffAmt() {
        return outDiffAmt;
    }

    public void setOutDiffAmt(BigDecimal outDiffAmt) {
        this.outDiffAmt = outDiffAmt;
    }

    public BigDecimal getInDiffNAmt() {
        return inDiffNAmt;
    }

    public void setInDiffNAmt(BigDecimal inDiffNAmt) {
        this.inDiffNAmt = inDiffNAmt;
    }

    public BigDecimal getOutDiffNAmt() {
        return outDiffNAmt;
    }

    public void setOutDiffNAmt(BigDecimal outDiffNAmt) {
        this.outDiffNAmt = outDiffNAmt;
    }

    public List<DiffDealVO> getDiffVOs() {
        return diffVOs;
    }

    public void setDiffVOs(List<DiffDealVO> diffVOs) {
        this.diffVOs = diffVOs;
    }

    /**
     * 可对照的凭证行：凭证上不计入差异的分录
     */
    public List<DiffDealVO> getCheckVOs() {
        return checkVOs;
    }

    public void setCheckVOs(List<DiffDealVO> checkVOs) {
        this.checkVOs = checkVOs;
    }
}

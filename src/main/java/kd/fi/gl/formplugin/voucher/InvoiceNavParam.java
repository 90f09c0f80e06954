/*
 * Carries a list of invoice recognition results, a cursor into that list and a text label per
 * invoice index, serialized and passed under PARAM_KEY. The navigation methods derive the total,
 * the next and previous availability, and the current result from the list and the cursor.
 */
package kd.fi.gl.formplugin.voucher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

public class InvoiceNavParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 传递此参数的键名
    public static final String PARAM_KEY = "invoiceNavParam";

    // 发票识别结果列表
    private List<InvoiceResult> invoiceResultList;

    // 当前发票下标（0-based）
    private int currentIndex;

    // 每张发票对应的单据标签，key=发票下标，value=标签名
    private Map<Integer, String> billLabels = new HashMap<>();

    /**
     * Neither the index nor the list is checked; an out-of-range index only shows up as a null
     * from currentResult.
     */
    public InvoiceNavParam(List<InvoiceResult> invoiceResultList, int currentIndex) {
        this.invoiceResultList = invoiceResultList;
        this.currentIndex = currentIndex;
    }

    public List<InvoiceResult> getInvoiceResultList() {
        return invoiceResultList;
    }

    public void setInvoiceResultList(List<InvoiceResult> invoiceResultList) {
        this.invoiceResultList = invoiceResultList;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getTotal() {
        return invoiceResultList == null ? 0 : invoiceResultList.size();
    }

    public boolean hasPrev() {
        return currentIndex > 0;
    }

    /**
     * Example: with three results, index 1 gives true and index 2 gives false; a null list gives
     * false.
     */
    public boolean hasNext() {
        return invoiceResultList != null && currentIndex < invoiceResultList.size() - 1;
    }

    /**
     * Returns null for a null list or an out-of-range index instead of throwing.
     */
    public InvoiceResult currentResult() {
        if (invoiceResultList != null && currentIndex >= 0 && currentIndex < invoiceResultList.size()) {
            return invoiceResultList.get(currentIndex);
        }
        return null;
    }

    /**
     * Labels are keyed by index; putting the same index again replaces the label, and labels are
     * not cleared when the list is replaced.
     */
    public void putBillLabel(int index, String label) {
        billLabels.put(index, label);
    }

    public String getBillLabel(int index) {
        return billLabels.get(index);
    }

    /**
     * Returns the live map, so changes made through it change this object.
     */
    public Map<Integer, String> getBillLabels() {
        return billLabels;
    }

    @Override
    public String toString() {
        return "InvoiceNavParam{currentIndex=" + currentIndex + ", total=" + getTotal() + '}';
    }
}

// Stand-in for the finance extension's service factory: the invoice viewing service of a bill's app (bills' invoices in entity fi_invoice, shown in form fi_invoiceview).
package kd.bos.ext.fi.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFactory {
    /** Calls a method of a service by name. */
    @SuppressWarnings("unchecked")
    public static Object invoke(String serviceName, String methodName, Object... args) {
        if ("ViewInvoiceService".equals(serviceName) && "getInvoiceResult".equals(methodName)) {
            return getInvoiceResult((String) args[0], (Map<String, List<Long>>) args[1]);
        }
        throw new UnsupportedOperationException("no service " + serviceName + "." + methodName);
    }

    /** One result a bill: its invoices' view, or an error when the bill has none. */
    private static List<InvoiceResult> getInvoiceResult(String appId, Map<String, List<Long>> billIds) {
        List<InvoiceResult> results = new ArrayList<>();
        for (Map.Entry<String, List<Long>> bills : billIds.entrySet()) {
            for (Long billId : bills.getValue()) {
                List<String> numbers = new ArrayList<>();
                QFilter filter = new QFilter("billtype", "=", bills.getKey()).and("billid", "=", billId);
                for (DynamicObject invoice : QueryServiceHelper.query("fi_invoice", "number", filter.toArray(), "number")) {
                    numbers.add(invoice.getString("number"));
                }
                FormShowParameter show = null;
                if (!numbers.isEmpty()) {
                    show = new FormShowParameter();
                    show.setFormId("fi_invoiceview");
                    show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    show.setCustomParam("invoices", numbers);
                }
                results.add(new InvoiceResult(bills.getKey(), billId, show, show == null ? "单据没有关联发票。" : null));
            }
        }
        return results;
    }
}

// Stand-in for the platform's dispatch to a service of another app: the invoice service (ViewInvoiceService.getInvoiceResult: a stored bill's invoices open in bos_invoiceview; a bill not stored fails).
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class DispatchService {
    private final String appId;

    public DispatchService(String appId) {
        this.appId = appId;
    }

    @SuppressWarnings("unchecked")
    public Object invoke(String factory, String serviceName, String methodName, Object[] args) {
        if ("ViewInvoiceService".equals(serviceName) && "getInvoiceResult".equals(methodName)) {
            List<InvoiceResult> results = new ArrayList<>();
            ((Map<String, List<Long>>) args[1]).forEach((entity, billIds) -> billIds.forEach(billId -> {
                if (host.Metadata.exists(entity) && host.Store.current().loadById(entity, billId) != null) {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("bos_invoiceview");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setCustomParam("entity", entity);
                    parameter.setCustomParam("billid", billId);
                    results.add(new InvoiceResult(entity, billId, parameter, null));
                } else {
                    results.add(new InvoiceResult(entity, billId, null, "单据不存在。"));
                }
            }));
            return results;
        }
        throw new UnsupportedOperationException("no service " + appId + "/" + serviceName + "." + methodName);
    }
}

// Stand-in for the platform's cross-tenant API dispatch: the general ledger's web API of another tenant, served on
// that tenant's store (loaded by the runner's tenant command). Paths /v2/gl/gl_voucher/...: query (data.filter:
// field -> value or values, pageNo, pageSize; rows of id, billno, billstatus, ispost, ischeck, sourcetenant), update
// (data: rows of id and the fields to set), and the status steps batchSubmit (A to B), batchAudit (B to C),
// batchCheck and batchPost (of audited vouchers) on data.id. Answers {status, data, message}; changes are printed.
package kd.bos.servicehelper.ctsy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CtsyApiDispatchServiceHelper {
    private static final String VOUCHER_API = "/v2/gl/gl_voucher/";

    public static Object invokeWebApi(String tenantId, String accountId, String apiUrl, Map<String, Object> body) {
        if (apiUrl == null || !apiUrl.startsWith(VOUCHER_API)) {
            return answer(false, null, "no web api " + apiUrl);
        }
        String api = apiUrl.substring(VOUCHER_API.length());
        // The call runs in this process against the named tenant's store, and accountId is never
        // used. The platform's dispatch instead calls the other tenant's web API remotely, for the
        // given account.
        return host.Store.using(host.Store.ofTenant(tenantId), () -> {
            Map<String, Object> answer = "query".equals(api) ? query(body) : change(api, body);
            if (!"query".equals(api)) {
                host.FormView.print("tenant " + tenantId + " api " + api + ": " + host.Values.format(answer.get("data"))
                    + (answer.get("message") == null ? "" : " " + answer.get("message")));
            }
            return answer;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> query(Map<String, Object> body) {
        Map<String, Object> data = (Map<String, Object>) body.get("data");
        List<QFilter> filters = new ArrayList<>();
        ((Map<String, Object>) data.get("filter")).forEach((field, value) ->
            filters.add(value instanceof Collection ? new QFilter(field, "in", value) : new QFilter(field, "=", value)));
        List<DynamicObject> vouchers = host.Store.current().load("gl_voucher", filters.toArray(new QFilter[0]));
        int pageSize = data.get("pageSize") == null ? vouchers.size() : ((Number) data.get("pageSize")).intValue();
        int pageNo = data.get("pageNo") == null ? 1 : ((Number) data.get("pageNo")).intValue();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject voucher : vouchers.subList(Math.min((pageNo - 1) * pageSize, vouchers.size()),
            Math.min(pageNo * pageSize, vouchers.size()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", voucher.getPkValue());
            for (String field : new String[] {"billno", "billstatus", "ispost", "ischeck"}) {
                row.put(field, voucher.get(field));
            }
            row.put("sourcetenant", voucher.getLong("sourcetenant_id"));
            rows.add(row);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("rows", rows);
        page.put("totalCount", vouchers.size());
        return answer(true, page, null);
    }

    /** update, or a status step: each voucher that can take it is changed and saved; the others are named as failed. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> change(String api, Map<String, Object> body) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if ("update".equals(api)) {
            rows.addAll((List<Map<String, Object>>) body.get("data"));
        } else {
            for (Object id : (Collection<Object>) ((Map<String, Object>) body.get("data")).get("id")) {
                rows.add(java.util.Collections.singletonMap("id", id));
            }
        }
        List<Object> success = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject voucher = host.Store.current().loadById("gl_voucher", row.get("id"));
            if (voucher != null && step(api, voucher, row)) {
                host.Store.current().save(voucher);
                success.add(voucher.getPkValue());
            } else {
                failed.add(row.get("id"));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("successIds", success);
        result.put("failIds", failed);
        return answer(failed.isEmpty(), result, failed.isEmpty() ? null : "not done for " + failed);
    }

    private static boolean step(String api, DynamicObject voucher, Map<String, Object> row) {
        String status = voucher.getString("billstatus");
        switch (api) {
            case "update":
                row.forEach((field, value) -> {
                    if (!"id".equals(field)) {
                        voucher.set(field, value);
                    }
                });
                return true;
            case "batchSubmit":
                return "A".equals(status) && set(voucher, "billstatus", "B");
            case "batchAudit":
                return "B".equals(status) && set(voucher, "billstatus", "C");
            case "batchCheck":
                return "C".equals(status) && set(voucher, "ischeck", "c");
            case "batchPost":
                return "C".equals(status) && set(voucher, "ispost", Boolean.TRUE);
            default:
                return false;
        }
    }

    private static boolean set(DynamicObject voucher, String field, Object value) {
        voucher.set(field, value);
        return true;
    }

    private static Map<String, Object> answer(boolean status, Object data, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("data", data);
        answer.put("message", message);
        return answer;
    }
}

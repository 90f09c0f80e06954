/*
 * Runs a named cash-flow init close or reopen operation on the gl_endinit record of each org in a
 * comma-separated list, for one book type. Orgs are processed one at a time, each looked up,
 * loaded and operated on separately, so a failed operation result on one org does not stop the
 * rest. An org with no record for the book type counts as a failure. The result carries the
 * success and failure counts, plus one "org name：reason" line per failed org.
 */
package kd.fi.gl.cashflow;

import java.util.HashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 现金流量批量结束初始化、反初始化：对各组织该账簿类型的账簿逐个执行操作（closeinitcashflow / anticloseinitcashflow），
 * 统计成功、失败数，并汇总失败组织的原因
 */
public class CashFlowInitExecutor {

    /**
     * This entity is queried per org and book type, and a loaded record of it is the target of
     * each operation.
     */
    private static final String ENDINIT = "gl_endinit";

    private CashFlowInitExecutor() {
    }

    /**
     * @param action     操作：closeinitcashflow 或 anticloseinitcashflow
     * @param orgIds     组织 id，逗号分隔
     * @param bookTypeId 账簿类型
     * @return successcount 成功数、faultcount 失败数、errormsg 失败原因（每个失败组织一行，全部成功时为空串）
     */
    public static HashMap<String, Object> batchInit(String action, String orgIds, long bookTypeId) {
        int success = 0;
        int fault = 0;
        StringBuilder errors = new StringBuilder();
        // Blank items are skipped, so "1,,2" counts two orgs. A non-numeric item makes parseLong
        // throw and ends the whole batch, leaving earlier orgs already processed.
        for (String orgId : orgIds.split(",")) {
            if (orgId.trim().isEmpty()) {
                continue;
            }
            long org = Long.parseLong(orgId.trim());
            // This query fetches only the id; the operation below runs on the fully loaded object.
            DynamicObject book = QueryServiceHelper.queryOne(ENDINIT, "id",
                    new QFilter[] {new QFilter("org", "=", org), new QFilter("bookstype", "=", bookTypeId)});
            String error;
            if (book == null) {
                error = "没有该账簿类型的账簿。";
            } else {
                DynamicObject target = BusinessDataServiceHelper.loadSingle(book.getLong("id"), ENDINIT);
                OperationResult result = OperationServiceHelper.executeOperate(action, ENDINIT, new DynamicObject[] {target}, OperateOption.create());
                // A null error marks success. Any failure message, even a null one, becomes text,
                // so the org is counted as failed.
                error = result.isSuccess() ? null : String.valueOf(result.getMessage());
            }
            if (error == null) {
                success++;
            } else {
                fault++;
                // The org name is looked up only for failures; if the org is not found, the raw id
                // text is shown instead.
                DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", org)});
                // A newline goes before every line except the first, so a single failure gives one
                // line with no leading break.
                errors.append(errors.length() == 0 ? "" : "\n").append(orgObj == null ? orgId : orgObj.getString("name")).append("：").append(error);
            }
        }
        HashMap<String, Object> result = new HashMap<>(4);
        result.put("successcount", success);
        result.put("faultcount", fault);
        result.put("errormsg", errors.toString());
        return result;
    }
}

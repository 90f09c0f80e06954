// Stand-in for the platform's dispatch to other apps' business services: the formula definitions, from the store; calls of general-ledger server services not in this project are recorded.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class DispatchServiceHelper {
    /** Server services of the general ledger that this project does not hold: their calls are recorded. */
    private static final List<String> RECORDED = java.util.Arrays.asList("fi/gl/AcccurrentTransRecordService.enable",
        "fi/gl/ReciprocalDataRepairService.repairByCondition", "fi/gl/ReciprocalDataRepairService.repairSelected");

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String name = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        if ("fi/gl/ReClassBalanceService.getFormulaDef".equals(name)) {
            return formulaDefs();
        }
        if (RECORDED.contains(name)) {
            // a general-ledger server service that is not in this project: the call is recorded (printed), with no answer
            host.FormView.print("service " + name + " " + host.Values.format(params));
            return null;
        }
        throw new UnsupportedOperationException("no business service " + name);
    }

    /**
     * The general ledger's formula definitions (entity gl_formuladef: number and its parameters in order) as the
     * service gives them: {"formula_def_list": "[{number, param: [{number}, ...]}, ...]"}.
     */
    private static String formulaDefs() {
        List<Map<String, Object>> defs = new ArrayList<>();
        for (DynamicObject def : host.Store.current().loadAll("gl_formuladef")) {
            List<Map<String, Object>> params = new ArrayList<>();
            for (DynamicObject param : def.getDynamicObjectCollection("param")) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("number", param.getString("number"));
                params.add(p);
            }
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("number", def.getString("number"));
            d.put("param", params);
            defs.add(d);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("formula_def_list", JSON.toJSONString(defs));
        return JSON.toJSONString(result);
    }
}

// Host part: the analysis host asks a button-permission extension (btnperm) whether the user may use a button of an analysis.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

final class Analysis {
    private Analysis() {
    }

    /**
     * btnperm PLUGIN APP BIZTAG FORM FILTER: the filter (JSON values of the report form FORM, or null) is serialized as the
     * analysis host hands it over ({"SerializedFilterString": Base64 of the report query parameter}); the plugin answers for the
     * export button; the answer and the custom parameters it set are printed.
     */
    static void buttonPermission(String pluginClass, String appId, String bizTag, String form, String filter) throws ReflectiveOperationException {
        String filterJson = null;
        if (!"null".equals(filter)) {
            ReportQueryParam param = new ReportQueryParam(new FilterInfo(Runner.object(Metadata.get(form), JSON.parseObject(filter))));
            Map<String, Object> wrapper = new LinkedHashMap<>();
            wrapper.put("SerializedFilterString", SerializationUtils.serializeToBase64(param));
            filterJson = JSON.toJSONString(wrapper);
        }
        com.kingdee.bos.qing.api.IBizBtnPermExtensionPlugin plugin = (com.kingdee.bos.qing.api.IBizBtnPermExtensionPlugin)
            Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        Map<String, Object> customParams = new LinkedHashMap<>();
        boolean allowed = plugin.hasPermission(RequestContext.get().getUserId(), appId, bizTag, "export", filterJson,
            com.kingdee.bos.qing.api.model.ButtonEnum.EXPORT, customParams);
        FormView.print("button permission: " + allowed + " custom params " + Values.format(customParams));
    }
}

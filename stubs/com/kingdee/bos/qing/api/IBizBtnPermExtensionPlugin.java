// Stand-in for the analysis host's button-permission extension: asked whether a user may use a button of an analysis.
package com.kingdee.bos.qing.api;

import java.util.Map;

import com.kingdee.bos.qing.api.model.ButtonEnum;

public interface IBizBtnPermExtensionPlugin {
    boolean hasPermission(String userId, String refAppId, String bizTag, String ctrlKey, String filterJson, ButtonEnum buttonEnum,
        Map<String, Object> customParams);
}

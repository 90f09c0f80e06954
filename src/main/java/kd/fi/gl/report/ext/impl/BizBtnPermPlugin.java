/*
 * Decides whether a Qing button action on the gl account-balance report may proceed by checking
 * that the current user has permission on every organisation selected in the report filter, and
 * lets every other app and business tag through unchecked. The filter JSON carries a
 * Base64-serialized ReportQueryParam whose "orgs" ids are compared with the organisations returned
 * by the permission service. On denial a localized message is put into customParams, and any
 * exception also denies.
 */
package kd.fi.gl.report.ext.impl;

import com.kingdee.bos.qing.api.IBizBtnPermExtensionPlugin;
import com.kingdee.bos.qing.api.model.ButtonEnum;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * 组织间操作按钮校验插件
 */
public class BizBtnPermPlugin implements IBizBtnPermExtensionPlugin {
    private final static Log logger = LogFactory.getLog(BizBtnPermPlugin.class);
    @Override
    public boolean hasPermission(String userId, String refAppId, String bizTag, String ctrlKey, String filterJson, ButtonEnum buttonEnum, Map<String, Object> customParams) {
        // Only this app and business-tag pair is checked; anything else falls through to the final
        // return true.
        if (Objects.equals(refAppId, "gl") && Objects.equals(bizTag,"gl_rpt_accbalance_qing")) {
            try {
                logger.info("begin into BizBtnPermPlugin.hasPermission");
                // A missing filter is treated as nothing to check, so the action is allowed.
                if (!Objects.nonNull(filterJson)) {
                    return true;
                }
                Map<String, Object> map = (Map) JSONUtils.cast(filterJson, Map.class);
                logger.info("BizBtnPermPlugin.hasPermission SerializedFilterString:{}",map.get("SerializedFilterString"));
                ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64((String) map.get("SerializedFilterString"));
                FilterInfo filterInfo = queryParam.getFilter();
                //获取选中的组织
                DynamicObjectCollection orgDyns = (DynamicObjectCollection) filterInfo.getDynamicObjectCollection("orgs");
                // Collecting into a set collapses duplicate org selections.
                Set<Long> orgs = orgDyns.stream().map(x->x.getLong("id")).collect(Collectors.toSet());
                String appId = AppMetadataCache.getAppInfo("gl").getId();
                // The lookup uses the current request user from RequestContext, not the userId
                // argument.
                HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", appId, "gl_rpt_accbalance_qing", "0YH1MN9OTQ4J");
                logger.info("permOrgResult.hasAllOrgPerm():{},permOrgResult.getHasPermOrgs():{},orgs:{}", permOrgResult.hasAllOrgPerm(), permOrgResult.getHasPermOrgs(),orgs);
                // An empty selection passes containsAll. Example: selected {1,2} and permitted
                // {1,3} gives false unless all-org permission is set.
                if (permOrgResult.hasAllOrgPerm() || new HashSet<>(permOrgResult.getHasPermOrgs()).containsAll(orgs)) {
                    return true;
                } else {
                    customParams.put("noCustomPermMsg", ResManager.loadKDString("存在组织没有“导出”权限，请联系管理员。", "BizBtnPermPlugin_0", "fi-gl-formplugin", new Object[0]));
                    return false;
                }
            }catch (Exception e){
                // Bad JSON, a missing "SerializedFilterString" or a failed deserialization all
                // land here and deny the action.
                logger.error(e);
                return false;
            }
        }
        return true;
    }
}

/*
 * Manages the common-dimension management parameter ("comassist") in a parameter form for the
 * organization passed as "orgid". After binding, the management area is hidden when there is no
 * license and disabled for any organization other than the root. New data for a non-root
 * organization copies the root's cached value. Before a new "comassist" value is posted back, it
 * is refused when the organization is not the root, or when existing records already use common
 * dimensions. In that case a tip is shown, the post-back is cancelled and the field is refreshed.
 */
package kd.fi.gl.formplugin;

import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.business.service.comassist.CommonAssistControlMode;
import kd.fi.bd.util.AccountTableUtil;
import kd.fi.gl.util.GLApp;

public class CommonAssistParamFormService {

    private static final Log Logger = LogFactory.getLog(CommonAssistParamFormService.class);

    private IFormView formView;

    protected CommonAssistParamFormService(IFormView formView) {
        this.formView = formView;
    }

    protected void afterBindData() {
        // With no license the whole area is hidden; with a license, non-root organizations still
        // see it but cannot edit it.
        LicenseCheckResult hasLicense = AccountTableUtil.getHasLicense();
        if (!hasLicense.getHasLicense()) {
            formView.setVisible(Boolean.FALSE, "comasstmanager");
        } else {
            //非根组织不能设置
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            Long orgId = getOrgId();
            // The Long org id is unboxed for this comparison, so the numeric values are compared.
            if (rootOrgId != orgId) {
                formView.setEnable(Boolean.FALSE, "comasstmanager");
            }
        }
    }

    protected void handleBeforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = e.getKey();
        if (!"comassist".equals(key)) {
            return;
        }
        Object commonAssist = e.getValue();

        // A null value becomes the text "null" and is checked like any other value that is not
        // account-table mode.
        Optional<String> cancelFieldPostBack = checkComAssistControlType(String.valueOf(commonAssist));
        if (cancelFieldPostBack.isPresent()) {
            formView.showTipNotification(cancelFieldPostBack.get());
            e.setCancel(true);
            // 取消回传后模型中的字段值还是原始数据，需要手动更新视图控件状态
            formView.updateView(key);
        }
    }

    /**
     * 校验公共维度参数修改限制
     * @param commonAssist
     * @return
     */
    private Optional<String> checkComAssistControlType(String commonAssist) {
        //参数页面核算组织不是根组织，不能修改
        Long orgId = getOrgId();
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // The root check comes first, so a non-root organization never reaches the database
        // queries.
        if (orgId != rootOrgId) {
           return Optional.of(ResManager.loadKDString("仅根组织允许设置公共维度管理参数，请切换组织为根组织后再配置。", "CommonAssistParamFormService_1", GLApp.instance.formpluginModule()));
        }
        //现存会计账簿公共维度或者科目表公共维度不为空，不能修改
        if (CommonAssistControlMode.ACCOUNT_TABLE.getValue().equals(commonAssist)) {
            long bookId = qyeryBuildedComAssistAccountBook();
            // Any row with a positive id blocks the change. The query has no organization filter,
            // so a row belonging to any organization counts.
            if (bookId > 0L) {
                String bookNum = getRefBillNum(bookId, "gl_accountbook");
                return Optional.of(ResManager.loadKDString("会计账簿“%s”已设置公共维度信息，不允许变更参数值。", "CommonAssistParamFormService_2", GLApp.instance.formpluginModule(), bookNum));
            }
        } else {
            long accountTableId = qyeryBuildedComAssistTable();
            if (accountTableId > 0L) {
                String accountTableNum = getRefBillNum(accountTableId, "bd_accounttable");
                return Optional.of(ResManager.loadKDString("科目表“%s”已设置公共维度信息，不允许变更参数值。", "CommonAssistParamFormService_3", GLApp.instance.formpluginModule(), accountTableNum));
            }
        }
        return Optional.empty();
    }

    private Long getOrgId() {
        Object orgIdParam = formView.getFormShowParameter().getCustomParams().get("orgid");
        if (orgIdParam == null) {
            throw new KDBizException(ResManager.loadKDString("获取“核算组织”失败，请尝试重新打开页面。", "CommonAssistParamFormService_4", GLApp.instance.formpluginModule()));
        }
        return Long.parseLong(orgIdParam.toString());
    }

    private long qyeryBuildedComAssistTable() {
        // Only the presence of a row matters; an fid of zero or below is read by the caller as no
        // data.
        String sql = "select top 1 fid from t_bd_comassistentry;";
        try {
            DataSet dataSet = DB.queryDataSet("", DBRoute.of("gl"), sql);
            try (dataSet) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long fId = row.getLong("fid");
                    return fId;
                }

            }
        } catch (Exception e) {
            Logger.error("qyeryBuildedComAssistTable : " + e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("查询公共维度数据失败，不允许变更参数值。", "CommonAssistParamFormService_5", GLApp.instance.formpluginModule()));
        }
        return 0L;
    }
    private long qyeryBuildedComAssistAccountBook() {
        // Same pattern as the account-table query, applied to the account-book common-dimension
        // table.
        String sql = "select top 1 fid from T_BD_ACCOUNTBOOKS_CAE;";
        try {
            DataSet dataSet = DB.queryDataSet("", DBRoute.of("gl"), sql);
            try (dataSet) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long fId = row.getLong("fid");
                    return fId;
                }

            }
        } catch (Exception e) {
            Logger.error("qyeryBuildedComAssistAccountBook : " + e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("查询公共维度数据失败，不允许变更参数值。", "CommonAssistParamFormService_5", GLApp.instance.formpluginModule()));
        }
        return 0L;
    }
    private String getRefBillNum(long id, String entity) {
        // Fetches the record's number so the refusal message can name the account book or account
        // table that blocks the change.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", id).toArray());
        return dynamicObject.getString("number");
    }

    protected void afterCreateNewData() {
        Long orgId = getOrgId();
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 下级组织默认取根组织的参数值
        if (orgId != rootOrgId) {
            // A non-root organization takes the root organization's cached value of "comassist" as
            // its starting value.
            Object param = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("83bfebc8000017ac", "10", OrgUnitServiceHelper.getRootOrgId(), 0L),
                    "comassist");

            if (null == param) { // 为空取默认值
                param = "1";
            }
            // The root organization keeps whatever value the new data already holds.
            formView.getModel().setValue("comassist", param);
        }
    }

}

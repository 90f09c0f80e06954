/*
 * Forwards both repair requests to the general-ledger business service named by SERVICE through
 * DispatchServiceHelper and returns its String reply as is. A condition repair sends the check
 * type fixed at construction, while a selected-row repair sends the check type the caller passes
 * in.
 */
package kd.fi.gl.reciprocal.datarepair.service;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 一种检查类型的往来数据修复: 与检查(报表查询)一样在总账服务端执行, 由服务 ReciprocalDataRepairService 完成
 */
public class ReciprocalDataRepairService implements IDataCheckAndRepairService {

    private static final String SERVICE = "ReciprocalDataRepairService";

    private final String checkType;

    public ReciprocalDataRepairService(String checkType) {
        this.checkType = checkType;
    }

    @Override
    public String repairSelected(String checkType, List<Long> ids) {
        return (String) DispatchServiceHelper.invokeBizService("fi", "gl", SERVICE, "repairSelected", checkType, ids);
    }

    @Override
    public String repairByCondition(ReportQueryParam queryParam) {
        // Only the query's custom parameter map goes to the service, so filter values held outside
        // that map are not sent.
        return (String) DispatchServiceHelper.invokeBizService("fi", "gl", SERVICE, "repairByCondition", checkType,
                queryParam.getCustomParam());
    }
}

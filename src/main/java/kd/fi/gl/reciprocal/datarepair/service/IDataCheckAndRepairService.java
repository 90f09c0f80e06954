package kd.fi.gl.reciprocal.datarepair.service;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;

/**
 * 往来数据检查修复服务: 修复检查出的数据; 返回提示信息, 修复成功时为空
 */
public interface IDataCheckAndRepairService {

    /**
     * 修复选中的检查结果行
     */
    String repairSelected(String checkType, List<Long> ids);

    /**
     * 修复查询条件下的全部检查结果
     */
    String repairByCondition(ReportQueryParam queryParam);
}

/*
 * Builds the show parameter for opening a target report from a source report: create sets the
 * target form, the chained calls put filter values into its custom parameters, and finish hands
 * back that same parameter object.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.report.ReportShowParameter;

/**
 * 报表联查参数：目标报表的过滤条件值放在显示参数的自定义参数里（基础资料取 id，多选取 id 列表）。
 */
public class RptNavParamBuilder {
    private final ReportShowParameter parameter = new ReportShowParameter();

    private RptNavParamBuilder(String formId) {
        parameter.setFormId(formId);
    }

    public static RptNavParamBuilder create(String formId) {
        return new RptNavParamBuilder(formId);
    }

    /** 复制源报表过滤条件里有的这些键 */
    public RptNavParamBuilder copy(FilterInfo filter, String[] keys) {
        for (String key : keys) {
            // Keys missing from the source filter are skipped, so the target gets no entry for
            // them at all.
            if (!filter.containProp(key)) {
                continue;
            }
            Object value = filter.getValue(key);
            // A multi-select value becomes a new list of primary keys, for example two org objects
            // become their two ids; elements that are not data objects are copied unchanged.
            if (value instanceof java.util.Collection) {
                List<Object> ids = new java.util.ArrayList<>();
                for (Object object : (java.util.Collection<?>) value) {
                    ids.add(object instanceof DynamicObject ? ((DynamicObject) object).getPkValue() : object);
                }
                value = ids;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            parameter.setCustomParam(key, value);
        }
        return this;
    }

    public RptNavParamBuilder org(List<Long> orgIds) {
        parameter.setCustomParam("orgs", orgIds);
        return this;
    }

    public RptNavParamBuilder accounts(List<Long> accountIds) {
        parameter.setCustomParam("account", accountIds);
        return this;
    }

    public RptNavParamBuilder currency(long currencyId) {
        parameter.setCustomParam("currency", currencyId);
        return this;
    }

    /**
     * The builder holds one parameter, so calls made after finish still change the returned
     * object.
     */
    public ReportShowParameter finish() {
        return parameter;
    }
}

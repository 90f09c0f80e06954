/*
 * Collects static general-ledger helpers. They cover per-organisation GL parameters read from the
 * app parameter cache under the GL app id and accounting-org view, account classification,
 * exchange rates, period queries on bd_period, permission checks, list filter values, and text
 * serialization of cached values. All period lookups build their condition through periodFilter,
 * then return the rows or collect ids through periodIds. Flags read through getSystemParam count
 * as on only when the stored value's text parses as true.
 */
package kd.fi.gl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.param.AppParam;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 总账通用工具
 */
public class GLUtil {

    /** 核算组织视图 */
    private static final String ACCOUNTING_ORG_VIEW = "10";

    /** Java 序列化数据（0xACED0005）的 Base64 开头 */
    private static final String JAVA_SERIALIZED_PREFIX = "rO0";

    /**
     * 组织的总账系统参数
     */
    public static Object getSystemParam(String key, long orgId) {
        // Values come from the parameter cache, and callers in this class treat a null result as
        // "not set".
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(GLApp.APP_ID, ACCOUNTING_ORG_VIEW, orgId, 0L), key);
    }

    /**
     * 科目版本的失效日期：当前生效的科目版本都以此日期为失效日期（2999-12-31）。
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so every call yields the same local-midnight instant.
        // isLastVersionFilter relies on comparing that exact value.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 是否是取最新版本的过滤条件(失效日期等于最新版本的失效日期)
     */
    public static boolean isLastVersionFilter(QFilter filter) {
        // Another property, another operator, a non-Date value or a date with a time part all
        // return false.
        return filter != null && "enddate".equals(filter.getProperty()) && "=".equals(filter.getCP())
                && filter.getValue() instanceof Date && ((Date) filter.getValue()).getTime() == getEndDate().getTime();
    }

    /**
     * 列表常用过滤中字段(如 org.id)已选的 id
     *
     * @param view 列表视图
     * @param fieldName 过滤字段名
     * @return 已选 id, 未选时为空
     */
    public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        List<Long> ids = new ArrayList<>();
        // A view without the common filter container returns an empty list instead of failing.
        FilterContainer filterContainer = view.getControl("filtercontainerap");
        ControlFilter filter = filterContainer == null ? null : filterContainer.getContext().getControlFiltersMap().get(fieldName);
        if (filter != null) {
            for (Object value : filter.getValue()) {
                // Only values whose text is an optionally negative integer are kept. For example,
                // ["100", "", "abc", "-5"] yields [100, -5]. Digits beyond long range make
                // Long.valueOf throw.
                if (value != null && value.toString().matches("-?\\d+")) {
                    ids.add(Long.valueOf(value.toString()));
                }
            }
        }
        return ids;
    }

    /**
     * 把对象序列化为文本，fromSerializedString 还原：集合写成 JSON（带上类型，如 Set[1L,2L]、[3L]；
     * 查询结果的行按字段名写成对象），其它对象写成 Base64 编码的 Java 序列化数据（用于页面缓存）。
     */
    public static String toSerializedString(Object value) {
        // Collections are written as JSON with class names so the Set/List distinction survives.
        // Rows are turned into maps of property name to value first.
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(item instanceof DynamicObject ? rowValues((DynamicObject) item) : item);
            }
            // Any Set is rebuilt as a LinkedHashSet to keep its order. Any other collection, such
            // as a queue, is written and later read back as a list.
            Object plain = value instanceof java.util.Set ? new java.util.LinkedHashSet<>(items) : items;
            return JSON.toJSONString(plain, SerializerFeature.WriteClassName);
        }
        // Non-collection values must be Serializable. Otherwise writeObject throws, and the
        // IOException is rethrown as IllegalStateException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * 还原序列化串：Base64 的 Java 序列化数据按 Java 还原；否则按 JSON（Set[...] 为 Set，[...] 为 List，
     * 长整数带 L）；空串为 null
     */
    public static Object fromSerializedString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Whether the text is treated as JSON or as Java serialized data depends only on this
        // leading prefix.
        if (!text.startsWith(JAVA_SERIALIZED_PREFIX)) {
            return JSON.parse(text, Feature.SupportAutoType);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | IllegalArgumentException | ClassNotFoundException e) {
            // Bad Base64, corrupt stream data and unknown classes all surface as one
            // IllegalArgumentException, with the cause attached.
            throw new IllegalArgumentException("not a serialized string", e);
        }
    }

    private static Map<String, Object> rowValues(DynamicObject row) {
        // Wrapping a LinkedHashMap in JSONObject keeps the row's property order in the JSON
        // output.
        Map<String, Object> values = new JSONObject(new LinkedHashMap<>());
        row.getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
        return values;
    }

    /**
     * 是否现金类科目：现金、银行或现金等价物；没有科目时不是
     */
    public static boolean isCashAcct(DynamicObject account) {
        // Any one of the three flags is enough. For example, an account with isbank true and
        // iscash false still counts as cash.
        return account != null && (account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent"));
    }

    /**
     * 是否损益类科目：损益类型 pltype 不为 "0"；没有科目时不是
     */
    public static boolean isPLAcct(DynamicObject account) {
        // Any pltype other than the string "0", including null, counts as profit and loss.
        return account != null && !"0".equals(account.getString("pltype"));
    }

    /**
     * 是否非现金非损益类科目；没有科目时不是
     */
    public static boolean isNCashNPLAcct(DynamicObject account) {
        // Returns false for null, even though a null account fails both checks above.
        return account != null && !isCashAcct(account) && !isPLAcct(account);
    }

    /**
     * 汇率表中原币到目标币在某日的汇率，没有时为 null（同一币别为 1）
     */
    public static java.math.BigDecimal getExchangeRate(long exRateTableId, long srcCurrencyId, long tarCurrencyId, Date date) {
        // RateServiceHelper takes the two currencies first and the table id third, unlike this
        // method's own parameter order.
        kd.fi.bd.rate.ExchangeRate rate = kd.fi.bd.rate.RateServiceHelper.getExchangeRate(srcCurrencyId, tarCurrencyId, exRateTableId, date);
        return rate == null ? null : rate.getValue();
    }

    /**
     * 该汇率的精度，没有汇率时为 8
     */
    public static int getRatePrecision(long exRateTableId, long srcCurrencyId, long tarCurrencyId, Date date) {
        return kd.fi.bd.rate.RateServiceHelper.getRatePrecision(srcCurrencyId, tarCurrencyId, exRateTableId, date);
    }

    /**
     * 数据集的字段名(按顺序, 可修改)
     */
    public static List<String> getDataSetCols(kd.bos.algo.DataSet dataSet) {
        // Arrays.asList alone is fixed-size, so copying it into an ArrayList lets callers add or
        // remove names.
        return new ArrayList<>(java.util.Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    }

    /**
     * 期初往来记录的生效日期(1900-01-01): 初始化录入的往来记录都以此日期生效
     */
    public static Date getInitBeginDate() {
        Calendar calendar = Calendar.getInstance();
        // As in getEndDate, clear() drops the time part, so the result is local midnight.
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 当前用户在表单上对每个组织都有该权限项时为 true
     */
    public static boolean hasPermission(String permItemId, List<Long> orgIds, String entityId) {
        kd.bos.permission.api.HasPermOrgResult perm = kd.bos.servicehelper.permission.PermissionServiceHelper.getAllPermOrgs(
            kd.bos.context.RequestContext.get().getCurrUserId(), kd.bos.entity.AppMetadataCache.getAppInfo("gl").getId(),
            entityId, permItemId);
        // Passes when the user holds the item for all organisations, or when every requested id is
        // in the permitted set. An empty orgIds list therefore passes.
        return perm.hasAllOrgPerm() || perm.getHasPermOrgs().containsAll(orgIds);
    }

    /**
     * 当前用户在表单上对组织有该权限项时为 true
     */
    public static boolean hasPermission(String permItemId, Long orgId, String entityId) {
        return hasPermission(permItemId, java.util.Collections.singletonList(orgId), entityId);
    }

    /**
     * 异常的堆栈文本（记日志用）
     */
    public static String printError(Throwable e) {
        java.io.StringWriter writer = new java.io.StringWriter();
        // Writes the full trace, causes included, into an in-memory buffer.
        e.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 组织是否启用了事件库（业务凭证），系统参数 enablebizvoucher，未设时为否
     */
    public static boolean getEnableBizVoucherBySysParam(Long orgId) {
        // A null orgId skips the lookup. Only a value whose text is "true", in any letter case,
        // turns the flag on.
        Object value = orgId == null ? null : getSystemParam("enablebizvoucher", orgId);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 列表常用过滤中字段(如 org.id)已选的第一个 id, 未选时为 null
     */
    public static Long getCustomFilterId(IFormView view, String fieldName) {
        List<Long> ids = getCustomFilterIds(view, fieldName);
        // "First" follows the order of the filter's stored values, counting only numeric ones.
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * 与日期区间相交的期间 id（各期间类型，含调整期间）
     */
    public static java.util.Set<Long> getPeriodIdSet(Date startDate, Date endDate) {
        // 0L means no period-type restriction, and FALSE keeps adjustment periods.
        return periodIds(periodFilter(startDate, endDate, 0L, Boolean.FALSE));
    }

    /**
     * 期间类型中与日期区间相交的期间 id
     *
     * @param excludeAdjust 是否不含调整期间
     */
    public static java.util.Set<Long> getPeriodIdSet(Date startDate, Date endDate, long periodTypeId, Boolean excludeAdjust) {
        return periodIds(periodFilter(startDate, endDate, periodTypeId, excludeAdjust));
    }

    /**
     * 期间类型中包含该日期的期间（所选字段）
     *
     * @param excludeAdjust 是否不含调整期间
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getPeriodByDate(Date date, String selectFields, long periodTypeId,
            Boolean excludeAdjust) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bd_period", selectFields,
                periodFilter(date, date, periodTypeId, excludeAdjust).toArray(), "id");
    }

    /**
     * 期间类型中包含该日期的非调整期间（id、编码、名称、起止日期、是否调整期间；没有期间类型时不限类型），没有时为 null
     */
    public static DynamicObject getPeriodByDate(Date date, Long periodTypeId) {
        kd.bos.dataentity.entity.DynamicObjectCollection periods = getPeriodByDate(date, "id,number,name,begindate,enddate,isadjustperiod",
                periodTypeId == null ? 0L : periodTypeId, Boolean.TRUE);
        return periods.isEmpty() ? null : periods.get(0);
    }

    private static QFilter periodFilter(Date startDate, Date endDate, long periodTypeId, Boolean excludeAdjust) {
        // A period overlaps the range when it begins on or before endDate and ends on or after
        // startDate. For example, a range from 15 Jan to 10 Feb selects both the January and
        // February monthly periods. Passing one date twice selects the periods containing it.
        QFilter filter = new QFilter("begindate", "<=", endDate).and(new QFilter("enddate", ">=", startDate));
        if (periodTypeId != 0L) {
            filter.and(new QFilter("periodtype", "=", periodTypeId));
        }
        // Boolean.TRUE.equals treats a null excludeAdjust as false, so adjustment periods stay in.
        if (Boolean.TRUE.equals(excludeAdjust)) {
            filter.and(new QFilter("isadjustperiod", "=", false));
        }
        return filter;
    }

    private static java.util.Set<Long> periodIds(QFilter filter) {
        // Insertion order keeps the ids ascending, matching the query's sort by id.
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject period : kd.bos.servicehelper.QueryServiceHelper.query("bd_period", "id", filter.toArray(), "id")) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * 凭证的现金流量是否可改：已审核（C）的凭证要组织开了“修改已审核凭证现金流量”（系统参数 mdifyauditcfitem）
     */
    public static boolean isCurrentVoucherAllowModifyCF(Long orgId, long bookTypeId, long periodId, String billStatus) {
        // Only status C needs the parameter; any other status, including null, allows the change.
        // bookTypeId and periodId do not affect the result.
        if (!"C".equals(billStatus)) {
            return true;
        }
        Object value = orgId == null ? null : getSystemParam("mdifyauditcfitem", orgId);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 实体的表头字段（不含分录）
     */
    public static List<String> getHeadFieldsByMainEntityType(String entity) {
        List<String> fields = new ArrayList<>();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            // Entry properties are skipped, leaving only header-level fields in metadata order.
            if (!(property instanceof kd.bos.entity.property.EntryProp)) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /**
     * 科目名称字段：系统参数“显示科目全名”（showfullname）开启时取 fullname，否则取 name
     */
    public static String getAcctNameBySysParam(long orgId) {
        Object showFullName = getSystemParam("showfullname", orgId);
        // The result is a field name to select, not a display name.
        return showFullName != null && Boolean.parseBoolean(showFullName.toString()) ? "fullname" : "name";
    }

    /**
     * 主科目在日期时有效的科目版本（组织可见），没有时为 0
     */
    public static Long getAccIdByMasterId(long orgId, long masterId, Date date) {
        // Keeps versions whose enddate is on or after the date and that are visible to the
        // organisation through the base-data filter.
        QFilter filter = new QFilter("masterid", "=", masterId).and(new QFilter("enddate", ">=", date))
            .and(kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        // Sorted by enddate ascending, so the loop returns the earliest-ending matching version
        // immediately.
        for (DynamicObject account : kd.bos.servicehelper.QueryServiceHelper.query("bd_accountview", "id", filter.toArray(), "enddate")) {
            return account.getLong("id");
        }
        return 0L;
    }

    /**
     * 期间类型中包含该日期的期间（含调整期间）的所选字段
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getPeriodByDate(Date date, String selectFields, long periodTypeId) {
        return getPeriodByDate(date, selectFields, periodTypeId, Boolean.FALSE);
    }

    /**
     * 组织账簿类型已反结账（重新打开）的期间（gl_openedperiod）
     */
    public static List<Long> getOpenPeriod(long orgId, long bookTypeId) {
        List<Long> periodIds = new java.util.ArrayList<>();
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId));
        for (DynamicObject opened : kd.bos.servicehelper.QueryServiceHelper.query("gl_openedperiod", "period", filter.toArray())) {
            // Collects one id per gl_openedperiod row; duplicates are not removed.
            periodIds.add(opened.getLong("period"));
        }
        return periodIds;
    }
}

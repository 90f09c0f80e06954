/*
 * Narrows list query options: one method removes compare types by id, and the other picks between
 * two results by a size limit.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.filter.CompareType;
import kd.fi.gl.enums.ColumnCompareType;

/**
 * 业务限制：按参数收窄列表能用的查询方式
 */
public class BusinessLimitService {

    /**
     * 从列的比较符中去掉指定的比较符
     */
    public static void removeColumnCompareType(List<CompareType> compareTypes, ColumnCompareType[] removeTypes) {
        // Compare types are matched by id. The list is changed in place, so it must be modifiable.
        compareTypes.removeIf(type -> Arrays.stream(removeTypes).anyMatch(remove -> remove.getId().equals(type.getId())));
    }

    /**
     * 数量上限检查：未超过上限时为 within 的结果，超过时为 exceeded 的结果（都以上限为参数）
     */
    public static <T> T checkSizeLimit(int limitSize, int size, java.util.function.Function<Integer, T> within,
            java.util.function.Function<Integer, T> exceeded) {
        // A size equal to the limit counts as within: with limit 100, size 100 applies within and
        // size 101 applies exceeded.
        return size > limitSize ? exceeded.apply(limitSize) : within.apply(limitSize);
    }
}

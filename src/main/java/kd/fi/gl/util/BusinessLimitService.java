package kd.fi.gl.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.events.ListColumnCompareTypesSetEvent.CompareTypeDto;
import kd.fi.gl.enums.ColumnCompareType;

/**
 * 业务限制：列表列可用的比较方式
 */
public class BusinessLimitService {

    /**
     * 去掉列的这些比较方式
     */
    public static void removeColumnCompareType(List<CompareTypeDto> compareTypes, ColumnCompareType[] removed) {
        compareTypes.removeIf(type -> Arrays.stream(removed).anyMatch(r -> r.getId().equals(type.getId())));
    }
}

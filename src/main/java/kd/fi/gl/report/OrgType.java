/*
 * Maps the orgtype filter value to an enum constant and back. of() scans values() and returns null
 * when no constant matches, including for a null input.
 */
package kd.fi.gl.report;

/**
 * 报表查询的组织类型（过滤条件 orgtype 的取值）。
 */
public enum OrgType {
    /** 按实体核算组织查询 */
    ENTITY("1");

    private final String value;

    OrgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 过滤条件取值对应的组织类型，未知取值返回 null。 */
    public static OrgType of(String value) {
        for (OrgType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

/*
 * Lists three permission items, each holding the fixed permission-item id that a permission check
 * is made against.
 */
package kd.fi.gl.util;

/**
 * 权限项：按权限项 id 校验用户对表单的功能权限
 */
public enum PermissonType {
    VIEW("47150e89000000ac"), NEW("47156aff000000ac"), EXPORT("4730fc9f000004ae");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}

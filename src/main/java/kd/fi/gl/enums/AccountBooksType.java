/*
 * Account book type categories; MAIN_BOOK maps to the stored accounttype value "1".
 */
package kd.fi.gl.enums;

/**
 * 账簿类型的类别（账簿类型 bd_accountbookstype 的 accounttype）
 */
public enum AccountBooksType {

    /** 主账簿 */
    MAIN_BOOK("1");

    private final String value;

    AccountBooksType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

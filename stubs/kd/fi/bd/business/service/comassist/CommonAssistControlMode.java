// Stand-in for the base module's control mode of common dimensions: they are set on the account table.
package kd.fi.bd.business.service.comassist;

public enum CommonAssistControlMode {
    ACCOUNT_TABLE("1");

    private final String value;

    CommonAssistControlMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

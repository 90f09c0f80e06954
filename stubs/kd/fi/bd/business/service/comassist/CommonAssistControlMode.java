// Stand-in for the base module's common-dimension control mode: the values of the GL parameter "comassist".
package kd.fi.bd.business.service.comassist;

public enum CommonAssistControlMode {
    /** Common dimensions are set on account tables (the default, "1"). */
    ACCOUNT_TABLE("1");

    private final String value;

    CommonAssistControlMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

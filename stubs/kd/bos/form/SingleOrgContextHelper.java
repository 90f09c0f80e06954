// Stand-in for the platform's single-organization context: whether the tenant runs in single-org mode (system property kd.bos.singleorgmode).
package kd.bos.form;

public class SingleOrgContextHelper {
    public static boolean isSingleOrgManageMode() {
        return Boolean.getBoolean("kd.bos.singleorgmode");
    }
}

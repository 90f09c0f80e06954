// Stand-in for the base module's account-table utilities: the licence check of the common-dimension feature,
// which (as every licence check of the stand-in) always refuses.
package kd.fi.bd.util;

import kd.bos.license.api.LicenseCheckResult;

public class AccountTableUtil {
    public static LicenseCheckResult getHasLicense() {
        return new LicenseCheckResult(Boolean.FALSE, "no licence");
    }
}

// Stand-in for the platform's licence service: as every licence check of the stand-in, it always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkLicense(String feature) {
        return new LicenseCheckResult(Boolean.FALSE, "no licence for " + feature);
    }
}

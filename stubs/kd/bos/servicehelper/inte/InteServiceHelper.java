// Stand-in for the platform's internationalisation service: a user's format settings, here the default ones (dates yyyy-MM-dd).
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject("yyyy-MM-dd");
    }
}

/*
 * Switches the inherited list plugin's group option to reciprocal by overriding getGroupOption.
 */
package kd.fi.gl.formplugin.comassist;

import kd.fi.bd.business.service.comassist.GroupOption;

public class ReciprocalCommonAssistListPlugin extends CommonAssistListPlugin {

    @Override
    GroupOption getGroupOption() {
        return GroupOption.RECIPROCAL;
    }
}

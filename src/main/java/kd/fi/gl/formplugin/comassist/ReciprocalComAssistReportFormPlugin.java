/*
 * Reuses the report plugin with reciprocal grouping, keeping only books that have reciprocal
 * entries.
 */
package kd.fi.gl.formplugin.comassist;

import kd.fi.bd.business.service.comassist.GroupOption;

public class ReciprocalComAssistReportFormPlugin extends ComAssistReportFormPlugin {

    @Override
    GroupOption getGroupOption() {
        return GroupOption.RECIPROCAL;
    }
}

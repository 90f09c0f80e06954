// Stand-in for the base module's group option: which dimensions of a book make up its group.
package kd.fi.bd.business.service.comassist;

import kd.fi.bd.business.vo.comassist.CommonAssistEntry;

public enum GroupOption {
    /** every common dimension */
    COMMON,
    /** the dimensions marked reciprocal */
    RECIPROCAL,
    /** the dimensions kept in balances */
    BALANCED;

    public boolean accept(CommonAssistEntry entry) {
        switch (this) {
            case RECIPROCAL:
                return entry.isReciprocal();
            case BALANCED:
                return entry.isBalance();
            default:
                return true;
        }
    }
}

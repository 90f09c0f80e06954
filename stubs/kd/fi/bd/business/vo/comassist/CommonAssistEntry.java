// Stand-in for the base module's book entry: one common dimension of a book's account table, with its flags.
package kd.fi.bd.business.vo.comassist;

import kd.fi.bd.vo.CommonAssist;

public class CommonAssistEntry {
    private final CommonAssist commonAssist;
    private final boolean reciprocal;
    private final boolean balance;

    public CommonAssistEntry(CommonAssist commonAssist, boolean reciprocal, boolean balance) {
        this.commonAssist = commonAssist;
        this.reciprocal = reciprocal;
        this.balance = balance;
    }

    public CommonAssist getCommonAssist() {
        return commonAssist;
    }

    public boolean isReciprocal() {
        return reciprocal;
    }

    public boolean isBalance() {
        return balance;
    }
}

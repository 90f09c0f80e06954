// Stand-in for the base module's book view of common dimensions: an org's book of a book type and its dimensions.
package kd.fi.bd.business.vo.comassist;

import java.util.List;

public class CommonAssistBook {
    private final long orgId;
    private final long bookTypeId;
    private final String number;
    private final boolean bizUnit;
    private final List<CommonAssistEntry> entries;

    public CommonAssistBook(long orgId, long bookTypeId, String number, boolean bizUnit, List<CommonAssistEntry> entries) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.number = number;
        this.bizUnit = bizUnit;
        this.entries = entries;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public String getNumber() {
        return number;
    }

    public boolean isBizUnit() {
        return bizUnit;
    }

    public List<CommonAssistEntry> getEntries() {
        return entries;
    }
}

// Stand-in for the platform's sub-entry type: the type of the rows an entry row holds.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}

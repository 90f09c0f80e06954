// Stand-in for the base module's organization value: id, number and name of an org.
package kd.fi.bd.vo;

public class OrgVO {
    private final long id;
    private final String number;
    private final String name;

    public OrgVO(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}

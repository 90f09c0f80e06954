// Stand-in for the platform's compare type of a list column filter: an id and a name.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;
    private final String name;

    public CompareType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in for the platform's control filter: the values chosen in one common filter field and how they compare.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value = new ArrayList<>();

    public List<Object> getValue() {
        return value;
    }

    private String compareType = "67";

    /** How the values compare: 67 in the chosen ids, 110 equal to a text, 59 like a text. */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }
}

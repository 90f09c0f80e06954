// Base-module replacement: one common dimension: its name and where its values come from (value source type
// "1" basedata of the value-source entity, "2" assistant data of the assist type's group).
package kd.fi.bd.vo;

public class CommonAssist {
    private final String name;
    private final String valueSourceType;
    private final String valueSource;
    private final long assistType;

    public CommonAssist(String name, String valueSourceType, String valueSource, long assistType) {
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.assistType = assistType;
    }

    public String getName() {
        return name;
    }

    public String getValueSourceType() {
        return valueSourceType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public long getAssistType() {
        return assistType;
    }
}

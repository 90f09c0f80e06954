// Stand-in for the base module's common dimension: name and value source (type "1" basedata, "2" assistant data).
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

// Stand-in for the base module's common dimension: one dimension in its slot (comassistN), its name and where its values come from (type "1" basedata, "2" assistant data).
package kd.fi.bd.vo;

import java.io.Serializable;

public class CommonAssist implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The slot's field key, comassist1, comassist2 ... */
    public String key;
    /** The dimension's name. */
    public String name;
    /** The entity the values come from (bos_assistantdata_detail for assistant data). */
    public String valueSource;
    /** "1" basedata, "2" assistant data. */
    public String valueSourceType;
    /** The assistant-data group of an assistant-data dimension. */
    public long assistType;
    /** The dimension type (bd_asstacttype) id. */
    public long id;
    /** Whether the dimension is kept in the balances (a balanced common dimension). */
    public boolean isBalanced;
    /** The slot number. */
    public int seq;

    public CommonAssist() {
    }

    public CommonAssist(String name, String valueSourceType, String valueSource, long assistType) {
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.assistType = assistType;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getValueSourceType() {
        return valueSourceType;
    }

    public long getAssistType() {
        return assistType;
    }

    public long getId() {
        return id;
    }

    public int getSeq() {
        return seq;
    }
}

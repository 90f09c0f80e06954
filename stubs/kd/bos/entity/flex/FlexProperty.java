// Stand-in for the platform's flex (assist dimension) property: the flex field and the assistant-data type its values belong to.
package kd.bos.entity.flex;

public class FlexProperty {
    private final String flexField;
    private final String assistantType;

    public FlexProperty(String flexField, String assistantType) {
        this(flexField, assistantType, null);
    }

    /** A flex property with the entity its values come from. */
    public FlexProperty(String flexField, String assistantType, String valueSource) {
        this.flexField = flexField;
        this.assistantType = assistantType;
        this.valueSource = valueSource;
    }

    private final String valueSource;

    /** The entity the dimension's values come from. */
    public String getValueSource() {
        return valueSource;
    }

    public String getFlexField() {
        return flexField;
    }

    /** The id (as text) of the assistant-data group the dimension draws its values from. */
    public String getAssistantType() {
        return assistantType;
    }
}

/*
 * Plain mutable bean of getter and setter pairs describing how an accounting dimension is shown as
 * a tree; it holds no logic.
 */
package kd.fi.gl.vo;

/**
 * 核算维度按树形显示的方式：显示方式、维度取值的实体、维度的弹性域字段、开始与指定级次、分组标准
 */
public class AssistTreeStyleVO {

    /**
     * Unset int fields read as 0, so an unset level looks the same as an explicit 0.
     */
    private int showType;
    private String entityId;
    private String assistProp;
    private int startSpecificLevel;
    private int specificLevel;
    /**
     * Boxed, so a missing grouping standard is null rather than 0.
     */
    private Long category;

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(String assistProp) {
        this.assistProp = assistProp;
    }

    public int getStartSpecificLevel() {
        return startSpecificLevel;
    }

    public void setStartSpecificLevel(int startSpecificLevel) {
        this.startSpecificLevel = startSpecificLevel;
    }

    public int getSpecificLevel() {
        return specificLevel;
    }

    public void setSpecificLevel(int specificLevel) {
        this.specificLevel = specificLevel;
    }

    /**
     * May return null; unboxing it to long without a check throws NullPointerException.
     */
    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }
}

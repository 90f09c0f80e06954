/*
 * Represents one node of the filter expression tree: a leaf wraps a single FilterValues row, and a
 * group holds child nodes joined by one LogicType. FilterValuesParser builds the tree through
 * leaf, group and addChild. OrQueryValidator then walks the tree bottom-up and fills in the three
 * flags.
 */
package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件节点（用于表达式树）
 */
public class ConditionNode {
    /** 叶子节点存储的值信息 */
    private FilterValues filterValues;
    /** 非叶子节点的逻辑类型 */
    private LogicType logicType;
    /** 非叶子节点的子节点列表 */
    private List<ConditionNode> children;

    // 预处理的字段统计信息（用于OR校验）
    private boolean hasSpecialField;
    private boolean hasNormalField;
    private boolean hasOrInSubtree;

    /**
     * 创建叶子节点
     */
    public static ConditionNode leaf(FilterValues filterValues) {
        ConditionNode node = new ConditionNode();
        node.filterValues = filterValues;
        return node;
    }

    /**
     * 创建逻辑节点
     */
    public static ConditionNode group(LogicType logicType) {
        ConditionNode node = new ConditionNode();
        node.logicType = logicType;
        node.children = new ArrayList<>();
        return node;
    }

    /**
     * A node counts as a leaf only when it carries FilterValues, so a node made by group is never
     * a leaf.
     */
    public boolean isLeaf() {
        return filterValues != null;
    }

    public void addChild(ConditionNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public FilterValues getFilterValues() {
        return filterValues;
    }

    public LogicType getLogicType() {
        return logicType;
    }

    public List<ConditionNode> getChildren() {
        // A leaf gets a fresh empty list on each call, so callers can iterate without a null
        // check, but anything added to that list is not kept.
        return children != null ? children : new ArrayList<>();
    }

    /**
     * These flags stay false until OrQueryValidator sets them; nothing here derives them from the
     * children.
     */
    public boolean hasSpecialField() {
        return hasSpecialField;
    }

    public void setHasSpecialField(boolean hasSpecialField) {
        this.hasSpecialField = hasSpecialField;
    }

    public boolean hasNormalField() {
        return hasNormalField;
    }

    public void setHasNormalField(boolean hasNormalField) {
        this.hasNormalField = hasNormalField;
    }

    public boolean hasOrInSubtree() {
        return hasOrInSubtree;
    }

    public void setHasOrInSubtree(boolean hasOrInSubtree) {
        this.hasOrInSubtree = hasOrInSubtree;
    }
}

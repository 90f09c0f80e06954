/*
 * Turns a flat list of filter rows into a ConditionNode tree, using each row's bracket strings and
 * its logic flag, which joins it to the next row. The parser keeps a current ParseFrame of nodes
 * that share one logic type, plus a stack of enclosing frames. Each '(' pushes a frame, and each
 * ')' pops one and adds the finished group to the outer frame. A change of logic closes the
 * current frame into a group. AND and OR have equal precedence and are grouped left to right.
 */
package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 过滤条件值解析器
 * 将线性列表转换为表达式树，按照括号优先级和AND/OR逻辑组织
 */
public class FilterValuesParser {

    /**
     * 解析过滤条件列表为表达式树
     *
     * @param filterValuesList 过滤条件列表
     * @return 表达式树的根节点
     */
    public ConditionNode parse(List<FilterValues> filterValuesList) {
        if (filterValuesList == null || filterValuesList.isEmpty()) {
            return null;
        }
        // Each stacked frame is an enclosing scope waiting for its bracket to close; currentFrame
        // is always the innermost open scope.
        Stack<ParseFrame> stack = new Stack<>();
        ParseFrame currentFrame = new ParseFrame(LogicType.AND);

        for (int i = 0; i < filterValuesList.size(); i++) {
            FilterValues current = filterValuesList.get(i);

            // 处理左括号（新建下一级节点，但不建立与上一级的逻辑连接）
            int leftBracketCount = countLeftBrackets(current);
            // Example: a Left of "((" pushes twice, so the row's leaf lands two levels deep.
            for (int j = 0; j < leftBracketCount; j++) {
                // 压栈当前层（保存当前累积的条件）
                stack.push(currentFrame);
                // 创建新层（左括号打开新的作用域）
                currentFrame = new ParseFrame(LogicType.AND);
            }

            // 创建叶子节点，添加到当前层
            ConditionNode leafNode = ConditionNode.leaf(current);
            currentFrame.addNode(leafNode);

            // 检查是否是最后一个元素
            if (i < filterValuesList.size() - 1) {
                // 获取当前元素到下一个元素的关联逻辑
                LogicType nextLogic = getLogicType(current);

                // 处理右括号（合并节点，但不切换头 leafNode 的 逻辑）
                int rightBracketCount = countRightBrackets(current);
                // Right brackets close before the logic is applied, because a row's logic joins
                // what follows to the whole bracketed group and not just to the row. A ')' with no
                // matching '(' finds the stack empty and is ignored.
                for (int j = 0; j < rightBracketCount; j++) {
                    if (!stack.isEmpty()) {
                        // 将当前层作为节点返回给上层
                        ConditionNode completedNode = currentFrame.toNode();

                        // Example: for "(A OR B) AND C", at B the inner frame OR[A,B] becomes
                        // OR(A,B) and is added to the outer AND frame, which C then joins.
                        currentFrame = stack.pop();
                        // An empty frame turns into null and is skipped, so no empty group is
                        // added.
                        if (completedNode != null) {
                            currentFrame.addNode(completedNode);
                        }
                    }
                }

                // 处理逻辑切换
                if (nextLogic != currentFrame.getLogicType()) {
                    // 检查当前层是否需要分组
                    // 规则：当前层有多个节点，或者刚处理了右括号（右括号分组完成）
                    boolean needCreateGroup = currentFrame.getNodes().size() > 1
                            || (currentFrame.getNodes().size() == 1 &&  rightBracketCount > 0);

                    // Example: with rows A(OR), B(AND), C, the single-node frame simply switches
                    // to OR after A. After B, the frame OR[A,B] differs from AND, so it closes
                    // into OR(A,B) and a new AND frame starts with it. C is then added, giving
                    // AND(OR(A,B), C).
                    if (needCreateGroup) {
                        // 需要创建新分组节点
                        ConditionNode completedNode = currentFrame.toNode();

                        // 开启新层，使用新的逻辑类型
                        currentFrame = new ParseFrame(nextLogic);
                        if (completedNode != null) {
                            currentFrame.addNode(completedNode);
                        }
                    } else {
                        // 单节点且未处理右括号，直接切换逻辑类型
                        currentFrame.setLogicType(nextLogic);
                    }
                }
            } else {
                // 处理右括号（合并节点，但不切换头 leafNode 的 逻辑）
                int rightBracketCount = countRightBrackets(current);
                // The last row has no following logic, so only its right brackets are closed here.
                for (int j = 0; j < rightBracketCount; j++) {
                    if (!stack.isEmpty()) {
                        // 将当前层作为节点返回给上层
                        ConditionNode completedNode = currentFrame.toNode();
                        currentFrame = stack.pop();
                        if (completedNode != null) {
                            currentFrame.addNode(completedNode);
                        }
                    }
                }
            }
        }

        // 处理栈中剩余的层级
        while (!stack.isEmpty()) {
            // Closes any frames left open by an unmatched '(', nesting them as if they were closed
            // at the end.
            ConditionNode completedNode = currentFrame.toNode();
            currentFrame = stack.pop();
            if (completedNode != null) {
                currentFrame.addNode(completedNode);
            }
        }

        // With one node the result is that node itself, so a single row returns a bare leaf rather
        // than a group.
        return currentFrame.toNode();
    }

    /**
     * 统计左括号数量
     */
    private int countLeftBrackets(FilterValues filterValues) {
        // Characters other than '(' in the string are ignored, and null or empty counts as zero.
        String leftBracket = filterValues.getLeftBracket();
        if (leftBracket == null || leftBracket.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (char c : leftBracket.toCharArray()) {
            if (c == '(') {
                count++;
            }
        }
        return count;
    }

    /**
     * 统计右括号数量
     */
    private int countRightBrackets(FilterValues filterValues) {
        String rightBracket = filterValues.getRightBracket();
        if (rightBracket == null || rightBracket.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (char c : rightBracket.toCharArray()) {
            if (c == ')') {
                count++;
            }
        }
        return count;
    }

    /**
     * 获取元素的逻辑类型（到下一个元素）
     */
    private LogicType getLogicType(FilterValues filterValues) {
        // Any value other than 1 counts as AND.
        return filterValues.getLogic() == 1 ? LogicType.OR : LogicType.AND;
    }

    /**
     * 解析栈帧
     * 每层可以有多个节点，按该层的逻辑类型组合
     */
    private static class ParseFrame {
        /**
         * Relabelled only while the frame holds a single node; otherwise a logic change starts a
         * new frame, so all nodes in one frame share this logic.
         */
        private LogicType logicType;        // 当前层的逻辑类型
        private final List<ConditionNode> nodes;  // 当前层的节点列表

        ParseFrame(LogicType logicType) {
            this.logicType = logicType;
            this.nodes = new ArrayList<>();
        }

        void addNode(ConditionNode node) {
            // Also drops the null from an empty frame's toNode, so empty scopes leave no trace.
            if (node != null) {
                nodes.add(node);
            }
        }

        LogicType getLogicType() {
            return logicType;
        }

        void setLogicType(LogicType logicType) {
            this.logicType = logicType;
        }

        List<ConditionNode> getNodes() {
            return nodes;
        }

        /**
         * 将当前层转换为节点
         * 如果只有一个节点，直接返回该节点
         * 如果有多个节点，创建逻辑分组节点
         */
        ConditionNode toNode() {
            if (nodes.isEmpty()) {
                return null;
            }
            if (nodes.size() == 1) {
                return nodes.get(0);
            }

            // Example: nodes [A, B] under OR become one OR group with children A and B, in list
            // order.
            ConditionNode group = ConditionNode.group(logicType);
            for (ConditionNode node : nodes) {
                group.addChild(node);
            }

            return group;
        }
    }
}

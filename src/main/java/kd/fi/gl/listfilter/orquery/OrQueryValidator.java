/*
 * Checks whether a filter list may run when special fields, as judged by the supplied predicate,
 * appear under OR logic. validate parses the list into a tree and walks it post-order. On each
 * node it records whether the subtree holds special fields, normal fields or any OR group, then
 * applies the rules at each group. The first failing group ends the walk with false.
 */
package kd.fi.gl.listfilter.orquery;

import java.util.List;
import java.util.function.Predicate;

import kd.fi.gl.listfilter.ConditionNode;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.listfilter.FilterValuesParser;
import kd.fi.gl.listfilter.LogicType;

/**
 * OR查询校验器
 * 负责检测OR逻辑中是否出现特殊字段
 */
public class OrQueryValidator {

	/**
	 * 特殊字段判定接口（由业务层实现）
	 */
	private final Predicate<FilterValues> predicate;

	/**
	 * The predicate decides which leaves are special and is called once per leaf that the walk
	 * reaches.
	 */
	public OrQueryValidator(Predicate<FilterValues> predicate) {
		this.predicate = predicate;
	}

	/**
	 * 校验过滤条件是否违反OR规则
	 *
	 * @param filterValuesList 过滤条件列表
	 * @return true-校验通过，false-校验失败
	 */
	public boolean validate(List<FilterValues> filterValuesList) {
		if (filterValuesList == null || filterValuesList.isEmpty()) {
			// An empty list has no tree, so it passes without calling the predicate.
			return true;
		}

		// 1. 解析表达式树
		FilterValuesParser parser = new FilterValuesParser();
		ConditionNode root = parser.parse(filterValuesList);

		// 2. 递归校验树结构
		return validateNode(root);
	}

	/**
	 * 递归校验表达式树节点
	 *
	 * @param node 表达式树节点
	 * @return true-校验通过，false-校验失败
	 */
	private boolean validateNode(ConditionNode node) {
		if (node == null) {
			return true;
		}

		if (node.isLeaf()) {
			return validateLeafNode(node);
		} else {
			return validateGroupNode(node);
		}
	}

	/**
	 * 校验叶子节点（单个过滤条件）
	 *
	 * @param node 叶子节点
	 * @return true-通过，false-失败
	 */
	private boolean validateLeafNode(ConditionNode node) {
		FilterValues filterValues = node.getFilterValues();

		// 检测该字段是否为特殊字段（使用业务层传入的判定逻辑）
		boolean isSpecial = predicate.test(filterValues);

		// Exactly one of the two flags is set on a leaf, and a leaf on its own never fails.
		node.setHasSpecialField(isSpecial);
		node.setHasNormalField(!isSpecial);

		return true;
	}

	/**
	 * 校验分组节点（逻辑组合）
	 *
	 * @param node 分组节点
	 * @return true-通过，false-失败
	 */
	private boolean validateGroupNode(ConditionNode node) {
		LogicType logicType = node.getLogicType();
		List<ConditionNode> children = node.getChildren();

		// 1. 递归校验所有子节点
		for (ConditionNode child : children) {
			// Children are checked first so that their flags are set before being aggregated
			// below; the first failing child stops the walk, and later siblings keep their default
			// false flags.
			if (!validateNode(child)) {
				return false;
			}
		}

		// 2. 聚合子节点的布尔标记
		boolean hasSpecialField = children.stream().anyMatch(ConditionNode::hasSpecialField);
		boolean hasNormalField = children.stream().anyMatch(ConditionNode::hasNormalField);
		// A child counts as containing OR if it is an OR group itself or already carries the flag
		// from below.
		boolean hasOrInSubtree = children.stream()
					.anyMatch(child -> child.hasOrInSubtree() || (!child.isLeaf() && child.getLogicType() == LogicType.OR));

		node.setHasSpecialField(hasSpecialField);
		node.setHasNormalField(hasNormalField);

		// 3. 根据逻辑类型应用规则
		if (logicType == LogicType.OR) {
			// OR规则：不允许出现特殊字段
			node.setHasOrInSubtree(true);

			// Example: OR(A, S) with S special fails here, and so does OR(A, AND(B, S)), because
			// the flag comes from anywhere in the subtree.
			if (hasSpecialField) {
				return false;
			}
		} else {
			// AND规则：标记是否包含OR
			node.setHasOrInSubtree(hasOrInSubtree);

			// AND规则：若子节点是OR节点，则不能包含特殊字段
			for (ConditionNode child : children) {
				// A nested AND child has already checked its own OR groups. So
				// AND(AND(OR(A,B), S), C) with S special passes, the same as AND(OR(A,B), S, C).
				if (!child.isLeaf() && child.getLogicType() == LogicType.OR) {
					// 子节点是OR，检查其子树是否有特殊字段
					if (child.hasSpecialField()) {
						return false;
					}
				}
			}
		}

		return true;
	}

}

/*
 * Runs the assist-adding and validation tasks over a tree of org and cash-flow-item nodes, depth
 * first, and turns each node's TaskExecutionResult into a list. executeAddAssistOp uses the tree
 * already held by the context. executeValidateAssistOp builds a fresh tree from the org and item
 * trees. collectResults then makes three passes. It stores on every node the failed nodes
 * reachable through its children and dependencies. It rewrites fast_failed results into either a
 * message naming those failures or a skip. It stamps schedule order and proxy status onto each
 * result.
 */
package kd.fi.gl.formplugin.cfext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.cfversion.addassist.CfitemAddingAssistValidateTaskImpl;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.CashflowAddingAssistAdapter;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.TreeDepthFirstScheduleExecutor;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.util.TaskExecutionResult.Status;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/**
 * 现金流量项目版本化公共部分
 */
public class CashflowVersionSaveExtension {
    private static final Log LOG = LogFactory.getLog(CashflowVersionSaveExtension.class);
	/**
	 * Node property key holding a node's set of failed nodes reachable through its children and
	 * dependencies; written and read only inside collectResults.
	 */
	public static final String PROP_FULL_CHILD = "_fullDependNodes";

	/**
	 * Runs the add task on the context's prebuilt root task tree and returns that same root, whose
	 * node data carries the results for a later collectResults call with isValidate false.
	 */
	public static DependBiTreeNode<CfitemContext> executeAddAssistOp(
			CfitemAssistAddingContext assistAddingContext) {
		DependBiTreeNode<CfitemContext> taskTreeNode = assistAddingContext.getRootTask();

		// 深度优先执行
		TreeDepthFirstScheduleExecutor executor = new TreeDepthFirstScheduleExecutor(taskTreeNode);
		executor.execute(new CashflowAddingAssistTaskImpl());
		return taskTreeNode;
	}

	/**
	 * Unlike the add op, builds the task tree here by pairing the org tree with the cash-flow-item
	 * tree, then collects results with validation wording.
	 */
	public static List<TaskExecutionResult<CashflowItemOrgVo>> executeValidateAssistOp(
			CfitemAssistAddingContext assistAddingContext) {
		BiTreeNode<Long, OrgVO> orgTreeNode = assistAddingContext.getRootOrg();
		LOG.info("org_tree_for_validate as:" + orgTreeNode.showFormatTree("\n"));
		BiTreeNode<String, CashflowItemVo> accTreeNode = assistAddingContext.getRootCfItem();
		LOG.info("cf_tree_for_validate as:" + accTreeNode.showFormatTree("\n"));
		CashflowAddingAssistAdapter adapter = new CashflowAddingAssistAdapter();
		DependBiTreeNode<CfitemContext> taskTreeNode = adapter.buildAccOrgTree(orgTreeNode, accTreeNode,
				assistAddingContext);
		// 深度优先执行
		TreeDepthFirstScheduleExecutor executor = new TreeDepthFirstScheduleExecutor(taskTreeNode);
		executor.execute(new CfitemAddingAssistValidateTaskImpl());
		return collectResults(taskTreeNode, true);
	}

	public static List<TaskExecutionResult<CashflowItemOrgVo>> collectResults(
			DependBiTreeNode<CfitemContext> taskTreeNode, boolean isValidate) {
		// Start time for the cost logged in the finally block, so the cost is logged even if
		// collection throws.
		long tick = System.currentTimeMillis();
		// 收集所有节点依赖的失败节点
		Set<DependBiTreeNode<CfitemContext>> nodeSet = new HashSet<>(8);
		taskTreeNode.preTravel((x) -> nodeSet.add((DependBiTreeNode<CfitemContext>) x));
		taskTreeNode.deepFirstTravel((x) -> {
			Set<DependBiTreeNode<CfitemContext>> fullDependNodes = new HashSet<>(8);
			// A leaf with no dependencies skips the scan and gets an empty set, so every node has
			// a set before the next pass reads it.
			if(!CollectionUtils.isEmpty(x.getChild()) || !((DependBiTreeNode<CfitemContext>) x).getDependencies().isEmpty()) {
				DependBiTreeNode<CfitemContext> curNode = (DependBiTreeNode<CfitemContext>) x;
				Stream.concat(curNode.getChild().stream(),curNode.getDependencies().stream()).forEach((c) -> {
					// Direct children and dependencies are added only when they themselves failed.
					if (Status.failed == ((CfitemContext)c.getData()).getExecutionResult().getStatus()){
						fullDependNodes.add((DependBiTreeNode<CfitemContext>) c);
					}
					// Also pulls in failures already recorded on a child, so a failure climbs more
					// than one level. For example, if C failed and B has child C, B's set is {C};
					// if A depends on B, A's set also gets C. This only reaches that far when
					// children are visited before parents.
					if(!CollectionUtils.isEmpty((Set<DependBiTreeNode<CfitemContext>>)c.getPropValue(PROP_FULL_CHILD))) {
						((Set<DependBiTreeNode<CfitemContext>>)c.getPropValue(PROP_FULL_CHILD)).stream().forEach(y -> {
							if (Status.failed  == ((CfitemContext)y.getData()).getExecutionResult().getStatus()){
								fullDependNodes.add(y);
							}
						});
					}

				});
			}

			x.setPropValue(PROP_FULL_CHILD, fullDependNodes);
		});
		if(DebugTrace.enable()) {
			LOG.info("tttt collectResults :"+taskTreeNode.showFormatTree("\n",(x) -> String.valueOf(x.getId())+((CfitemContext)((DependBiTreeNode<CfitemContext>) x).getData()).getExecutionResult().getStatus()));
		}
		taskTreeNode.collect((x) -> {
			DependBiTreeNode<CfitemContext> curNode = (DependBiTreeNode<CfitemContext>) x;
			TaskExecutionResult<CashflowItemOrgVo> curResult = ((CfitemContext) x.getData()).getExecutionResult();
			CfitemAssistAddingContext assistAddingContext = ((CfitemContext) x.getData()).getAssistAddingContext();
			String accountNumber = ((CfitemContext) x.getData()).getAccountNumber();
			long orgId = ((CfitemContext) x.getData()).getOrgId();
			DynamicObject orgDyn = assistAddingContext.getOrgIdDynObjMap().get(orgId);
			// Only fast_failed results are rewritten; every other status passes through unchanged.
			if (Status.fast_failed == ((CfitemContext) curNode.getData()).getExecutionResult().getStatus()) {
				// If the item exists in this org, the fast failure is blamed on the failed nodes
				// under it. The message lists "orgName:itemNumber" pairs, taken from item2 (the
				// org node) and item1 (the item node) of each failed node's tuple.
				if (assistAddingContext.tryGetCfitemIdByOrgAndCfNum(orgId, accountNumber).isPresent()) {
					List<DependBiTreeNode<CfitemContext>> dependFailedNodes = ((Set<DependBiTreeNode<CfitemContext>>) x.getPropValue(PROP_FULL_CHILD))
							.stream().filter(c -> Status.failed == ((CfitemContext) c.getData()).getExecutionResult().getStatus())
							.collect(Collectors.toList());
					
					String refineMsg = String.join(",",
							dependFailedNodes.stream().map(c -> {
								Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> info = ((CfitemContext) c.getData()).getData();
								return String.format("%s:%s", info.item2.getData().getName(), info.item1.getData().getNumber());
							}).collect(Collectors.toList()));
					
					// Same format slot either way; only the wording (validation versus versioning)
					// depends on isValidate.
					String msgTemplate = isValidate ? ResManager.loadKDString("由于下级组织或下级现金流量项目（%s）校验失败，当前组织现金流量项目失败，请检查校验失败的组织以及现金流量项目。", "CashflowVersionSaveExtension_0", "fi-gl-formplugin", new Object[0])
							: ResManager.loadKDString("由于下级组织或下级现金流量项目“%s”版本化失败，当前组织现金流量项目版本化失败，请检查版本化失败的组织以及现金流量项目。", "CashflowVersionSaveExtension_1", "fi-gl-formplugin", new Object[0]);
					curResult.setFailedMsg(String.format(msgTemplate, refineMsg));
				} else {
					curResult.setStatus(Status.skip);
					curResult.setMsgCode("S001");
					curResult.setFailedMsg(String.format(BDCommonResource.getMessageConstantsS001Text(), (Objects.isNull(orgDyn) ? "unknow" : orgDyn.getString("name")), accountNumber));
				}
			}
			return curResult;
		});

		try {
			// Final pass builds the returned list. Because it runs after the rewrite above, a
			// proxy node's status replaces whatever status this node had, including a skip set
			// earlier.
			return new ArrayList<>(taskTreeNode.collect((x) -> {
				DependBiTreeNode<CfitemContext> curNode = (DependBiTreeNode<CfitemContext>) x;
				TaskExecutionResult<CashflowItemOrgVo> curResult = ((CfitemContext) x.getData()).getExecutionResult();
				curResult.setScheduleSeq(((DependBiTreeNode<CfitemContext>) x).getScheduleSeq());
				if (Objects.nonNull(curNode.getProxyNode())) {
					curResult.setStatus(((CfitemContext) curNode.getProxyNode().getData()).getExecutionResult().getStatus());
				}
				return curResult;
			}));
		} finally {
			LOG.info(String.format("%s collect results cost: %s",
					CashflowVersionSaveExtension.class.getName(),
					System.currentTimeMillis() - tick));
		}
	}

}

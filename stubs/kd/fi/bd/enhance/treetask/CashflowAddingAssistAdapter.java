// Stand-in for the base module's task-tree builder: a node per cash-flow item and org; a node's children are the item's sub-items in the same org, its dependencies the same item in the sub-orgs; a sub-org node whose item is its parent org's (shared down) has the node of the org that owns the item as proxy.
package kd.fi.bd.enhance.treetask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

public class CashflowAddingAssistAdapter {
    private final Map<String, DependBiTreeNode<CfitemContext>> nodes = new LinkedHashMap<>();

    public DependBiTreeNode<CfitemContext> buildAccOrgTree(BiTreeNode<Long, OrgVO> orgTree, BiTreeNode<String, CashflowItemVo> itemTree,
        CfitemAssistAddingContext context) {
        DependBiTreeNode<CfitemContext> root = build(orgTree, itemTree, context);
        for (DependBiTreeNode<CfitemContext> node : nodes.values()) {
            BiTreeNode<Long, OrgVO> parentOrg = node.getData().getData().item2.getParent();
            if (parentOrg == null) {
                continue;
            }
            String number = node.getData().getAccountNumber();
            Optional<Long> itemId = context.tryGetCfitemIdByOrgAndCfNum(node.getData().getOrgId(), number);
            if (itemId.isPresent() && itemId.equals(context.tryGetCfitemIdByOrgAndCfNum(parentOrg.getId(), number))) {
                node.setProxyNode(nodes.get(key(parentOrg.getId(), number)));
            }
        }
        for (DependBiTreeNode<CfitemContext> node : nodes.values()) {
            // the proxy is the node that does the work: the top of a chain of proxies
            while (node.getProxyNode() != null && node.getProxyNode().getProxyNode() != null) {
                node.setProxyNode(node.getProxyNode().getProxyNode());
            }
        }
        return root;
    }

    private DependBiTreeNode<CfitemContext> build(BiTreeNode<Long, OrgVO> org, BiTreeNode<String, CashflowItemVo> item, CfitemAssistAddingContext context) {
        String key = key(org.getId(), item.getId());
        DependBiTreeNode<CfitemContext> node = nodes.get(key);
        if (node != null) {
            return node;
        }
        node = new DependBiTreeNode<>(key, new CfitemContext(item, org, context));
        nodes.put(key, node);
        for (BiTreeNode<String, CashflowItemVo> sub : item.getChild()) {
            node.addChild(build(org, sub, context));
        }
        for (BiTreeNode<Long, OrgVO> sub : org.getChild()) {
            node.addDependency(build(sub, item, context));
        }
        return node;
    }

    private static String key(long orgId, String number) {
        return orgId + ":" + number;
    }
}

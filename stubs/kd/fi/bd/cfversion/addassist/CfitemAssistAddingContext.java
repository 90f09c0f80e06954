// Stand-in for the base module's context of adding assist dimensions to cash-flow items: the org tree under a root org (bos_org by parent), the item tree under a root item of that org (bd_cashflowitem by parent), the dimension types to add, the orgs by id, the item an org uses for a number (its own, else the nearest parent org's) and the task tree.
package kd.fi.bd.cfversion.addassist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.enhance.treetask.CashflowAddingAssistAdapter;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

public class CfitemAssistAddingContext {
    private final Map<Long, DynamicObject> orgIdDynObjMap = new HashMap<>();
    private final List<Long> assistTypeIds;
    private final BiTreeNode<Long, OrgVO> rootOrg;
    private final BiTreeNode<String, CashflowItemVo> rootCfItem;
    private DependBiTreeNode<CfitemContext> rootTask;

    public CfitemAssistAddingContext(long rootOrgId, String rootItemNumber, List<Long> assistTypeIds) {
        this.assistTypeIds = assistTypeIds;
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,number,name,parent", new QFilter[0])) {
            orgIdDynObjMap.put(org.getLong("id"), org);
        }
        DynamicObject org = orgIdDynObjMap.get(rootOrgId);
        if (org == null) {
            throw new IllegalArgumentException("no org " + rootOrgId);
        }
        rootOrg = orgTree(org);
        DynamicObject item = BusinessDataServiceHelper.loadSingle("bd_cashflowitem", "id,number,name,parent",
            new QFilter[] {new QFilter("number", "=", rootItemNumber), new QFilter("createorg", "=", rootOrgId)});
        if (item == null) {
            throw new IllegalArgumentException("no cash-flow item " + rootItemNumber + " in org " + rootOrgId);
        }
        rootCfItem = itemTree(item);
    }

    private BiTreeNode<Long, OrgVO> orgTree(DynamicObject org) {
        BiTreeNode<Long, OrgVO> node = new BiTreeNode<>(org.getLong("id"), new OrgVO(org.getLong("id"), org.getString("number"), org.getString("name")));
        for (DynamicObject sub : orgIdDynObjMap.values()) {
            if (sub.getLong("parent_id") == org.getLong("id")) {
                node.addChild(orgTree(sub));
            }
        }
        return node;
    }

    private BiTreeNode<String, CashflowItemVo> itemTree(DynamicObject item) {
        BiTreeNode<String, CashflowItemVo> node = new BiTreeNode<>(item.getString("number"), new CashflowItemVo(item.getString("number"), item.getString("name")));
        for (DynamicObject sub : BusinessDataServiceHelper.load("bd_cashflowitem", "id,number,name,parent",
            new QFilter[] {new QFilter("parent", "=", item.getLong("id"))}, "number")) {
            node.addChild(itemTree(sub));
        }
        return node;
    }

    public BiTreeNode<Long, OrgVO> getRootOrg() {
        return rootOrg;
    }

    public BiTreeNode<String, CashflowItemVo> getRootCfItem() {
        return rootCfItem;
    }

    public Map<Long, DynamicObject> getOrgIdDynObjMap() {
        return orgIdDynObjMap;
    }

    public List<Long> getAssistTypeIds() {
        return assistTypeIds;
    }

    /** The item of this number the org uses: the one it created, else the nearest parent org's. */
    public Optional<Long> tryGetCfitemIdByOrgAndCfNum(long orgId, String number) {
        for (DynamicObject org = orgIdDynObjMap.get(orgId); org != null; org = orgIdDynObjMap.get(org.getLong("parent_id"))) {
            DynamicObject item = BusinessDataServiceHelper.loadSingle("bd_cashflowitem", "id",
                new QFilter[] {new QFilter("number", "=", number), new QFilter("createorg", "=", org.getLong("id"))});
            if (item != null) {
                return Optional.of(item.getLong("id"));
            }
        }
        return Optional.empty();
    }

    /** The task tree of the item tree in the org tree, built once. */
    public DependBiTreeNode<CfitemContext> getRootTask() {
        if (rootTask == null) {
            rootTask = new CashflowAddingAssistAdapter().buildAccOrgTree(rootOrg, rootCfItem, this);
        }
        return rootTask;
    }
}

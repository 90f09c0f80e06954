// Stand-in for the base module's task-tree node: a tree node that also depends on other nodes, with its run order and the node that does its work for it (proxy); travels go through children and dependencies, each node once.
package kd.fi.bd.enhance.treetask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bd.util.BiTreeNode;

public class DependBiTreeNode<T> extends BiTreeNode<String, T> {
    private final List<DependBiTreeNode<T>> dependencies = new ArrayList<>();
    private DependBiTreeNode<T> proxyNode;
    private int scheduleSeq;

    public DependBiTreeNode(String id, T data) {
        super(id, data);
    }

    public List<DependBiTreeNode<T>> getDependencies() {
        return dependencies;
    }

    public void addDependency(DependBiTreeNode<T> node) {
        dependencies.add(node);
    }

    public DependBiTreeNode<T> getProxyNode() {
        return proxyNode;
    }

    public void setProxyNode(DependBiTreeNode<T> proxyNode) {
        this.proxyNode = proxyNode;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    private List<BiTreeNode<String, T>> next() {
        List<BiTreeNode<String, T>> next = new ArrayList<>(getChild());
        next.addAll(dependencies);
        return next;
    }

    @Override
    protected List<BiTreeNode<String, T>> preOrder() {
        Set<BiTreeNode<String, T>> seen = new LinkedHashSet<>();
        walk(this, seen);
        return new ArrayList<>(seen);
    }

    @Override
    protected List<BiTreeNode<String, T>> postOrder() {
        Set<BiTreeNode<String, T>> seen = new LinkedHashSet<>();
        List<BiTreeNode<String, T>> order = new ArrayList<>();
        post(this, seen, order);
        return order;
    }

    private static <T> void walk(BiTreeNode<String, T> node, Set<BiTreeNode<String, T>> seen) {
        if (!seen.add(node)) {
            return;
        }
        for (BiTreeNode<String, T> next : ((DependBiTreeNode<T>) node).next()) {
            walk(next, seen);
        }
    }

    private static <T> void post(BiTreeNode<String, T> node, Set<BiTreeNode<String, T>> seen, List<BiTreeNode<String, T>> order) {
        if (!seen.add(node)) {
            return;
        }
        for (BiTreeNode<String, T> next : ((DependBiTreeNode<T>) node).next()) {
            post(next, seen, order);
        }
        order.add(node);
    }
}

// Stand-in for the base module's tree node: an id, its data, a parent, children and named properties, with travels.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public class BiTreeNode<K, V> {
    private final K id;
    private final V data;
    private BiTreeNode<K, V> parent;
    private final List<BiTreeNode<K, V>> child = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    public K getId() {
        return id;
    }

    public V getData() {
        return data;
    }

    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    public void addChild(BiTreeNode<K, V> node) {
        node.parent = this;
        child.add(node);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }

    /** The nodes under this one (itself included), each once: a node before its children. */
    protected List<BiTreeNode<K, V>> preOrder() {
        List<BiTreeNode<K, V>> nodes = new ArrayList<>();
        nodes.add(this);
        for (BiTreeNode<K, V> node : child) {
            nodes.addAll(node.preOrder());
        }
        return nodes;
    }

    /** The nodes under this one (itself included), each once: a node after its children. */
    protected List<BiTreeNode<K, V>> postOrder() {
        List<BiTreeNode<K, V>> nodes = new ArrayList<>();
        for (BiTreeNode<K, V> node : child) {
            nodes.addAll(node.postOrder());
        }
        nodes.add(this);
        return nodes;
    }

    public void preTravel(Consumer<BiTreeNode<K, V>> action) {
        preOrder().forEach(action);
    }

    /** Visits the nodes deepest first: children before their parent. */
    public void deepFirstTravel(Consumer<BiTreeNode<K, V>> action) {
        postOrder().forEach(action);
    }

    /** What the function makes of each node, in pre-order. */
    public <R> List<R> collect(Function<BiTreeNode<K, V>, R> function) {
        List<R> result = new ArrayList<>();
        for (BiTreeNode<K, V> node : preOrder()) {
            result.add(function.apply(node));
        }
        return result;
    }

    public String showFormatTree(String separator) {
        return showFormatTree(separator, node -> String.valueOf(node.getId()));
    }

    /** One line a node, indented by its depth, joined by the separator. */
    public String showFormatTree(String separator, Function<BiTreeNode<K, V>, String> text) {
        List<String> lines = new ArrayList<>();
        format(this, 0, text, lines);
        return String.join(separator, lines);
    }

    private static <K, V> void format(BiTreeNode<K, V> node, int depth, Function<BiTreeNode<K, V>, String> text, List<String> lines) {
        lines.add(String.join("", java.util.Collections.nCopies(depth, "  ")) + text.apply(node));
        for (BiTreeNode<K, V> c : node.child) {
            format(c, depth + 1, text, lines);
        }
    }
}

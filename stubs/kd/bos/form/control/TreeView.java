// Stand-in for the platform's tree view control: the ids of its selected nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class TreeView extends Control {
    private final TreeState state = new TreeState();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public TreeState getTreeState() {
        return state;
    }

    /** The tree's state: the selected nodes. */
    public static class TreeState {
        private final List<String> selected = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return selected;
        }
    }
}

// Stand-in for the platform's tree node: its id, its parent's id ("0" for a root) and its text.
package kd.bos.entity.tree;

public class TreeNode implements java.io.Serializable {
    private String id;
    private String parentid;
    private String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    @Override
    public String toString() {
        return id + (text == null ? "" : " " + text) + " (parent " + parentid + ")";
    }
}

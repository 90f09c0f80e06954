// Stand-in for the base module's task run on one node of a task tree: it sets the node's execution result.
package kd.fi.bd.enhance.treetask;

public interface ITreeNodeTask<T> {
    void execute(T context);
}

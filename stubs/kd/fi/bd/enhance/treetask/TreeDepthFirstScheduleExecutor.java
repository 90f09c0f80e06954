// Stand-in for the base module's depth-first task scheduler: runs a task on every node of a task tree, children and dependencies first, numbering the runs; a node whose children or dependencies failed fails fast without running, a node whose work a proxy node does is skipped.
package kd.fi.bd.enhance.treetask;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult.Status;

public class TreeDepthFirstScheduleExecutor {
    private final DependBiTreeNode<CfitemContext> root;

    public TreeDepthFirstScheduleExecutor(DependBiTreeNode<CfitemContext> root) {
        this.root = root;
    }

    public void execute(ITreeNodeTask<CfitemContext> task) {
        int[] seq = {0};
        root.deepFirstTravel(x -> {
            DependBiTreeNode<CfitemContext> node = (DependBiTreeNode<CfitemContext>) x;
            node.setScheduleSeq(++seq[0]);
            CfitemContext context = node.getData();
            if (node.getProxyNode() != null) {
                context.getExecutionResult().setStatus(Status.skip);
                return;
            }
            List<BiTreeNode<String, CfitemContext>> before = new ArrayList<>(node.getChild());
            before.addAll(node.getDependencies());
            for (BiTreeNode<String, CfitemContext> c : before) {
                Status status = c.getData().getExecutionResult().getStatus();
                if (status == Status.failed || status == Status.fast_failed) {
                    context.getExecutionResult().setStatus(Status.fast_failed);
                    return;
                }
            }
            task.execute(context);
        });
    }
}

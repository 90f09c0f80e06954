// Stand-in for the platform's job task: the body a job runs with its parameters; its progress is shown on the job form.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    /** The job form shows the progress (printed). */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        host.FormView.print("job progress " + progress + ": " + desc);
    }
}

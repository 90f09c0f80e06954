// Stand-in for the platform's job progress form: shows it over the view, runs a real-time job's task at once, then closes it ("complete").
package kd.bos.schedule.form;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("bos_jobform");
        form.setCaption(String.valueOf(info.getJobInfo().getlName()));
        form.setCustomParam("app", info.getJobInfo().getAppId());
        form.setCustomParam("canbackground", info.isCanBackground());
        form.setCustomParam("canstop", info.isCanStop());
        form.setCloseCallBack(info.getCloseCallBack());
        view.showForm(form);
        try {
            AbstractTask task = (AbstractTask) Class.forName(info.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            // Runs the task synchronously on the caller's thread; the platform instead hands the
            // job to its scheduler and returns at once.
            task.execute(RequestContext.get(), new HashMap<>(info.getJobInfo().getParams()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((host.FormView) view).closeShownForm(form);
    }
}

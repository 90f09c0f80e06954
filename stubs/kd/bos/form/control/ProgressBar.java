// Stand-in for the platform's progress bar: started, it ticks its listeners (the runner's tick command); its percent and title are kept on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String title;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * start only sets the flag and records the state, unlike the platform's bar, where starting
     * makes the client poll onProgress repeatedly.
     */
    public void start() {
        running = true;
        record();
    }

    public void stop() {
        running = false;
        record();
    }

    public void setPercent(int percent) {
        setPercent(percent, null);
    }

    public void setPercent(int percent, String title) {
        this.percent = percent;
        this.title = title;
        record();
    }

    private void record() {
        host.FormView.state(getView(), getKey(), percent + "%" + (title == null ? "" : " \"" + title + "\"") + (running ? " running" : ""));
    }
}

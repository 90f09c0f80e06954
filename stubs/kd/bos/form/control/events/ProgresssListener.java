// Stand-in for the platform's progress listener: hears each tick of a started progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}

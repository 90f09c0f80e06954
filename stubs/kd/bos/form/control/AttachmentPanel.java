// Stand-in for the platform's attachment panel: the listeners of files uploaded or removed, and the files uploaded into it (not saved yet).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    /** The files uploaded into the panel (name, type, size), not saved yet. */
    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}

// Stand-in for the platform's attachment panel: the files the user uploaded into it (name, type, size), not saved yet.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}

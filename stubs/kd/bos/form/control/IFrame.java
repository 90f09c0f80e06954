// Stand-in for the platform's embedded frame control: messages posted to it are printed.
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.IFormView;

public class IFrame extends Control {
    public IFrame(String key, IFormView view) {
        super(key, view);
    }

    public void postMessage(IFrameMessage message) {
        host.FormView.print("frame " + getKey() + " message " + message.getType());
    }
}

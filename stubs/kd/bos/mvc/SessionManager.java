// Stand-in for the platform's session: the views open in it, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, or null when it is gone. */
    public IFormView getView(String pageId) {
        return host.Runner.viewOf(pageId);
    }
}

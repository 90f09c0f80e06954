// Stand-in for the platform's session manager: the open views of the session, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return host.FormView.page(pageId);
    }

    /** The open view of a page, without running its plugins. */
    public IFormView getViewNoPlugin(String pageId) {
        return host.FormView.page(pageId);
    }
}

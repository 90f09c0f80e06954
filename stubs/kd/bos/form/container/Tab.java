// Stand-in for the platform's tab container: the page it shows (the first selected, else none).
package kd.bos.form.container;

import kd.bos.form.IFormView;

public class Tab extends kd.bos.form.control.Tab {
    private String currentTab;

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The host: the user selects a page. */
    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}

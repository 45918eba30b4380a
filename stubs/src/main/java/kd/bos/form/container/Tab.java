// Stand-in for the host platform: a tab control; it keeps the current tab page.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        record("activeTab", tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }
}

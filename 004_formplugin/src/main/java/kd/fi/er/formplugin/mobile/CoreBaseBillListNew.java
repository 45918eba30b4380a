/*
 * Gives mobile bill lists status tabs. Subclasses pass in the tab definitions. Switching tabs
 * stores the tab key in the page cache and refreshes the list, and setFilter adds a bill status
 * filter for the stored tab, falling back to the first tab before any switch.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 移动端单据列表：按页签分状态列出单据。每个页签（MobileListStateInfo）列出其单据状态的单据，
 * 打开列表时在第一个页签；切换页签后列表按新页签的状态重新过滤。
 */
public abstract class CoreBaseBillListNew extends AbstractListPlugin {

    /**
     * 状态页签控件
     */
    protected static final String TAB_KEY = "tabap";

    /**
     * 列表控件
     */
    protected static final String BILL_LIST_KEY = "billlistap";

    /**
     * 页面缓存中当前页签的键
     */
    private static final String CURRENT_TAB = "currenttab";

    /**
     * Tab definitions; the first entry is the default tab.
     */
    private final List<MobileListStateInfo> stateInfoList;

    protected CoreBaseBillListNew(List<MobileListStateInfo> stateInfoList) {
        // A null list becomes empty, so lookups never fail and no status filter is ever added.
        this.stateInfoList = stateInfoList == null ? new ArrayList<>() : stateInfoList;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB_KEY);
        if (tab != null) {
            // The plugin itself is the listener, so tabSelected below runs on each tab switch.
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        super.tabSelected(evt);
        // A tab key with no definition is ignored and leaves both the cached tab and the list as
        // they were.
        if (getStateInfo(evt.getTabKey()) == null) {
            return;
        }
        this.getPageCache().put(CURRENT_TAB, evt.getTabKey());
        BillList billList = this.getControl(BILL_LIST_KEY);
        if (billList != null) {
            // The refresh reloads the list so the filter for the newly cached tab applies.
            billList.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        MobileListStateInfo stateInfo = getCurrentStateInfo();
        // A tab with a null or empty status list adds no filter and so lists bills of every
        // status.
        if (stateInfo != null && stateInfo.getBillStatusList() != null && !stateInfo.getBillStatusList().isEmpty()) {
            e.getQFilters().add(new QFilter("billstatus", "in", stateInfo.getBillStatusList()));
        }
    }

    /**
     * 当前页签；未切换过页签时为第一个页签
     */
    protected MobileListStateInfo getCurrentStateInfo() {
        MobileListStateInfo current = getStateInfo(this.getPageCache().get(CURRENT_TAB));
        if (current == null && !stateInfoList.isEmpty()) {
            current = stateInfoList.get(0);
        }
        return current;
    }

    /**
     * Returns the first definition whose key matches, or null for a null or unknown key.
     */
    private MobileListStateInfo getStateInfo(String tabKey) {
        if (tabKey == null) {
            return null;
        }
        for (MobileListStateInfo stateInfo : stateInfoList) {
            if (tabKey.equals(stateInfo.getTabKey())) {
                return stateInfo;
            }
        }
        return null;
    }
}

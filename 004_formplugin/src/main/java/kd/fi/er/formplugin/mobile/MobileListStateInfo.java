/*
 * Describes one mobile list tab through final fields set only in the constructor: its key, the
 * bill statuses it lists and its caption.
 */
package kd.fi.er.formplugin.mobile;

import java.util.List;

/**
 * 移动端单据列表的一个页签：页签标识、该页签列出的单据状态、页签标题
 */
public class MobileListStateInfo {

    private final String tabKey;
    /**
     * Stored as given; a null or empty list leaves the tab unfiltered.
     */
    private final List<String> billStatusList;
    private final MultiLang caption;

    public MobileListStateInfo(String tabKey, List<String> billStatusList, MultiLang caption) {
        this.tabKey = tabKey;
        this.billStatusList = billStatusList;
        this.caption = caption;
    }

    public String getTabKey() {
        return tabKey;
    }

    public List<String> getBillStatusList() {
        return billStatusList;
    }

    public MultiLang getCaption() {
        return caption;
    }
}

// Stand-in for the host platform: a report shown as a tree; plug-ins name the column that expands.
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String treeExpandColId;
    private boolean treeReportList;

    public TreeReportListEvent(Object source) {
        super(source);
    }

    public String getTreeExpandColId() {
        return treeExpandColId;
    }

    public void setTreeExpandColId(String treeExpandColId) {
        this.treeExpandColId = treeExpandColId;
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}

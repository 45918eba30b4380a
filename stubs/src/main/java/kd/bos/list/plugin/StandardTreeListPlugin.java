// Stand-in for the host platform: the base of a tree list plug-in.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }
}

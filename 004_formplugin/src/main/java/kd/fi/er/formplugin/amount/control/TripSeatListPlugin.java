/*
 * Configures a tree list that lists only enabled groups whose tripcontrol equals VEHICLE_CONTROL.
 * initialize adds that filter to the tree model, and initializeTree orders the tree query by
 * "number". initTreeToolbar hides the tree button panel, and beforeShowBill opens every bill from
 * the list as a modal window. After binding a list view, the node id passed in the "nodeId" custom
 * parameter, if any, is selected, focused and refreshed.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.fi.er.common.TripControlCategoryEnum;

import org.apache.commons.lang3.StringUtils;

public class TripSeatListPlugin extends StandardTreeListPlugin {


    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
 // A new OpenStyle with ShowType.Modal replaces whatever open style the parameter carried.
 OpenStyle openStyle = new OpenStyle();
         openStyle.setShowType(ShowType.Modal);
         billShowParameter.setOpenStyle(openStyle);
    }


    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        TreeListModel treeModel = (TreeListModel) this.getTreeListView().getTreeModel();
        // The "order" query parameter sorts the tree nodes by their number field.
        treeModel.getQueryParas().put("order", "number");
    }

    @Override
    public void initialize() {
        super.initialize();
        TreeListModel treeModel = (TreeListModel) this.getTreeListView().getTreeModel();
        // Both conditions must hold for a group to appear in the tree.
        treeModel.getTreeFilter().add(new QFilter("enable", "=", '1')
                .and(new QFilter("tripcontrol", "=", TripControlCategoryEnum.VEHICLE_CONTROL.getValue())));

    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_treebtn"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (e.getSource() instanceof ListView) {
            String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");

            // Nothing is selected when no nodeId is passed or the tree model has no group
            // property.
            if (!StringUtils.isEmpty(nodeId) && this.getTreeModel().getGroupProp() != null) {
                TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(nodeId);
                // The node is set as current before it is focused and refreshed, so the list loads
                // the data for that node.
                this.getTreeModel().setCurrentNodeId(nodeId);
                this.getTreeListView().getTreeView().focusNode(treeNode);
                this.getTreeListView().refreshTreeNode(nodeId);
            }
        }
    }
}

/*
 * Holds one relation between a row on the main view and a set of rows on the other view. It
 * records which view is main, the relation kind, the main row's id and positions, and the other
 * side's ids and, optionally, expense models. The constructor sets the view, kind, id and
 * other-side ids; the rest are filled in afterwards through setters.
 */
package kd.fi.er.common.invoice.model;

import java.util.Set;

import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

public class InvoiceRelation {
    private RelationMainView mainView;
    private ItemInvoiceRelationEnum relationEnum;
    private Long mainViewId;
    /**
     * Both indices stay 0 until set, and 0 is also a real row position, so an unset index cannot
     * be told apart from row 0.
     */
    private int mainViewRowIndex;
    private int mainViewParentIndex;

    private Set<Long> otherViewIds;
    /**
     * Stays null until setOtherViewModels is called.
     */
    private Set<DetailExpenseModel> otherViewModels;

    public InvoiceRelation(RelationMainView mainView, ItemInvoiceRelationEnum relationEnum, Long mainViewId,
        Set<Long> otherViewIds) {
        this.mainView = mainView;
        this.relationEnum = relationEnum;
        this.mainViewId = mainViewId;
        // The caller's set is stored as it is, not copied, so later changes to it show through
        // getOtherViewIds.
        this.otherViewIds = otherViewIds;
    }

    public RelationMainView getMainView() {
        return mainView;
    }

    public void setMainView(RelationMainView mainView) {
        this.mainView = mainView;
    }

    public ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }

    public void setRelationEnum(ItemInvoiceRelationEnum relationEnum) {
        this.relationEnum = relationEnum;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    public void setMainViewId(Long mainViewId) {
        this.mainViewId = mainViewId;
    }

    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }

    public void setOtherViewIds(Set<Long> otherViewIds) {
        this.otherViewIds = otherViewIds;
    }

    public int getMainViewRowIndex() {
        return mainViewRowIndex;
    }

    public void setMainViewRowIndex(int mainViewRowIndex) {
        this.mainViewRowIndex = mainViewRowIndex;
    }

    public int getMainViewParentIndex() {
        return mainViewParentIndex;
    }

    public void setMainViewParentIndex(int mainViewParentIndex) {
        this.mainViewParentIndex = mainViewParentIndex;
    }

    public Set<DetailExpenseModel> getOtherViewModels() {
        return otherViewModels;
    }

    public void setOtherViewModels(Set<DetailExpenseModel> otherViewModels) {
        this.otherViewModels = otherViewModels;
    }

    @Override
    public String toString() {
        return "InvoiceRelation{" + "mainView=" + mainView + ", relationEnum=" + relationEnum + ", mainViewId="
            + mainViewId + ", mainViewRowIndex=" + mainViewRowIndex + ", mainViewParentIndex=" + mainViewParentIndex
            + ", otherViewIds=" + otherViewIds + ", otherViewModels=" + otherViewModels + '}';
    }
}

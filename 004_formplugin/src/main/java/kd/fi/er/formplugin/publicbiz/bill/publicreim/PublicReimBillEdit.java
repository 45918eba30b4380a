/*
 * Keeps the write-back amounts of expense rows linked to a source bill equal to their approved
 * amounts. propertyChanged reacts to a change in the approved amount or the approved local amount
 * and recomputes each changed row. recountWriteBackAmount is static and can be called with any
 * model.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 对公报销单：费用明细核定金额变化后重算回写来源单据（项目、合同）的金额
 */
public class PublicReimBillEdit extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("expeapproveamount".equals(propName) || "expeapprovecurramount".equals(propName)) {
            // Each changed row is recomputed, so a batch change to several rows updates all of
            // them.
            for (ChangeData changeData : e.getChangeSet()) {
                recountWriteBackAmount(this.getModel(), changeData.getRowIndex());
            }
        }
    }

    /**
     * 有回写来源单据的费用明细行：回写金额取核定金额，回写本位币金额取核定本位币金额
     */
    public static void recountWriteBackAmount(IDataModel model, int rowIndex) {
        // Forms without the write-back fields, and negative row indexes, are skipped.
        if (rowIndex < 0 || model.getProperty("wbamount") == null || model.getProperty("wbsrcbillid") == null) {
            return;
        }
        Object srcBillId = model.getValue("wbsrcbillid", rowIndex);
        // An id of 0 counts as no source bill, so such rows keep their write-back amounts.
        if (srcBillId == null || Long.valueOf(0L).equals(Long.valueOf(srcBillId.toString()))) {
            return;
        }
        // Both values are copied as a pair, whichever approved field changed: for example, an
        // approved amount of 500 gives a write-back amount of 500.
        model.setValue("wbamount", model.getValue("expeapproveamount", rowIndex), rowIndex);
        if (model.getProperty("wbcuramount") != null) {
            model.setValue("wbcuramount", model.getValue("expeapprovecurramount", rowIndex), rowIndex);
        }
    }
}

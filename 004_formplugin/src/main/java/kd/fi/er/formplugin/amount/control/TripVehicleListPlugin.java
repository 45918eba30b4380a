/*
 * Opens each bill from this vehicle list as a modal dialog: before the bill form is shown, its
 * show parameter gets a new open style set to modal.
 */
package kd.fi.er.formplugin.amount.control;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description:  此类为车辆单据列表实现类
 */
public class TripVehicleListPlugin  extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        billShowParameter.setOpenStyle(openStyle);
    }
}

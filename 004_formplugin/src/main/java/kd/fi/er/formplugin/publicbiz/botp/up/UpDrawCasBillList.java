/*
 * Configures a list opened from a parent form: bills opened from it are shown without merged rows,
 * and its rows are limited by a filter that PublicUpBillUtil builds from the parent form's model.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicUpBillUtil;

public class UpDrawCasBillList extends AbstractListPlugin {


    private static final Log log = LogFactory.getLog(UpDrawCasBillList.class);

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        FormShowParameter parameter = e.getParameter();
        // Passes ismergerows as false to every bill form opened from this list.
        parameter.setCustomParam("ismergerows", false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            if (parentModel == null) {
                return;
            }
            // 根据父单选择分录，创建子界面过滤条件
            QFilter selectedEntryQfilter = PublicUpBillUtil.getUpDrawCasBillFilter(parentModel);
            log.info("-----selectedEntryQfilter-----{}", selectedEntryQfilter.toString());
            // The special data permission filter is cleared so that only the custom filter from
            // the parent limits the rows; when there is no parent view, no filter is added.
            e.setSpecialDataPermQFilter(null);
            e.addCustomQFilter(selectedEntryQfilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

}

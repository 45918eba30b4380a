/*
 * Narrows the expense item picker on this form: registerListener attaches this plugin to the
 * expenseitem control, and each time its F7 list opens, beforeF7Select adds filters so that only
 * enabled items within the creating organization's base data scope are offered.
 */
package kd.fi.er.formplugin.base;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErRelExpenseFundFlowPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expenseItem = (BasedataEdit)this.getView().getControl("expenseitem");
        expenseItem.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        Object createOrg = getModel().getValue("createorg");
        // With no creating organization there is no company to scope by, so the list opens without
        // the two extra filters.
        if(null == createOrg){
            return;
        }
        Long companyId = ErCommonUtils.getPk(createOrg);
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", companyId);
        // The new filters are appended to the list parameter's own filter collection, so they sit
        // alongside any filters already placed there.
        List<QFilter> listQFilter = showParameter.getListFilterParameter().getQFilters();
        listQFilter.add(new QFilter("enable", "=", Boolean.TRUE));
        listQFilter.add(bdFilter);
    }
}

/*
 * Limits the payer F7 list to employees whose department is the record's creating organisation or
 * one of its subordinates. registerListener attaches the handler to the payer field, and the
 * filter is built each time the selector opens, from the current createorg.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 收款信息行政组织选择增加该组织以及下级组织过滤
 *
 */
public class PayeeEditOrgFilter extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog("PayeeEditOrgFilter");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The payer control may be absent from the form, so the listener is attached only when it
        // exists.
        BasedataEdit payer = (BasedataEdit) this.getControl("payer");
        if (payer != null) {
            payer.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 付款人（员工）限定为创建组织及其下级组织的人员
        if ("payer".equals(e.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(getEmployeeQFilter());
        }
    }

    private QFilter getEmployeeQFilter() {
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) model.getValue("createorg");
        // 创建组织及其所有下级组织
        QFilter qFilter;
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                    Lists.newArrayList(companyId), true);
            logger.info("当前公司:" + companyId + ", 其下级所有组织列表为: " + allOrgList);
            QFilter payerF7 = null;
            // An empty or null subordinate list falls back to matching the company itself.
            if ((null != allOrgList) && (!allOrgList.isEmpty())) {
                payerF7 = new QFilter("entryentity.dpt", "in", allOrgList);
            } else {
                payerF7 = new QFilter("entryentity.dpt", "=", companyId);
            }
            qFilter = payerF7;
        } else {
            // "1=?" with 1 is always true, so with no createorg the list is not restricted.
            qFilter = QFilter.of("1=?", 1);
        }
        return qFilter;
    }
}

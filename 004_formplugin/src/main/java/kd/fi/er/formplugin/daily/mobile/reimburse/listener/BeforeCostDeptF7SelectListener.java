/*
 * F7 listener for the cost department field. It passes organization function 01 to the list form
 * and turns off multi-select when that form is a list; the range does not depend on bill values.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * 费用承担部门F7过滤：只列行政组织职能（01）的部门，且仅单选。
 */
public class BeforeCostDeptF7SelectListener implements BeforeF7SelectListener {

    /**
     * 部门范围不随单据值变化，模型只用来标明监听所在的单据。
     */
    public BeforeCostDeptF7SelectListener(IDataModel model) {
    }

    /**
     * Delegates to the model constructor, so both constructors behave the same.
     */
    public BeforeCostDeptF7SelectListener(IFormView view) {
        this(view.getModel());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter formShowParameter = event.getFormShowParameter();
        formShowParameter.setCustomParam("orgFuncId", "01");
        if (formShowParameter instanceof ListShowParameter) {
            ((ListShowParameter) formShowParameter).setMultiSelect(false);
        }
    }
}

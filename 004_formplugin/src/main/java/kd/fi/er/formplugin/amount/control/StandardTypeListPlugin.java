/*
 * Passes a "newtrip" flag from the list to the bill form it opens. beforeDoOperation stores "true"
 * in the page cache when a New operation has the operate key "newtrip". beforeShowBill then reads
 * the flag, removes it and, if it was set, copies it into the bill's custom parameters for
 * StandardTypeFormPlugin.afterCreateNewData. The two calls must come in that order.
 */
package kd.fi.er.formplugin.amount.control;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 出差标准-分类列表插件
 *
 */
public class StandardTypeListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(StandardTypeListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // This override only delegates and adds no filter of its own.
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 打开新增差旅业务事项页面时，记录标识位用于加载单据时使用
        if (args.getSource() instanceof New) {
            New btn = (New) args.getSource();
            // 来自新增差旅业务事项操作
            if ("newtrip".equals(btn.getOperateKey())) {
                this.getView().getPageCache().put("newtrip", "true");
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String newtrip = this.getPageCache().get("newtrip");
        // The flag is removed before it is checked, so it applies to one bill opening only. A
        // later plain New therefore does not inherit it.
        this.getPageCache().remove("newtrip");
        // 差旅新增时记录标识位用于加载单据时使用
        if ("true".equals(newtrip)) {
            e.getParameter().setCustomParam("newtrip", "true");
        }
    }
}

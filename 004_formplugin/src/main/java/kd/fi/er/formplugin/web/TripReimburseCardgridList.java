/*
 * Handles the card-grid list of trip reimbursement bills and passes a travel business item into
 * the bill it opens. Clicking the domestic or international toolbar item stores that item in the
 * page cache. When a card-grid bill is then opened, the stored value is handed over as a custom
 * parameter and removed from the cache. The class also sets an audit variable for print preview
 * and marks copy operations in the page cache.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class TripReimburseCardgridList extends AbstractListPlugin {
    public TripReimburseCardgridList() {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        if(this.getView() instanceof AbstractListView && ErEntityTypeUtils.isCardGridTripReimburseBill(((AbstractListView)this.getView()).getEntityTypeId())){


            Map<String, Object> config = e.getParameter().getCustomParams();
            // Every bill opened from a card-grid list gets the "_noloadsetting_" custom parameter
            // set to true.
            config.put("_noloadsetting_", Boolean.TRUE);

            String bizitem = getPageCache().get("bizitem");
            // The value is removed right after it is read, so a later open without a new click
            // does not reuse an old choice.
            this.getPageCache().remove("bizitem");

            // An existing bizitem parameter takes priority; the cached value is only used when
            // none is set.
            if(StringUtils.isNotEmpty(bizitem)&&config.get("bizitem")==null){
                e.getParameter().setCustomParam("bizitem", bizitem);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        if (StringUtils.equals(source.getOperateKey(), "printpreview")) {
            OperateOption printOp = source.getOption();
            // Print preview carries a fixed custom audit value in its operation option.
            printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "E,F,G,H,I");
        }
        String objectId = ((FormOperate)e.getSource()).getOperateKey();
        if ("copy".equalsIgnoreCase(objectId)) {// 针对复制进行特殊处理
            IPageCache pageCache = this.getPageCache();
            // The copy marker stays in the page cache, because nothing in this class removes it.
            pageCache.put("operation", "copy");

        }
    }



    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        // Other item keys leave the cache unchanged, so an earlier travel choice remains until a
        // bill is opened.
        if("DomesticTravel".equals(evt.getItemKey())){
            this.getView().getPageCache().put("bizitem","DomesticTravel");
        }else if("InternationalTravel".equals(evt.getItemKey())){
            this.getView().getPageCache().put("bizitem","InternationalTravel");
        }
    }
}

/*
 * Fills a mobile sub-view that shows one expense row of one trip in a travel reimbursement bill.
 * The view finds the bill two levels up: its parent page is the trip card, and that card's parent
 * is the bill. The custom parameters tripIndex and index choose the trip row and the expense row
 * within it. afterCreateNewData copies values from the bill header and then from the chosen
 * expense row, then sets the expense item icon and the invoice-number label. Clicking that label
 * gathers the serial numbers of the invoices linked to this expense row and shows them in the
 * mobile invoice list.
 */
package kd.fi.er.formplugin.bill;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差行程子界面，用于查看分录的详细信息
 */
public class TripreimburseEntryEntitylMobPlugin extends AbstractFormPlugin implements ITripreimburseApproval {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("vectorap", "invoicenolabel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        IFormView view = this.getView();
        view.getModel();

        // The opener must pass index as an Integer and tripIndex as a String; any other type fails
        // the cast or the parse.
        int index = (Integer)view.getFormShowParameter().getCustomParam("index");
        int tripIndex = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("tripIndex"));
        // 获得上层的行程卡片视图
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        String ppPageId = parentView.getFormShowParameter().getParentPageId();
        // 获得单据视图，以获取各宿主单据信息
        IFormView ppView = parentView.getViewNoPlugin(ppPageId);
        IDataModel ppModel = ppView.getModel();

        // setSubViewVal is called with the bill header first and then with the selected expense
        // row. When either index is out of range, only the header call happens.
        this.setSubViewVal(view, ppModel.getDataEntity());
        DynamicObjectCollection tripentrys = ppModel.getDataEntity(true).getDynamicObjectCollection("tripentry");

        DynamicObject tripentry = null;
        // Both indices are bounds-checked, so an out-of-range trip or expense index leaves the
        // view with header values only.
        if(tripentrys.getRowCount() > tripIndex){
            tripentry = tripentrys.get(tripIndex);
            DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
            if(entrys.size() > index){
                DynamicObject entry = entrys.get(index);
                this.setSubViewVal(view, entry);
            }
        }
        // The icon URL comes from the expense item's expenseitemiconmob field and is applied only
        // when it is non-empty and the image control exists.
        DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("expenseitem");
        if(expenseitem != null){
            String iconUrl = expenseitem.getString("expenseitemiconmob");
            Image image = (Image) this.getControl("imageap");
            if(StringUtils.isNotEmpty(iconUrl) && image != null){
                image.setUrl(iconUrl);
            }
        }

        Label label =(Label) this.getControl("invoicenolabel");
        if(label != null){
            label.setText((String)this.getModel().getValue("invoiceno_entry"));
        }

    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control) {
            final Control ctl = (Control) evt.getSource();
            final String key = ctl.getKey();
            if(StringUtils.equals(key, "invoicenolabel")){
                IFormView view = this.getView();
                int index = (Integer)view.getFormShowParameter().getCustomParam("index");
                int tripIndex = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("tripIndex"));
                // 获得上层的行程卡片视图
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                String ppPageId = parentView.getFormShowParameter().getParentPageId();
                // 获得单据视图，以获取各宿主单据信息
                IFormView ppView = parentView.getViewNoPlugin(ppPageId);
                IDataModel ppModel = ppView.getModel();
                String val = (String) this.getModel().getValue("invoiceno_entry");
                // Nothing happens when this row has no invoice number.
                if(StringUtils.isNotEmpty(val)){
                    Object id = this.getModel().getValue("id");
                    // invoiceandexpense links expense entry ids to invoice entry ids. Example: if
                    // this row's id 7 is linked to invoice entries 11 and 12, the list is [11,
                    // 12].
                    List<Long> list = ppModel.getEntryEntity("invoiceandexpense").stream()
                            .filter(d -> id.equals(d.getLong("expenseentryid")))
                            .map(m -> m.getLong("invoiceentryid"))
				.collect(Collectors.toList());

                    //获得所有的发票数据
                    final DynamicObjectCollection invoiceHeadEntryDOs = ppModel.getEntryEntity("invoiceentry");
                    //筛选该费用分录关联发票的流水号
                    Set<String> serials = invoiceHeadEntryDOs.stream().filter(n -> list
                            .contains(n.getPkValue())).map(n -> n.getString("serialno")).collect(Collectors.toSet());

                    //获取发票云配置
                    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(ppModel.getValue("costcompany")));

                    //在移动端展示发票列表
                    InvoiceService.getInstanceService().showInvoiceListInMob(this, ppModel, serials, config,null);

                }
            }
        }
    }
}

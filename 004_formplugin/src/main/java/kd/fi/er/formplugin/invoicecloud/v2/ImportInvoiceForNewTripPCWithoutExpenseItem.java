/*
 * Links trip expense detail rows to invoices chosen in a modal picker on the trip bill's PC form,
 * without binding expense items. A click on mapinvoice checks that a trip row has focus and
 * expense sub-rows are selected. It then opens er_selectmapinvoice with a close callback whose
 * action id matches the form id. closedCallBack hands the picker's selected expense models and
 * invoice ids to the shared relate-invoice helper. Billing pool and other callbacks go to the
 * parent.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bizinterface.common.billingpool.IBillingPoolService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.invoice.InvoiceHelper;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入发票(非自动)插件(不绑定费用项目)
 *
 */
public class ImportInvoiceForNewTripPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin implements IBillingPoolService {
    private static final Log log = LogFactory.getLog(ImportInvoiceForNewTripPCWithoutExpenseItem.class);

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            if (StringUtils.equalsIgnoreCase(key, "mapinvoice")) {
                openMapInvoice();
            }
        }
    }

    private void openMapInvoice() {
        EntryGrid selectCard_parent = (EntryGrid) getControl("tripentry");
        AbstractGrid.GridState entryState = selectCard_parent.getEntryState();
        int selectCardIndex = entryState.getFocusRow();
        EmbedSubEntryGrid selectExpense = (EmbedSubEntryGrid) this.getControl("entryentity");
        int[] selectRows = selectExpense.getSelectRows();//集合是空的说明没有分录被选中
        log.info("selectCardIndex : " + selectCardIndex + ",selectRows : " + Arrays.toString(selectRows));
        // Both a focused trip row (a negative focus row counts as none) and at least one selected
        // sub-entry row are required; otherwise a tip asks the user to choose a trip detail.
        if (selectCardIndex >= 0 && selectRows.length != 0) {
            //弹出发票选择界面
            Map<String, Object> param = new HashMap<>();
            param.put("formId", "er_selectmapinvoice");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            // The callback id reuses the form id, which closedCallBack compares against to pick up
            // the result.
            showParameter.setCloseCallBack(new CloseCallBack(this, "er_selectmapinvoice"));
            getView().showForm(showParameter);

        } else {
            getExtView().showTipNotification(ResManager.loadKDString("请先选择差旅明细。",
                    "ImportInvoiceForNewTripPCWithoutExpenseItem_0",
                    "fi-er-formplugin"));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equals("er_selectmapinvoice", actionId)) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // A null or empty result from the picker changes nothing.
            if (returnMap != null && !returnMap.isEmpty()) {
                List<DetailExpenseModel> expenseModels = (List) returnMap.get("selectExpense");
                List<Long> selectedInvoiceIds = (List) returnMap.get("selectedInvoiceIds");
                // The mapping type is derived from the current view, so the helper relates
                // invoices as this bill's entity requires.
                InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(getView());
                InvoiceHelper.selectRelateInvoice(getView(), mappingType, selectedInvoiceIds, expenseModels);
            }
        } else if (!ThreadCache.exists("clickKey") && "selectBillingPool".equals(closedCallBackEvent.getActionId())) {
            ThreadCache.put("clickKey", "selectBillingPool");
            super.closedCallBack(closedCallBackEvent);
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only importbilling adds behaviour here; every other key gets just the parent's
        // itemClick, which has already run.
        switch (itemKey) {
            case "importbilling":
                showSelectBillingPool(this.getView(), this);
                break;
            default:
                break;
        }
    }

}

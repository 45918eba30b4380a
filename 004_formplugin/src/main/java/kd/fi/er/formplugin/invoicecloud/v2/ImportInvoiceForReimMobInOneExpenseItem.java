/*
 * Mobile plugin for importing invoices into a single expense item. It shows the
 * "selectinvoiceallinone" button only when the cost company has an invoice-cloud config and
 * automapinvoice is set, and rechecks this after binding data and whenever costcompany changes.
 * When the mobile page returns with action IMPORT_INVOICE_IN_MOB, it logs the JSON, parses it into
 * a SimpleXhInvoiceVO and passes it to handleXhInvoice. It then saves the attachments and ends the
 * loading state. The remaining overrides supply the services, bill type, company field and event
 * name that the base class uses.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForReimMobInOneExpenseItem extends AbstractImportInvoiceForReimMobInOneExpenseItem {

    private static final Log log = LogFactory.getLog(ImportInvoiceForReimMobInOneExpenseItem.class);

    @Override
    protected String getCloseCallBackKey() {
        return "selectinvoiceallinone";
    }

    @Override
    public boolean isPc() {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same key serves as the click key, the close-callback key and the button whose
        // visibility is toggled below.
        this.addClickListeners(new String[]{"selectinvoiceallinone"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so visibility reflects the cost company already loaded on the bill.
        updateImportInvoiceAfterEnableOrDisable(getCostCompanyDO());
    }

    private void updateImportInvoiceAfterEnableOrDisable(DynamicObject costCompanyDO) {
        //当前公司已配置发票云且开启自动匹配发票时显示选择发票的按钮
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
        boolean autoMapInvoice = (boolean)getModel().getValue("automapinvoice");
        // Both conditions must hold; if either the config is missing or automapinvoice is false,
        // the button is hidden.
        if(config != null && autoMapInvoice){
            getView().setVisible(true, "selectinvoiceallinone");
        } else {
            getView().setVisible(false, "selectinvoiceallinone");
        }
    }

    //从移动端回调，对数据进行处理
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Any other action id passes through without ending the loading state here.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                // 返回的JSON数据
                JSONObject importInvoiceReturnData = (JSONObject)returnData;

                // 记录日志
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "",
                    ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin"),
                    String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s","ImportInvoice_3", "fi-er-formplugin"), importInvoiceReturnData.toJSONString()));

                // 将发票的数据转换为需要的格式
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),SimpleXhInvoiceVO.class);

                // A null or empty invoice list skips handleXhInvoice, but attachments are still
                // saved.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // When handling fails, the loading state is ended and the method returns
                    // early, so attachments are not saved.
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, getModel())) {
                        // 关闭loading状态
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }

                }

                // 保存发票的附件
                InvoicePluginUtils.saveAttachment(this, getView(), simpleXhInvoiceVO.getAttachData());
            } else {
                // mob系统调试入口
                if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    // Return data that is not JSON is only used by the simulator, in dev mode with
                    // the mobile simulator flag turned on.
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }

            // 关闭loading状态
            invoiceDeletePageRule(isDeleting());
        }
    }

    @Override
    protected boolean isUseExpenseDate(){
        return false;
    }

    @Override
    public String getTaxRegNum() {
        DynamicObject costCompanyDO = (DynamicObject)getModel().getValue("costcompany");
        // With no cost company there is no key to look up, so an empty tax number is returned.
        if(costCompanyDO == null){
            log.info("当前单据费用承担公司为空");
            return "";
        }
        // 发票云的企业获取
        // 【纳税人识别号】
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 新增发票分录行后展开发票区域
        String name = e.getEntryProp().getName();
        // Only new rows in invoiceentry expand the container; a missing container is skipped.
        if (StringUtils.equals(name, "invoiceentry")){
            AdvContainer invoiceHeadAdvCtn = this.getControl("invoice_entry_container");
            if (invoiceHeadAdvCtn != null) {
                invoiceHeadAdvCtn.setCollapse(false);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read; its new value is the company used to recompute
        // visibility.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "costcompany":
                // The new company may be null when the field is cleared, and it is passed on
                // unchanged.
                updateImportInvoiceAfterEnableOrDisable( (DynamicObject) newValue);
                break;
            default:
                break;
        }

    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // The base class is given the "company" field here, while visibility and the tax number
        // use "costcompany".
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext,getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // No bill type is supplied for this form; null is returned.
        return null;
    }

    @Override
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // The merge service gets the view's entity id, the model and a true flag, and merges all
        // invoices into one.
        return new MergeInvoicesInOneServiceImpl(invoiceContext,getView().getEntityId(),getModel(), true);
    }

    @Override
    public String getCustomeEventName() {
        // Name of the custom event used when the view comes back from the invoice cloud.
        return "alreadyBackFromInvoiceCloud";
    }


    @Override
    protected String getClickKey() {
        return "selectinvoiceallinone";
    }
}

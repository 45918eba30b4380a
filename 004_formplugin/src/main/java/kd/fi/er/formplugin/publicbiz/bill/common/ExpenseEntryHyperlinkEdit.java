/*
 * Opens the source document behind a contract number or project number clicked in the expense
 * entry or contract entry grid. Clicks are routed by field name. Project numbers are resolved to a
 * project application bill by bill number. Contract numbers go through handleContractHyperLink,
 * which may first try an outsourcing contract lookup and otherwise asks hadleContract to find an
 * er_contractbill record by stored id or by number. A match is opened through ShowPageUtils; no
 * match shows a notification instead.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 费用和合同分录中的合同/立项号超链接显示
 *
 */
public class ExpenseEntryHyperlinkEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        // Either grid may be absent from a given bill layout, so each one is registered as a click
        // source only when present.
        EntryGrid entryGrid = this.getControl("expenseentryentity");
        EntryGrid contractGrid = this.getControl("contractentry");
        if (!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }
        if (!ObjectUtils.isEmpty(contractGrid)) {
            contractGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        switch (fieldName) {
            case "entrycontractno":
                //费用分录合同号
                String wbsrcbilltype = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(rowIndex).getString("wbsrcbilltype");
                // 根据公司参数设置，获取相关合同打开的单据
                String relationcontract = "0";
                // The company parameter decides which contract field the clicked number is
                // compared with. "1" compares it with contractcode; anything else, including the
                // default "0" when no company is set, compares it with billno.
                if (this.getModel().getValue("company") != null) {
                    relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
                }
                if ("1".equals(relationcontract)) {
                    handleContractHyperLink(rowIndex,"expenseentryentity", wbsrcbilltype, "entrycontractno" ,"contractcode");
                } else {
                    handleContractHyperLink(rowIndex, "expenseentryentity",wbsrcbilltype, "entrycontractno" , "billno");
                }

                break;
            case "entryprojectno":
                //费用分录项目号
                handleProjectHyperLink(rowIndex);
                break;
            case "contractcode":
                // Contract-entry clicks always treat the row as a contract bill and match by
                // contractcode, both in the row and in the contract record.
                handleContractHyperLink(rowIndex, "contractentry", "er_contractbill", "contractcode", "contractcode");
                break;
            default:
                break;
        }
    }

    /**
     * 按合同id或合同号查找合同单据，返回合同id和表单标识；找不到时返回空映射
     */
    private Map<String,String> hadleContract(int row, String entryProp, String srcProp, String contractNo){
        // 获取合同序时簿对应的合同单据的合同id
        Object contractsid = null;
        // A row value equal to this Long 0 counts as no id, the same as null.
        final Long zero = 0L;
        // The id is read from the row only when the model has the entry, has a contractsid
        // property, and the entry type itself defines contractsid.
        if(this.getModel().getProperty(entryProp) != null && this.getModel().getProperty("contractsid") != null && this.getModel().getEntryEntity(entryProp).getDynamicObjectType().getProperties().get("contractsid") != null){
            contractsid = this.getModel().getEntryEntity(entryProp).get(row).get("contractsid");
        }
        // 往来单位根据合同单据选择时，从费用分录的上游源单取合同单据合同id，即 wbsrcbillid
        if("expenseentryentity".equals(entryProp) && this.getModel().getEntryEntity(entryProp).getDynamicObjectType().getProperties().get("wbsrcbillid") != null ){
            Object wbsrcbilltype = this.getModel().getEntryEntity(entryProp).get(row).get("wbsrcbilltype");
            // A source id replaces the row's contractsid only when the source type is
            // er_contractbill or contract.
            if(wbsrcbilltype != null && ("er_contractbill".equals(wbsrcbilltype.toString()) || "contract".equals(wbsrcbilltype.toString()))){
                contractsid = this.getModel().getEntryEntity(entryProp).get(row).get("wbsrcbillid");
            }
        }

        // 往来单位根据合同序时簿选择并下推生成的费用单据，从费用分录合同行根据合同号匹配合同序时簿的相关数据
        if((contractsid == null || contractsid.equals(zero)) && "expenseentryentity".equals(entryProp) && this.getModel().getProperty("contractentry") != null && this.getModel().getEntryEntity("contractentry").getDynamicObjectType().getProperties().get("contractsid") != null){
            List<DynamicObject> first = this.getModel().getEntryEntity("contractentry").stream().filter(it -> contractNo.equals(it.getString("contractcode"))).collect(Collectors.toList());
            if(first.size() > 0){
                contractsid = first.get(0).get("contractsid");
            }
        }
        QFilter contractNoFilter;
        // With an id, the contract is found by primary key; otherwise it is found by srcProp equal
        // to the number, limited to records whose detailtype is biztype_applybill.
        if(contractsid != null && !zero.equals(contractsid)){
            contractNoFilter = new QFilter("id", "=", contractsid);
        }else {
            contractNoFilter = new QFilter(srcProp, "=", contractNo);
            contractNoFilter.and(new QFilter("detailtype", "=", "biztype_applybill"));//主要提取原始的合同序时簿单据

        }
        DynamicObject contractObject = QueryServiceHelper.queryOne("er_contractbill",
                "id",
                new QFilter[]{contractNoFilter});
        if(contractObject != null){
            // The returned map holds contractid and formID; on a miss the empty map makes the
            // caller's contractid null.
            return new HashMap<String, String>() {
                {
                    put("contractid", contractObject.get("id").toString());
                    put("formID", "er_contractbill");
                }
            };
        }
        return new HashMap<>();
    }

    /**
     * 点击合同编号的事件触发
     *
     * @param row
     * @param wbsrcbilltype
     */
    private void handleContractHyperLink(int row, String entryProp, String wbsrcbilltype, String noProp, String srcProp) {
        String contractNo = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryProp).get(row).getString(noProp);
        DynamicObject contractObject = null;
        String contractid = "";
        String formID = "";
        // Contract-bill sources go straight to the contract bill lookup. Outside the mode checked
        // by isXkModeType, other sources first look for a payment item whose contract bill number
        // matches and open its contract in pmct_outcontract. Inside that mode an empty source type
        // stops with a tip. Every remaining case falls back to the contract bill lookup.
        if ("er_contractbill".equals(wbsrcbilltype)) {
            Map<String, String> item = hadleContract(row, entryProp, srcProp , contractNo);
            formID = item.get("formID");
            contractid = item.get("contractid");
        } else {
            if (!ErCommonUtils.isXkModeType()) {//非星空模式打开合同
                QFilter contractNoFilter = new QFilter("contract.billno", "=", contractNo);
                contractObject = QueryServiceHelper.queryOne("pmbs_contractpayitem",
                        "contract.id",
                        new QFilter[]{contractNoFilter});
            } else if(wbsrcbilltype == null || "".equals(wbsrcbilltype)){
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u5408\u540c\u53f7\u4e0d\u5b58\u5728\uff0c\u6216\u5355\u636e\u7c7b\u578b\u4e0d\u6b63\u786e\uff0c\u8bf7\u786e\u8ba4\u3002", "ExpenseEntryHyperlinkEdit_3", "fi-er-formplugin", new Object[0]));
                return;
            }
            if (contractObject != null) {
                contractid = contractObject.get("contract.id").toString();
                formID = "pmct_outcontract";
            } else {
                Map<String, String> item = hadleContract(row, entryProp, srcProp , contractNo);
                formID = item.get("formID");
                contractid = item.get("contractid");
            }
        }
        // An empty string and null both count as not found, so any path that ends without an id
        // shows the tip.
        if(!"".equals(contractid) && contractid != null){
            openHyperLinkForm(contractid, formID);

        }else{
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u5408\u540c\u4e0d\u5b58\u5728\uff0c\u8bf7\u786e\u8ba4\u3002", "ExpenseEntryHyperlinkEdit_0", "fi-er-formplugin", new Object[0]));

        }
    }

    /**
     * 点击立项号的事件触发
     *
     * @param row
     */
    private void handleProjectHyperLink(int row) {
        String projectNo = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(row).getString("entryprojectno");
        QFilter projectNoFilter = new QFilter("billno", "=", projectNo);
        // The project bill is matched by bill number alone; when none loads, an error notification
        // is shown and nothing opens.
        DynamicObject project = BusinessDataServiceHelper.loadSingle("er_applyprojectbill",
                "id",
                new QFilter[]{projectNoFilter});
        if (ObjectUtils.isEmpty(project)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u7acb\u9879\u5355\u4e0d\u5b58\u5728\uff0c\u8bf7\u786e\u8ba4\u3002", "ExpenseEntryHyperlinkEdit_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        openHyperLinkForm(project.getPkValue().toString(), "er_applyprojectbill");
    }

    /**
     * 打开超链跳转的单据
     *
     * @param pkValue
     * @param formId
     */
    private void openHyperLinkForm(String pkValue, String formId) {
        ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());
    }
}

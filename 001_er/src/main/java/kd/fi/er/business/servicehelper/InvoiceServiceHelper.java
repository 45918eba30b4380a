/*
 * Collects invoice serial numbers from a bill and builds the parameters that open an invoice view.
 * The serial-number readers take the "serialno" values of the "invoiceentry" rows; the
 * DynamicObject overload also appends "serialno_merge" values from "invoicemerge" when the entity
 * has that entry, then drops blanks. The Xh builders return plain custom-param maps. The Out
 * builder first stores the serial numbers in the cloud cache under a bill key, then returns a
 * ready FormShowParameter whose params carry that same key.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:开放、xh发票云获取发票共用的工具类
 */
public class InvoiceServiceHelper {

    private static final Log log = LogFactory.getLog(InvoiceServiceHelper.class);

    /**
     * 获取所有发票流水号
     *
     * @param dataModel IDataModel
     * @return List<String> 所有流水号
     */
    @SdkDeprecated
    public static List<String> getAllSerialNos(IDataModel dataModel) {
        // Unlike the DynamicObject overload, this reads only the "invoiceentry" rows and keeps
        // blank or null serial numbers.
        DynamicObjectCollection invoiceHeadEntryDOs = dataModel.getEntryEntity("invoiceentry");
        List<String> serialNos = invoiceHeadEntryDOs.stream().map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList());
        log.info("【发票云】发票序列号serialNos：" + serialNos);
        return serialNos;
    }

    /**
     * 获取所有发票流水号
     *
     * @param dataEntity 实体数据
     * @return List<String> 所有流水号
     */
    public static List<String> getAllSerialNos(DynamicObject dataEntity) {
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

        List<String> serialNos = new ArrayList<>();
        // Head-entry serial numbers come first and merge-entry ones are appended after them, so
        // row order is preserved within each group.
        serialNos.addAll(invoiceHeadEntryDOs.stream().map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList()));
        //兼容属性变动的时候

        DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
        // The property check means entity types without an "invoicemerge" entry are never asked
        // for it; the empty default collection then contributes nothing.
        boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
        if (hasInvoiceMergeEntry) {
            invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
        }
        List<String> serialNosFromOldTable = invoiceMergeEntryDOs.stream().map(invoiceMergeDO -> invoiceMergeDO.getString("serialno_merge")).collect(Collectors.toList());
        serialNos.addAll(serialNosFromOldTable);

        // Blanks are removed only after both sources are merged, e.g. ["A", "", null, "B"] becomes
        // ["A", "B"]; the log below prints the list before filtering.
        List<String> serialNoWithoutEmpty = serialNos.stream().filter(serial -> StringUtils.isNotBlank(serial)).collect(Collectors.toList());
        log.info("【发票云】发票序列号serialNos：" + serialNos);
        return serialNoWithoutEmpty;
    }

    /**
     * 构造查看发票参数
     *
     * @param model        IDataModel
     * @param dyn          DynamicObject
     * @param serialNos    Collection<String>
     * @param config       InvoiceCloudCfgBO
     * @param otherParam   other custom Param
     * @return Map
     */
    public static Map<String, Object> buildXhShowInvoiceParameter(IDataModel model, DynamicObject dyn, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        Map<String, Object> customParams = new HashMap<>(16);
        String entityId = dyn.getDataEntityType().getName();
        //获取单据类型，为空时取实体标识
        String billType = "";

        // An extension service may supply the bill type code from the model. Null, "-1" or "" fall
        // back to the entity name: for example, if it returns null, billType stays "" and becomes
        // entityId. A non-null result is cast to String.
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});

        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            billType = (String) invokeExtService;
        }
        if ("".equals(billType) || "-1".equals(billType)) {
            billType = entityId;
        }
        customParams.put("billType", billType);

        Object pkId = dyn.getPkValue();
        // "billId" is left out entirely when the object has no primary key value.
        if (pkId != null) {
            customParams.put("billId", pkId.toString());
        }
        customParams.put("entityId", entityId);
        customParams.put("orgId", config.getInvoiceOrgId());
        // serialNos must be non-null; when it is empty the "serialNos" key is omitted, otherwise
        // its values are copied into a new list in iteration order.
        if (!serialNos.isEmpty()) {
            List<String> serialNoList = new ArrayList<>(serialNos.size());
            serialNoList.addAll(serialNos);
            customParams.put("serialNos", serialNoList);
        }
        // "companyInfo" is always a one-element list holding the configured firm name and tax
        // number.
        List<Object> companyInfos = new ArrayList<>();
        Map<String, Object> companyInfo = new HashMap<>();
        companyInfo.put("name", config.getFirmname());
        companyInfo.put("taxNo", config.getTaxRegnum());
        companyInfos.add(companyInfo);
        customParams.put("companyInfo", companyInfos);

        // containsKey gives the caller's "relevanceExpenseId" priority even when its value is
        // null. Only without it are ids taken from BillingPoolUtils, and the key is set only if
        // that list is non-empty.
        if (otherParam != null && otherParam.containsKey("relevanceExpenseId")) {
            customParams.put("relevanceExpenseId", otherParam.get("relevanceExpenseId"));
        } else {
            List<String> multReimBillIds = BillingPoolUtils.getMultReimBillIds(model);
            if (!multReimBillIds.isEmpty()) {
                customParams.put("relevanceExpenseId", multReimBillIds);
            }
        }

        log.info("【发票云】查看发票，参数customParams为：{}", customParams);
        return customParams;
    }

    /**
     * 构造查看发票参数
     *
     * @param dyn        DynamicObject
     * @param serialNos  Collection<String>
     * @param config     InvoiceCloudCfgBO
     * @param otherParam   other custom Param
     * @return FormShowParameter
     */
    public static FormShowParameter buildOutShowInvoiceParameter(DynamicObject dyn, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        // The cache key defaults to the bill number from APIHelper and is replaced by otherParam's
        // "billId" (via toString) when that is non-null.
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dyn);
        if (otherParam != null && otherParam.get("billId") != null) {
            billNoCachedInCloud = otherParam.get("billId").toString();
        }
        try {
            // The serial numbers are cached under the same key later passed as "billNumber" and
            // billId. Any failure is rethrown as a KDBizException carrying the original message,
            // so no form parameter is built.
            APIHelper.putSerialNosToInvoiceCloudCache(config, billNoCachedInCloud, serialNos);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        log.info("【发票云】调用前端查看发票列表界面>>> serialNosKey:" + billNoCachedInCloud + ", serialNos:" + serialNos);

        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoiceList");
        customParam.put("invoiceOrgId", config.getInvoiceOrgId());
        customParam.put("onPC", true);
        customParam.put("billNumber", billNoCachedInCloud);
        // The serial numbers go in as a JSON array string, e.g. S1 and S2 become ["S1","S2"].
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNos)));
        // 公共参数入参 ShowInvoiceUrlReqParam
        ShowInvoiceUrlReqParam showInvoiceParam = new ShowInvoiceUrlReqParam();
        showInvoiceParam.setBillId(billNoCachedInCloud);
        showInvoiceParam.setBillNumber(dyn.getString("billno"));
        showInvoiceParam.setOrgId(config.getInvoiceOrgId());
        showInvoiceParam.setSerialNos(serialNos.stream().collect(Collectors.toList()));
        showInvoiceParam.setTaxRegNum(config.getTaxRegnum());
        // With otherParam, optMode and relevanceExpenseId are taken as-is, cast to String, and may
        // be null. Without it, optMode is "0" and relevanceExpenseId is left unset.
        if (otherParam != null) {
            showInvoiceParam.setOptMode((String)otherParam.get("optMode"));
            showInvoiceParam.setRelevanceExpenseId((String)otherParam.get("relevanceExpenseId"));
        } else {
            showInvoiceParam.setOptMode("0");
        }
        // The whole request object is also serialized into one JSON string, alongside the
        // flattened keys above.
        customParam.put("showInvoiceUrlReqParam", JSON.toJSONString(showInvoiceParam));
        FormShowParameter formShowParameter = new FormShowParameter();
        // The page opens in a new window with an empty caption and no title bar.
        formShowParameter.setFormId("er_invoicecloudpage_pc");//查看发票
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formShowParameter.setCaption("");
        formShowParameter.setShowTitle(false);
        formShowParameter.getCustomParams().putAll(customParam);
        return formShowParameter;
    }


    /**
     * Multi-bill variant with no extension hook: billType is simply entityId. Each bill adds
     * {expenseId: id as a string, expenseNum: billno} in list order, e.g. id 1001 becomes "1001".
     * No serial numbers, org or company info are included.
     */
    public static Map<String, Object> buildXhShowMulInvoiceParameter(String entityId, List<DynamicObject> bills, Map<String, Object> otherParam) {
        Map<String, Object> customParams = new HashMap<>(16);
        String billType = entityId;
        customParams.put("billType", billType);
        customParams.put("entityId", entityId);
        //费用明细ID
        List<JSONObject> expenseIdList = new ArrayList<>(16);
        for(DynamicObject bill : bills){
            JSONObject expense = new JSONObject();
            expense.put("expenseId",String.valueOf(bill.getLong("id")));
            expense.put("expenseNum",bill.getString("billno"));
            expenseIdList.add(expense);
        }
        customParams.put("expenseIdList",expenseIdList);
        log.info("【发票云】查看发票，参数customParams为：{}", customParams);
        return customParams;

    }

}

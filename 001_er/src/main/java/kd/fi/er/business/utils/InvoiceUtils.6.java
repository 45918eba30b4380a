package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.DuplicateInvoiceDo;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceTitleTax;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.model.invoice.CheckStatus;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {

    private static final Log log;

    private static final String STRICT_CONTROL;
    private static final String ONLY_SUGGEST;
    private static final String NO_CONTROL;



    /**
     * Collects warning or blocking messages for the bill's invoice entries; an empty list means
     * nothing to report. With isTipsBeforeSubmit true, only checks set to the suggest level
     * report; otherwise only checks set to the strict level report.
     */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject invoiceOrg, boolean isTipsBeforeSubmit) {
        List<String> resultList = Lists.newArrayList();
        DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntries == null || invoiceEntries.isEmpty()) {
            return resultList;
        }

        Object invoiceFromObj = invoiceEntries.getDynamicObjectType().getProperty("invoicefrom");
        List<DynamicObject> invoiceCollection;
        if (invoiceFromObj == null) {
            invoiceCollection = invoiceEntries.stream().collect(Collectors.toList());
        } else {
            // When the entry type has an invoicefrom property, only invoice-cloud entries are
            // checked; without it, every entry counts.
            invoiceCollection = invoiceEntries.stream().filter(t -> StringUtils.equals(t.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue())).collect(Collectors.toList());
        }
        List<String> serialNos = invoiceCollection.stream().map(t -> t.getString("serialno")).collect(Collectors.toList());

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        log.info("校验发票抬头和税号 发票云配置:" + config);
        // Without an invoice-cloud config, before-submit tips return nothing. Submission is
        // blocked only if the bill holds invoice-cloud entries.
        if (null == config) {
            // 未启用发票云配置时，提交含发票云发票的单据需要拦截
            if (!isTipsBeforeSubmit && !serialNos.isEmpty()) {
                String fmt = ResManager.loadKDString("该单据含有发票云导入的发票，但当前组织“%1$s”未启用发票云配置，无法提交。", "BillSavePlugin_9", "fi-er-opplugin");
                // Falls back to the org id when the org, its name property, or the name value is
                // missing or blank.
                String name = invoiceOrg == null || invoiceOrg.getDataEntityType().getProperties().get("name") == null ? "" : invoiceOrg.getString("name");
                resultList.add(String.format(fmt, StringUtils.defaultIfBlank(name, orgId.toString())));
            }
            return resultList;
        }

        log.info("【发票云】提交校验 发票序列号：" + serialNos);

        // 判断发票序列号重复
        Set<String> seen = new HashSet<>();
        // Set.add returns false on a repeat, so dupSerialNos holds serials seen two or more times,
        // while seen ends up with the distinct serials. For [A, B, A, A], dupSerialNos is {A} and
        // seen is {A, B}. seen is reused below as the query set.
        Set<String> dupSerialNos = serialNos.stream().filter(t -> !seen.add(t)).collect(Collectors.toSet());
        // 发票序列号重复时，再判断发票分录中是否存在重复的发票号码
        if (!isTipsBeforeSubmit && dupSerialNos.size() > 0) {
            List<String> invoiceNos = invoiceEntries.stream()
                    .filter(t -> StringUtils.equals(t.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue()))
                    .map(t -> t.getString("invoiceno"))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            Set<String> set = new HashSet<>(invoiceNos.size());
            Set<String> dup = new HashSet<>(1);
            for (String invoiceNo : invoiceNos) {
                if (set.contains(invoiceNo)) {
                    dup.add(invoiceNo);
                } else {
                    set.add(invoiceNo);
                }
            }
            // 没有重复的发票号码时，提示重复的发票序列号
            String fmt = ResManager.loadKDString("该单据发票分录存在重复发票（%1$s），请删除重复发票。", "BillSavePlugin_10", "fi-er-opplugin");
            // Repeated invoice numbers are reported when there are any. Otherwise the repeated
            // serial numbers are reported instead.
            resultList.add(String.format(fmt, String.join(",", dup.size() > 0 ? dup : dupSerialNos)));
        }
        String reimedCtrl = config.getReimedCi();
        String sameTaxNoCtrl = config.getTaxNumNotMatchCi();
        String sameTitleCtrl = config.getNameNotMatchCi();
        String sameNameCtrl = config.getBuyerNameLessEqual5Ci();
        String checkPassCtrl = config.getCheckNotPassCi();
        // When all five controls are set to no control, no message can be produced, so the queries
        // are skipped.
        boolean allNoControl = NO_CONTROL.equalsIgnoreCase(reimedCtrl) && NO_CONTROL.equalsIgnoreCase(sameTaxNoCtrl) &&
                NO_CONTROL.equalsIgnoreCase(sameTitleCtrl) && NO_CONTROL.equalsIgnoreCase(sameNameCtrl) &&
                NO_CONTROL.equalsIgnoreCase(checkPassCtrl);
        if (allNoControl) {
            // 所有校验都不需要，也不需要查询物表
            return resultList;
        }
        // 判断该发票是否在单据已存在
        boolean isShowReimed = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(reimedCtrl) : STRICT_CONTROL.equalsIgnoreCase(reimedCtrl);
        if (isShowReimed && seen != null && CollectionUtils.isNotEmpty(seen)) {
            // seen holds distinct serial numbers, so each value appears once in the filter.
            QFilter serialNoFilter = new QFilter("invoiceentry.serialno", "in", seen);
            // 排除指定状态的单据
            QFilter excludeBillStatusFilter = new QFilter("billstatus", "not in", Arrays.asList("A", "D", "H"));
            QFilter[] qFilters = new QFilter[]{serialNoFilter, excludeBillStatusFilter};
            List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
            List<DuplicateInvoiceDo> dupFromDailyReim = queryDuplicateInvoices("er_dailyreimbursebill", ResManager.loadKDString("费用报销单", "BillSavePlugin_1", "fi-er-opplugin"), qFilters);
            List<DuplicateInvoiceDo> dupFromTripReim = queryDuplicateInvoices("er_tripreimbursebill", ResManager.loadKDString("差旅报销单", "BillSavePlugin_2", "fi-er-opplugin"), qFilters);
            List<DuplicateInvoiceDo> dupFromPubReim = queryDuplicateInvoices("er_publicreimbursebill", ResManager.loadKDString("对公报销单", "BillSavePlugin_3", "fi-er-opplugin"), qFilters);
            List<DuplicateInvoiceDo> dupFromNewTripReim = queryDuplicateInvoices("er_tripreimburse_cardgrid", ResManager.loadKDString("国内/国际差旅报销单", "BillSavePlugin_6", "fi-er-opplugin"), qFilters);
            //校验 报账数据/物表数据 也带入提交校验的重复范围里面
            QFilter billingPoolFilter = new QFilter("serialno", "in", seen);
            // Billing-pool records and the bills referencing them also count as prior use of the
            // invoice.
            List<DuplicateInvoiceDo> dupFromBillingPool = queryDuplicateBillingPool(ResManager.loadKDString("账单", "EM-D-668706", "fi-er-opplugin"), new QFilter[]{billingPoolFilter});
            duplicateInvoiceDos.addAll(dupFromDailyReim);
            duplicateInvoiceDos.addAll(dupFromTripReim);
            duplicateInvoiceDos.addAll(dupFromPubReim);
            duplicateInvoiceDos.addAll(dupFromNewTripReim);
            duplicateInvoiceDos.addAll(dupFromBillingPool);

            Object ispool = invoiceEntries.getDynamicObjectType().getProperty("ispool");
            if (ispool != null) {
                // 本单引用的物表主键
                List<Long> billingPooIds = invoiceCollection.stream().filter(t -> t.getBoolean("ispool")).map(t -> t.getLong("billingpoolid")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(billingPooIds)) {
                    QFilter multReimBillingPoolId = new QFilter("id", "in", billingPooIds);
                    Set<Long> multReimBillIds = queryMultReimBillingPool(new QFilter[]{multReimBillingPoolId});
                    // 去掉这些物表数据的重复校验记录
                    if (CollectionUtils.isNotEmpty(multReimBillIds)) {
                        // Billing-pool records carry the pool id as their entry id, so this drops
                        // the matches belonging to the ids returned for this bill's pool rows.
                        duplicateInvoiceDos.removeIf(dupDo -> multReimBillIds.contains(dupDo.getEntryId()));
                    }
                }
            }
            // 剔除本单
            Set<Long> invoiceEntryIds = invoiceCollection.stream().map(t -> (Long) t.getPkValue()).collect(Collectors.toSet());
            // 重新组织提示
            List<DuplicateInvoiceDo> newAllDumpInvoiceDOs = duplicateInvoiceDos.stream().filter(v -> !invoiceEntryIds.contains(v.getEntryId())).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(newAllDumpInvoiceDOs)){
                // Duplicate records collapse through DuplicateInvoiceDo equality. Message order
                // follows set iteration, not query order.
                Set<DuplicateInvoiceDo> unique = new HashSet<>(newAllDumpInvoiceDOs);
                String fmt = ResManager.loadKDString("发票“%1$s”已被“%2$s”（%3$s）引用。", "BillSavePlugin_4", "fi-er-opplugin");
                for (DuplicateInvoiceDo dup : unique) {
                    String msg = String.format(fmt, dup.getInvoiceNo(), dup.getBillName(), dup.getBillNo());
                    resultList.add(msg);
                }
            }
        }

        boolean isShowTaxNo = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTaxNoCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTaxNoCtrl);
        boolean isShowName = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTitleCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTitleCtrl);
        boolean isShowPerson = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameNameCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameNameCtrl);
        boolean checkNotPassCi = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(checkPassCtrl) : STRICT_CONTROL.equalsIgnoreCase(checkPassCtrl);
        // Sets keep each invoice number once per message.
        Set<String> invoiceCodePersonList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeNameList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeTaxList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeNameTaxList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> checkNotPassList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());

        boolean hasValidatestProp = invoiceEntries.getDynamicObjectType().getProperty("ie_validatest") != null;

        for (DynamicObject invoice : invoiceEntries) {
            Object invoiceTypeObj = invoice.get("invoicetype");
            String invoiceType = "";
            if (invoiceTypeObj instanceof DynamicObject) {
                if (((DynamicObject) invoiceTypeObj).containsProperty("number")) {
                    invoiceType = ((DynamicObject) invoiceTypeObj).getString("number");
                }
            } else if (invoiceTypeObj instanceof String) {
                invoiceType = (String) invoiceTypeObj;
            }
            // Entries whose type is not a VAT type are skipped entirely, including the
            // check-status test below.
            Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();
            if (!vatInvoice.contains(invoiceType)) {
                continue;
            }
            String invoiceCode = invoice.getString("invoiceno");
            String personalInvoice = invoice.getString("personalinvoice");
            if (StringUtils.equals(personalInvoice, "1")) {
                // 个人发票，校验个人发票抬头配置
                if (isShowPerson && !NO_CONTROL.equalsIgnoreCase(sameNameCtrl)) {
                    invoiceCodePersonList.add(invoiceCode);
                }
            } else {
                // 非个人发票，校验抬头名称或税号
                List<InvoiceTitleTax> titleTaxList = config.getTitleTaxList();

                // Defaults to true so that a disabled check never flags the invoice.
                boolean sameName = true;
                if (isShowName) {
                    // Half-width parentheses become full-width, and ordinary, no-break (160),
                    // zero-width (8203) and ideographic (12288) spaces are removed before the
                    // exact match. For example, "A Co (X)" becomes "ACo（X）". Firm names from the
                    // config are compared unchanged.
                    String buyerName = invoice.getString("buyerorgname")
                            .replaceAll("\\(", "（")
                            .replaceAll("\\)", "）")
                            .replaceAll(" ", "")
                            .replaceAll(String.valueOf((char) 160), "")
                            .replaceAll(String.valueOf((char) 8203), "")
                            .replaceAll(String.valueOf((char) 12288), "");
                    sameName = titleTaxList.stream().anyMatch(t -> StringUtils.equals(buyerName, t.getFirmName()));
                }
                boolean sameTaxNo = true;
                if (isShowTaxNo) {
                    String buyerTaxNo = invoice.getString("buyertaxno");
                    sameTaxNo = titleTaxList.stream().anyMatch(t -> StringUtils.equals(buyerTaxNo, t.getTaxRegNum()));
                }
                // An invoice failing both checks goes only to the combined list, not to the name
                // or tax lists.
                if (!sameTaxNo && !sameName) {
                    invoiceCodeNameTaxList.add(invoiceCode);
                } else if (!sameTaxNo) {
                    invoiceCodeTaxList.add(invoiceCode);
                } else if (!sameName) {
                    invoiceCodeNameList.add(invoiceCode);
                }
            }
            // Applies only when the entry type has the ie_validatest property.
            if (hasValidatestProp && (checkNotPassCi && StringUtils.equals(invoice.getString("ie_validatest"), CheckStatus.NOT_OK.getValue()))) {
                checkNotPassList.add(invoiceCode);
            }
        }

        // 提示 :发票%1$s的抬头税号与企业的名称税号不一致。
        if (!invoiceCodeNameTaxList.isEmpty()) {
            String allTips = ResManager.loadKDString("发票%1$s的抬头税号与企业的名称税号不一致。", "InvoiceUtils_16", "fi-er-business");
            // Invoice numbers are joined with a full-width comma to match the message text.
            resultList.add(String.format(allTips, String.join("，", invoiceCodeNameTaxList)));
        }
        // 提示 : 发票“%1$s”抬头与企业名称不一致。
        if (!invoiceCodeNameList.isEmpty()) {
            String nameTips = ResManager.loadKDString("发票“%1$s”抬头与企业名称不一致。", "InvoiceUtils_19", "fi-er-business");
            resultList.add(String.format(nameTips, String.join("，", invoiceCodeNameList)));
        }
        // 提示:发票“%1$s”税号与企业税号不一致。
        if (!invoiceCodeTaxList.isEmpty()) {
            String taxTips = ResManager.loadKDString("发票“%1$s”税号与企业税号不一致。", "InvoiceUtils_21", "fi-er-business");
            resultList.add(String.format(taxTips, String.join("，", invoiceCodeTaxList)));
        }
        // 提示 : 个人发票%1$s抬头与企业名称不一致。
        if (!invoiceCodePersonList.isEmpty()) {
            String personTips = ResManager.loadKDString("个人发票%1$s抬头与企业名称不一致。", "InvoiceUtils_20", "fi-er-business");
            resultList.add(String.format(personTips, String.join("，", invoiceCodePersonList)));
        }
        if (!checkNotPassList.isEmpty()) {
            String checkNotPassTips = ResManager.loadKDString("发票“%1$s”查验不通过。", "InvoiceUtils_17", "fi-er-business");
            resultList.add(String.format(checkNotPassTips, String.join("，", checkNotPassList)));
        }
        return resultList;
    }

    /**
     * Returns one record per matching invoice entry in the given entity. Only bill number, entry
     * id and invoice number are carried, and billName labels every record.
     */
    private static List<DuplicateInvoiceDo> queryDuplicateInvoices(String entityName, String billName, QFilter[] qFilters) {
        List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(), entityName,
                "billno, invoiceentry.id entryid, invoiceentry.serialno serialno, invoiceentry.invoiceno invoiceno, invoiceentry.invoicecode invoicecode", qFilters, null)) {
            for (Row row : dataSet) {
                DuplicateInvoiceDo dumplicateInvoiceDO = new DuplicateInvoiceDo();
                dumplicateInvoiceDO.setBillNo(row.getString("billno"));
                dumplicateInvoiceDO.setEntryId(row.getLong("entryid"));
                dumplicateInvoiceDO.setBillName(billName);
                dumplicateInvoiceDO.setInvoiceNo(row.getString("invoiceno"));
                duplicateInvoiceDos.add(dumplicateInvoiceDO);
            }
        }
        return duplicateInvoiceDos;
    }

    /**
     * 根据账单提交校验条件查询物表数据及其引用单据的信息，引用单据名称按表单元名称替换
     */
    private static List<DuplicateInvoiceDo> queryDuplicateBillingPool(String billName, QFilter[] qFilters) {
        List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
        Set<String> billEntityName = new HashSet<>();
        // The join yields one row per pool record and referencing voucher entry. A pool record
        // with several references therefore appears on several rows.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(), "er_billingpool",
                "billno, id, voucherentity.relbillid as relbillid, voucherentity.relbills as relbills, voucherentity.relentryid as entryid, " +
                        "voucherentity.entityid as entityid, serialno, invoiceno, invoicecode", qFilters, null)) {
            List<Long> hasDo = new ArrayList<>();
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                // The pool record itself is added once, however many reference rows it has.
                if (!hasDo.contains(id)) {
                    // 物表数据只记录一次
                    hasDo.add(id);
                    DuplicateInvoiceDo billingPoolDo = new DuplicateInvoiceDo();
                    billingPoolDo.setBillNo(row.getString("billno"));
                    billingPoolDo.setEntryId(id);
                    billingPoolDo.setBillName(billName);
                    billingPoolDo.setInvoiceNo(row.getString("invoiceno"));
                    duplicateInvoiceDos.add(billingPoolDo);
                }

                Long entryId = row.getLong("entryid");
                // A null or zero entry id means the row carries no referencing bill.
                if (entryId != null && entryId != 0) {
                    //存在重复单据信息
                    DuplicateInvoiceDo duplicateInvoiceDO = new DuplicateInvoiceDo();
                    duplicateInvoiceDO.setBillNo(row.getString("relbills"));
                    duplicateInvoiceDO.setEntryId(entryId);
                    // Holds the entity number for now; it is replaced by the form name below.
                    duplicateInvoiceDO.setBillName(row.getString("entityid"));
                    billEntityName.add(row.getString("entityid"));
                    duplicateInvoiceDO.setInvoiceNo(row.getString("invoiceno"));
                    duplicateInvoiceDos.add(duplicateInvoiceDO);
                }
            }
        }
        // 加载表单元名称
        if (CollectionUtils.isNotEmpty(billEntityName)) {
            DynamicObject[] billEntityObj = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name", new QFilter[]{new QFilter("number", "in", billEntityName)});
            if (billEntityObj.length != 0) {
                Map<String, String> billEntityName_byNumber = new HashMap<>(billEntityObj.length);
                for (DynamicObject dynamicObject : billEntityObj) {
                    String number = dynamicObject.getString("number");
                    String name = dynamicObject.getString("name");
                    billEntityName_byNumber.put(number, name);
                }
                for (DuplicateInvoiceDo duplicateInvoiceDo : duplicateInvoiceDos) {
                    String dupBillName = duplicateInvoiceDo.getBillName();
                    // Records whose entity number has no form metadata keep the number as their
                    // bill name. The pool records keep the passed-in billName.
                    if (billEntityName_byNumber.containsKey(dupBillName)) {
                        duplicateInvoiceDo.setBillName(billEntityName_byNumber.get(dupBillName));
                    }
                }
            }
        }
        return duplicateInvoiceDos;
    }

}

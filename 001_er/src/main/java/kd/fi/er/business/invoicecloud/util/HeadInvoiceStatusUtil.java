/*
 * Works out a bill's header invoice status, writes it to "is_all_einvoice", and then derives
 * "needimagescan". The status starts as OTHER. An empty invoice entry can make it NO_INVOICE
 * through a standard config flag. Invoice-cloud entries make it IS_ALL_EINVOICE or
 * IS_NOT_ALL_EINVOICE by matching their types against the loaded e-invoice type set. If the status
 * is still OTHER, the trip or expense item rows are scanned, and the status becomes NO_INVOICE
 * unless a counted row's expense item needs an invoice. Finally, the company's invoice-cloud image
 * setting, the header no-invoice flag, the status and the upload flag are passed to
 * ErCommonUtils.isNeedImageScan.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.HeadInvoiceStatus;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.SettlementTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 判断单据的发票状态
 */
public class HeadInvoiceStatusUtil {

    private static final Log logger = LogFactory.getLog(HeadInvoiceStatusUtil.class);


    /**
     * 计算发票拍照状态
     *
     * @param dataEntity 单据DY
     */
    @SdkDeprecated
    public static void needScanSetting(DynamicObject dataEntity) {
        String status = HeadInvoiceStatus.OTHER.getValue();
        // Classification by invoice entries runs only when the type declares "is_all_einvoice".
        // Otherwise the status stays OTHER going into the no-invoice fallback.
        if (dataEntity.getDynamicObjectType().getProperties().get("is_all_einvoice") != null) {
            DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
            if (invoiceEntries.isEmpty()) {
                // An empty invoice entry becomes NO_INVOICE only when this config flag is true.
                // Otherwise the status stays OTHER.
                Boolean noInvoice = ErStdConfig.getBoolean("HeadInvoiceStatus.NoInvoice");
                if (noInvoice) {
                    status = HeadInvoiceStatus.NO_INVOICE.getValue();
                }
            } else {
                // Only entries whose "invoicefrom" is InvoiceCloud count. If there are none, the
                // status stays OTHER.
                List<DynamicObject> cloudInvoiceEntries = invoiceEntries.stream().
                        filter(entry -> InvoiceFrom.InvoiceCloud.equalsFrom(entry.getString("invoicefrom"))).
                        collect(Collectors.toList());
                if (!cloudInvoiceEntries.isEmpty()) { // 表体包含发票云发票时处理
                    DynamicObjectType invoiceEntryType = invoiceEntries.getDynamicObjectType();
                    DynamicProperty invoiceTypeProp = invoiceEntryType.getProperty("invoicetype");
                    // "invoicetype" may be base data, in which case its "number" is compared, or a
                    // plain string, which is compared directly.
                    boolean isBaseDataProp = invoiceTypeProp instanceof BasedataProp;
                    Set<String> types = InvoiceTypeUtils.loadEInvoiceTypes();
                    // When no e-invoice types are configured, a message is logged and the status
                    // stays OTHER.
                    if (types.isEmpty()) {
                        logger.info("\u53d1\u7968\u7c7b\u578b\u4e2d\u65e0\u7535\u7968\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8bbe\u7f6e\u3002");
                    } else {
                        // An entry with no base data object, or one without a "number", compares
                        // as "" against the type set. For example, three cloud entries with only
                        // two of them e-invoice types give IS_NOT_ALL_EINVOICE.
                        boolean allMatch = cloudInvoiceEntries.stream().allMatch(entry -> {
                            String invoiceType = "";
                            if (isBaseDataProp) {
                                DynamicObject invoiceTypeObj = entry.getDynamicObject("invoicetype");
                                if (invoiceTypeObj != null && invoiceTypeObj.containsProperty("number")) {
                                    invoiceType = invoiceTypeObj.getString("number");
                                }
                            } else {
                                invoiceType = entry.getString("invoicetype");
                            }
                            return types.contains(invoiceType);
                        });
                        status = allMatch ? HeadInvoiceStatus.IS_ALL_EINVOICE.getValue() : HeadInvoiceStatus.IS_NOT_ALL_EINVOICE.getValue();
                    }
                }
            }
        }
        String billNo = dataEntity.getString("billno");
        logger.info("\u5355\u636e\uff1a" + billNo + "\uff0c\u53d1\u7968\u72b6\u6001\uff1a" + status + "\uff0c\u5355\u5934\u65e0\u7968\uff1a" + dataEntity.getBoolean("noinvoice"));

        /**
         *  如果“是否满足全电判定”的值为“other”时，
         *  循环差旅或费用明细，如果有费用项目的是否无票为否的则保持不变
         *  反之 无费用项目或费用项目都为无票时，则为“no_invoice”
         */
        boolean isNoInvoice = true;
        // The no-invoice fallback applies only while the status is OTHER and the bill type has a
        // header "noinvoice" field.
        boolean isOther = HeadInvoiceStatus.OTHER.getValue().equals(status);
        if (isOther && dataEntity.getDynamicObjectType().getProperties().get("noinvoice") != null) {
            // Trip entries take precedence. The expense entry is checked only when the type has no
            // "tripentry" property.
            if (dataEntity.getDynamicObjectType().getProperties().get("tripentry") != null) {
                DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
                if (!tripEntries.isEmpty()) {
                    for (DynamicObject tripEntry : tripEntries) {
                        DynamicObjectCollection itemEntries = tripEntry.getDynamicObjectCollection("entryentity");
                        for (DynamicObject item : itemEntries) {
                            String itemFrom = item.getString("itemfrom");
                            String settlementType = item.getString("settlementtype");
                            // Monthly-settlement rows, OCR rows and trip-business rows are skipped
                            // and cannot clear the no-invoice flag.
                            if (!(SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(settlementType)  //月结不比较
                                    || ItemFrom.OCR.equalsFrom(itemFrom) || ItemFrom.TripBusiness.equalsFrom(itemFrom))) {
                                DynamicObject expenseItem = item.getDynamicObject("expenseitem");
                                // The first counted row whose expense item has "noinvoice" false
                                // clears the flag. The break leaves only the inner loop, but the
                                // flag stays false.
                                if (expenseItem != null && !expenseItem.getBoolean("noinvoice")) {
                                    isNoInvoice = false;
                                    logger.info(String.format("\u5355\u636e\uff1a%s \uff0c\u5b58\u5728\u65e0\u7968\u4e3a\u5426\u7684\u5dee\u65c5\u9879\u76ee\uff1a%s", billNo, expenseItem));
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (dataEntity.getDynamicObjectType().getProperties().get("expenseentryentity") != null) {
                DynamicObjectCollection itemEntry = dataEntity.getDynamicObjectCollection("expenseentryentity");
                if (!itemEntry.isEmpty()) {
                    for (DynamicObject item : itemEntry) {
                        String itemFrom = item.getString("itemfrom");
                        // Unlike the trip branch, expense rows skip only OCR and trip-business
                        // rows, not monthly-settlement ones.
                        if (!(ItemFrom.OCR.equalsFrom(itemFrom) || ItemFrom.TripBusiness.equalsFrom(itemFrom))) {
                            DynamicObject expenseItem = item.getDynamicObject("expenseitem");
                            if (expenseItem != null && !expenseItem.getBoolean("noinvoice")) {
                                isNoInvoice = false;
                                logger.info(String.format("\u5355\u636e\uff1a%s \uff0c\u5b58\u5728\u65e0\u7968\u4e3a\u5426\u7684\u8d39\u7528\u9879\u76ee\uff1a%s", billNo, expenseItem));
                                break;
                            }
                        }
                    }
                }
            }

            // If there are no rows, or every row is skipped or has a no-invoice or missing expense
            // item, the bill becomes NO_INVOICE. For example, two OCR rows give NO_INVOICE.
            if (isNoInvoice) {
                logger.info(String.format("\u5355\u636e\uff1a%s \u662f\u65e0\u7968\u5355\u636e", billNo));
                status = HeadInvoiceStatus.NO_INVOICE.getValue();
            }
        }

        // The status is written whether or not the invoice-entry classification ran.
        dataEntity.set("is_all_einvoice", status);
        // 计算影像拍照扫码
        DynamicObject company = dataEntity.getDynamicObject("company");
        boolean isMapInvoiceCloudImage = false;
        // Without a company, the invoice-cloud image mapping is treated as false.
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            isMapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(companyId);
        }
        // 获取影像上传状态 如果有取值，如果为空则默认为false
        Boolean fieldExist = dataEntity.getDynamicObjectType().getProperty("needuploadinvoice") != null ? true: false;
        Boolean needUploadInvoice = false;
        if (fieldExist) {
            needUploadInvoice = dataEntity.getBoolean("needuploadinvoice");
            if (null == needUploadInvoice) {
                needUploadInvoice = false;
            }
        }
        // The result is stored as the char '1' when an image scan is needed and '2' otherwise.
        if (ErCommonUtils.isNeedImageScan(isMapInvoiceCloudImage, company, dataEntity.getBoolean("noinvoice"), status, needUploadInvoice)) {
            dataEntity.set("needimagescan", '1');
        } else {
            dataEntity.set("needimagescan", '2');
        }
    }
}

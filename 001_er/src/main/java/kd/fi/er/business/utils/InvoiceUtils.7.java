package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {
    private static final Log log;
    /**
     * Collects billing-pool head ids and their voucher-entry relentryid values into one set. Null
     * and zero ids are skipped.
     */
    private static Set<Long> queryMultReimBillingPool(QFilter[] qFilters) {
        Set<Long> multReimBillIds = new HashSet();
        // Remembers the failure so that an error thrown by close is attached as suppressed instead
        // of replacing it.
        Throwable error = null;
        DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(), "er_billingpool", "id, voucherentity.relentryid as entryid, voucherentity.relbills as relbills", qFilters, (String)null);

        try {
            Iterator rowIterator = dataSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                Long id = row.getLong("id");
                Long entryId = row.getLong("entryid");
                if (id != null && id != 0L) {
                    multReimBillIds.add(id);
                }

                if (entryId != null && entryId != 0L) {
                    multReimBillIds.add(entryId);
                }
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            if (dataSet != null) {
                if (error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return multReimBillIds;
    }

    @SdkDeprecated
    public static void outLog(IDataModel model, String entryName, int[] indexs) {
        String billStatus = (String)model.getValue("billstatus");
        // Logs only when billstatus is neither "A" nor "D". Any other status, including null,
        // logs.
        if (!StringUtils.equals(billStatus, "A") && !StringUtils.equals(billStatus, "D")) {
            // The exception is built only to capture the current call stack for the log. It is
            // never thrown.
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception(ResManager.loadKDString("非暂存状态输出删除分录的堆栈日志", "InvoiceUtils_3", "fi-er-business", new Object[0]))));
            log.info("分录标识：" + entryName + "，待删除的分录index：" + SerializationUtils.toJsonString(indexs));
        }
    }

    /**
     * Has no body, so calling it has no effect.
     */
    @Deprecated
    @SdkDeprecated
    public static void outLogInfo(BeforeDeleteRowEventArgs e, IDataModel model) {
    }

    @Deprecated
    public static void outLogInfo(AfterDeleteRowEventArgs e, IDataModel model) {
    }

    @SdkDeprecated
    public static void outLogInfo(DynamicObject dataEntity) {
        String entityId = dataEntity.getDataEntityType().getName();
        StringBuilder sb = new StringBuilder();
        // Daily and public reimbursement bills count expense entries. Trip and card-grid trip
        // bills count trip rows and each row's sub-entries. Any other type logs an empty message.
        if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
                sb.append("the data of before bill calling save operation，tripentry：");
                sb.append(tripentry.size());
                StringBuilder sbEntity = new StringBuilder();
                sbEntity.append("the data of before bill calling save operation，tripentry detail：");

                int i;
                // Appends each trip row's index with the size of its entryentity collection.
                for(i = 0; i < tripentry.size(); ++i) {
                    sbEntity.append("index：");
                    sbEntity.append(i);
                    sbEntity.append("，");
                    sbEntity.append(((DynamicObject)tripentry.get(i)).getDynamicObjectCollection("entryentity").size());
                }

                log.info(sbEntity.toString());
                DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
                sb.append("the data of before bill calling save operation，invoiceentry：");
                sb.append(invoiceentry.size());
                DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
                sb.append("the data of before bill calling save operation，accountentry：");
                sb.append(accountentry.size());
            }
        } else {
            DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            sb.append("the data of before bill calling save operation, detail entries：");
            sb.append(expenseentryentity.size());
            DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
            sb.append("，invoiceentry：");
            sb.append(invoiceentry.size());
            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
            sb.append("，accountentry：");
            sb.append(accountentry.size());
        }

        log.info(sb.toString());
    }

    /**
     * Has no body, so calling it has no effect.
     */
    @Deprecated
    @SdkDeprecated
    public static void outLogInfo(Set<Object> pkSet, MainEntityType billEntityType) {
    }

    @SdkDeprecated
    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId) {
        // Item tax refresh runs only for daily, public and trip reimbursement bills. The
        // invoice-entry refresh after it runs for every bill type.
        String entityId = model.getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.TripReimburse);
        }

        costChangeRefreshInvoiceTaxAmount(model, costCompanyId);
    }

    private static void costChangeRefreshInvoiceTaxAmount(IDataModel model, long costCompanyId) {
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        DynamicObjectCollection invoiceEntries = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemEntries = model.getDataEntity(true).getDynamicObjectCollection("invoiceitementry");
        // Both invoice entries and invoice item entries must be present. Otherwise nothing is
        // changed and only a log line is written.
        if (!invoiceEntries.isEmpty() && !invoiceItemEntries.isEmpty()) {
            int i = 0;
            for(int length = invoiceEntries.size(); i < length; ++i) {
                DynamicObject invoiceEntry = (DynamicObject)invoiceEntries.get(i);
                Long pkValue = (Long)invoiceEntry.getPkValue();
                // All invoice items whose invoiceheadentryid equals this invoice row's pk. The
                // first one alone decides offset status, while all of them feed the rate and
                // amount.
                List<DynamicObject> list = (List)invoiceItemEntries.stream().filter((item) -> {
                    return pkValue.compareTo(item.getLong("invoiceheadentryid")) == 0;
                }).collect(Collectors.toList());
                DynamicObject invoiceItemEntry = null;
                if (CollectionUtils.isNotEmpty(list)) {
                    invoiceItemEntry = (DynamicObject)list.get(0);
                }

                if (invoiceItemEntry == null) {
                    log.info("fentryid :" + pkValue + " 不存在对应的发票明细");
                } else {
                    boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceItemOffset(invoiceItemEntry);
                    // Offset invoices keep their row values untouched. Non-offset rows are
                    // rewritten, and when the import flag is off they get an empty rate and a zero
                    // amount.
                    if (!invoiceOffset) {
                        String allTaxRate = "";
                        BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
                        if (isImportNonDeductionTaxAmount) {
                            // Percent format multiplies by 100. A minimum of one fraction digit
                            // keeps rates like 6.5% from being rounded to a whole number.
                            NumberFormat df = DecimalFormat.getPercentInstance();
                            df.setMinimumFractionDigits(1);
                            Set<String> taxRateSet = (Set)list.stream().map((invoiceItem) -> {
                                BigDecimal itemTaxRate = invoiceItem.getBigDecimal("invoiceitemtaxrate");
                                String format = df.format(itemTaxRate == null ? BigDecimal.ZERO : itemTaxRate);
                                // Strips the decimal point, trailing zeros and the percent sign
                                // from the formatted rate, so 0.13 formats as "13.0%" and becomes
                                // "13", while 0.065 becomes "6.5".
                                return format.replaceAll("\\.*0*%", "");
                            }).collect(Collectors.toSet());
                            // The set removes duplicate rates. The joined order follows set
                            // iteration, so with several distinct rates the order is not fixed.
                            allTaxRate = (String)taxRateSet.stream().collect(Collectors.joining(","));
                            invoiceTaxAmount = (BigDecimal)list.stream().map((invoiceItem) -> {
                                return invoiceItem.getBigDecimal("invoiceitemtaxamout");
                            }).reduce(BigDecimal.ZERO, BigDecimal::add);
                        }

                        // Row index i is the invoice entry's position in the collection being
                        // iterated.
                        model.setValue("alltaxrate", allTaxRate, i);
                        model.setValue("taxamount_invoice", invoiceTaxAmount, i);
                    }
                }
            }

        } else {
            log.info("发票信息或发票明细分录为空!");
        }
    }

    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId, BillEntityType type) {
        DynamicObject bill = (DynamicObject)model.getDataEntity(true);
        boolean autoInvoice = false;
        // Bills without an automapinvoice property are treated as manually mapped.
        if (bill.containsProperty("automapinvoice")) {
            autoInvoice = bill.getBoolean("automapinvoice");
        }

        Map itemAutoMapInvoice;
        Map ivoiceNonAutoMapItem;
        if (autoInvoice) {
            // In auto mode the map is keyed by item id with its invoice head ids, and each item is
            // refreshed on its own.
            itemAutoMapInvoice = autoMapInvoiceMappingInfo(bill);
            if (!itemAutoMapInvoice.isEmpty()) {
                refreshItem(model, costCompanyId, itemAutoMapInvoice, type);
            }
        } else {
            ivoiceNonAutoMapItem = nonAutoMapItemMapingInfo(bill);
            if (!ivoiceNonAutoMapItem.isEmpty()) {
                // group the invoices by the joined ids of the items they are mapped to
                Map<String, List<Long>> itemsAndInvoices = Maps.newHashMap();
                Iterator entryIterator = ivoiceNonAutoMapItem.entrySet().iterator();

                Map.Entry entry;
                String itemIds;
                List invoices;
                while(entryIterator.hasNext()) {
                    entry = (Map.Entry)entryIterator.next();
                    // Invoices mapped to a null or empty item set are left out of every group and
                    // are never shared.
                    if (entry.getValue() != null && !((Set)entry.getValue()).isEmpty()) {
                        itemIds = StringUtils.join((Iterable)entry.getValue(), ",");
                        invoices = (List)itemsAndInvoices.get(itemIds);
                        if (invoices == null) {
                            invoices = Lists.newArrayList();
                            itemsAndInvoices.put(itemIds, invoices);
                        }

                        ((List)invoices).add(entry.getKey());
                    }
                }

                entryIterator = itemsAndInvoices.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    entry = (Map.Entry)entryIterator.next();
                    itemIds = (String)entry.getKey();
                    List<Long> items = null;
                    // Reverses the join at line 240. A single id has no comma and is parsed
                    // directly.
                    if (itemIds.contains(",")) {
                        items = (List)Arrays.stream(itemIds.split(",")).map((v) -> {
                            return Long.parseLong(v);
                        }).collect(Collectors.toList());
                    } else {
                        items = Lists.newArrayList(Long.parseLong(itemIds));
                    }

                    refreshTaxAmountShare(model, costCompanyId, (List)entry.getValue(), (List)items, type);
                }
            }
        }

    }

    /**
     * Trip reimbursement items sit under each trip row, so every trip row is visited with its
     * index as parentIndex. Other bill types keep items on the bill itself and use parentIndex 0.
     */
    public static void refreshItem(IDataModel model, long costCompanyId, Map<Long, Set<Long>> itemMapInvoice, BillEntityType type) {
        DynamicObject bill = (DynamicObject)model.getDataEntity(true);
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // The caller's current trip row is saved here and restored after the loop. Stepping
            // through rows does not leave the focus moved.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");

            for(int parentIndex = 0; parentIndex < tripColl.size(); ++parentIndex) {
                model.setEntryCurrentRowIndex("tripentry", parentIndex);
                refreshItemTaxAndTaxAmount(bill, (DynamicObject)tripColl.get(parentIndex), type, itemMapInvoice, model, isImportNonDeductionTaxAmout, parentIndex);
            }

            model.setEntryCurrentRowIndex("tripentry", currParentIndex);
        } else {
            refreshItemTaxAndTaxAmount(bill, bill, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, 0);
        }

    }

    private static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type, Map<Long, Set<Long>> itemMapInvoice, IDataModel model, boolean isImportNonDeductionTaxAmout, int parentIndex) {
        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());

        for(int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
            refreshItemTaxAndTaxAmount(bill, entryParent, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, parentIndex, itemIndex);
        }

    }

    public static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type, Map<Long, Set<Long>> itemMapInvoice, IDataModel model, boolean isImportNonDeductionTaxAmout, int parentIndex, int itemIndex) {
        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());
        DynamicObject item = (DynamicObject)items.get(itemIndex);
        if (item != null) {
            // Items with no mapped invoices keep their existing rate and amount.
            Set<Long> invoiceHeadIds = (Set)itemMapInvoice.get(item.getPkValue());
            if (invoiceHeadIds != null) {
                BigDecimal invoiceTaxAmout = (BigDecimal)bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                    return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                }).map((v) -> {
                    return v.getBigDecimal("invoiceitemtaxamout");
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal taxRate = BigDecimal.ZERO;
                Set<BigDecimal> taxRates = (Set)bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                    return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                }).map((v) -> {
                    return v.getBigDecimal("invoiceitemtaxrate");
                }).collect(Collectors.toSet());
                // A rate is taken only when all matched invoice items share exactly one value. A
                // null rate counts as its own value, so mixed rates or no matches leave 0.
                if (taxRates.size() == 1) {
                    taxRate = (BigDecimal)taxRates.iterator().next();
                }

                if (!isImportNonDeductionTaxAmout) {
                    Stream<DynamicObject> offsetInvoiceItem = InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds);
                    BigDecimal reInvoiceTaxAmount = (BigDecimal)offsetInvoiceItem.map((v) -> {
                        return v.getBigDecimal("invoiceitemtaxamout");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // The rate is kept only when every mapped invoice tax is offset and that
                    // offset total is non-zero. Otherwise it is zeroed. For example, total 30 with
                    // offset 20 gives rate 0 and amount 20.
                    if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                        taxRate = BigDecimal.ZERO;
                    }

                    // When the config flag is off, only the offset invoice items' tax counts
                    // toward the item.
                    invoiceTaxAmout = reInvoiceTaxAmount;
                }

                // The stored rate is a fraction and the field holds a percent, so 0.13 is written
                // as 13.
                model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100L)), itemIndex, parentIndex);
                model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
            }
        }
    }

    /**
     * Header-level variant. It uses every invoice item on the bill regardless of mapping, with the
     * same single-rate and offset rules as the per-item version.
     */
    public static void refresh(IDataModel model, Long costCompanyId) {
        DynamicObject bill = (DynamicObject)model.getDataEntity(true);
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        BigDecimal invoiceTaxAmout = (BigDecimal)bill.getDynamicObjectCollection("invoiceitementry").stream().map((v) -> {
            return v.getBigDecimal("invoiceitemtaxamout");
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal taxRate = BigDecimal.ZERO;
        Set<BigDecimal> taxRates = (Set)bill.getDynamicObjectCollection("invoiceitementry").stream().map((v) -> {
            return v.getBigDecimal("invoiceitemtaxrate");
        }).collect(Collectors.toSet());
        if (taxRates.size() == 1) {
            taxRate = (BigDecimal)taxRates.iterator().next();
        }

        if (!isImportNonDeductionTaxAmout) {
            BigDecimal reInvoiceTaxAmount = (BigDecimal)InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry")).map((v) -> {
                return v.getBigDecimal("invoiceitemtaxamout");
            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                taxRate = BigDecimal.ZERO;
            }

            invoiceTaxAmout = reInvoiceTaxAmount;
        }

        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100L)));
        model.setValue("taxamount", invoiceTaxAmout);
    }

    /**
     * Runs only when the item's "offset" value is true. Invoice items on the parent page's bill,
     * when that model has invoiceitementry, are added to both the tax total and the rate set.
     */
    public static void refreshItemTaxAndTaxAmount(IFormView view, DynamicObject item, Map<Long, Set<Long>> itemMapInvoice, boolean isImportNonDeductionTaxAmout, int parentIndex, int itemIndex) {
        if (item != null) {
            Set<Long> invoiceHeadIds = (Set)itemMapInvoice.get(item.getPkValue());
            if (invoiceHeadIds != null) {
                IDataModel model = view.getModel();
                DynamicObject bill = (DynamicObject)view.getModel().getDataEntity(true);
                Boolean itemOffset = (Boolean)model.getValue("offset", itemIndex, parentIndex);
                if (itemOffset) {
                    BigDecimal invoiceTaxAmout = (BigDecimal)bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                        return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                    }).map((v) -> {
                        return v.getBigDecimal("invoiceitemtaxamout");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal taxRate = BigDecimal.ZERO;
                    Set<BigDecimal> taxRates = (Set)bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                        return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                    }).map((v) -> {
                        return v.getBigDecimal("invoiceitemtaxrate");
                    }).collect(Collectors.toSet());
                    IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                    if (parentView != null && parentView.getModel().getProperty("invoiceitementry") != null) {
                        DynamicObject headBill = (DynamicObject)parentView.getModel().getDataEntity(true);
                        if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                            invoiceTaxAmout = invoiceTaxAmout.add((BigDecimal)headBill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                                return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                            }).map((v) -> {
                                return v.getBigDecimal("invoiceitemtaxamout");
                            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                            // Parent rates join the same set, so a rate that differs between this
                            // bill and the parent bill zeroes the result.
                            taxRates.addAll((Collection)headBill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                                return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                            }).map((v) -> {
                                return v.getBigDecimal("invoiceitemtaxrate");
                            }).collect(Collectors.toSet()));
                        }
                    }

                    if (taxRates.size() == 1) {
                        taxRate = (BigDecimal)taxRates.iterator().next();
                    }

                    if (!isImportNonDeductionTaxAmout) {
                        BigDecimal reInvoiceTaxAmount = (BigDecimal)InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds).map((v) -> {
                            return v.getBigDecimal("invoiceitemtaxamout");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // The parent's offset tax is added only when its entity type has
                        // invoiceitementry. The totals being compared then cover the same two
                        // bills.
                        if (parentView != null) {
                            DynamicObject headBill = (DynamicObject)parentView.getModel().getDataEntity(true);
                            if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                                reInvoiceTaxAmount = reInvoiceTaxAmount.add((BigDecimal)InvoiceOffsetUtils.getOffsetInvoiceItem(headBill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds).map((v) -> {
                                    return v.getBigDecimal("invoiceitemtaxamout");
                                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                            }
                        }

                        if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                            taxRate = BigDecimal.ZERO;
                        }

                        invoiceTaxAmout = reInvoiceTaxAmount;
                    }

                    model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100L)), itemIndex, parentIndex);
                    model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
                }
            }
        }
    }

}

/*
 * Links expense-detail rows of a daily or trip reimbursement bill to invoice rows on the same form
 * and keeps the dependent fields in step. Each link is one row of the invoiceandexpense entry,
 * holding an expenseentryid and an invoiceentryid. mapExpenseEntryAndInvoiceEntry reads the
 * selected grid rows (giving unsaved rows an id), validates them with canRelate, deletes the old
 * links and writes the cross product of new ones. It then rewrites invoice numbers and codes on
 * the affected expense rows, refreshes offsets and tax shares, flags linked invoice rows and
 * recalculates their reimbursable amounts. Other methods drop links to rows that no longer exist,
 * unbind one invoice, or preselect the invoice rows linked to the clicked expense row.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.PublicReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helper: every method works on the form's data model and grid controls passed
 * in, and the logger is its only field.
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {

    private static final Log logger = LogFactory.getLog(RelateExpenseOrTripItemAndInvoiceUtil.class);

    /**
     * 移动端和pc端共用工具
     *
     * @param view 视图
     * @param bill 日常/差旅单据标识
     */
    @Deprecated
    @SdkDeprecated
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice bill) {
        // Passing null for both id lists makes the overload below read them from the current grid
        // selections.
        mapExpenseEntryAndInvoiceEntry(view, bill, null, null);
    }

    /**
     * 费用明细和发票信息手工关联，允许可以不用勾选费用行，只勾选一条发票，将它们进行一对多的关联
     *
     * @param view            当前页面视图
     * @param bill            单据类型
     * @param expenseEntryIds 明细行ids
     * @param invoiceEntryIds 发票行ids
     */
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds,
                                                      List<Long> invoiceEntryIds) {
        IDataModel model = view.getModel();
        // Only null means "use the grid selection"; an empty list from a caller is kept as is, so
        // one side can be left empty on purpose (which turns the call into an unlink, see below).
        if (expenseEntryIds == null) {
            // Reading the selection can write a newly generated id into selected expense rows that
            // still have id 0, so the returned ids can be stored in relation rows.
            expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);
        }
        if (invoiceEntryIds == null) {
            // The invoice side uses the private String overload, which reads the named entry
            // directly rather than through BillOfInvoice.
            invoiceEntryIds = setAndGetSelectedRowEntryId(view, "invoiceentry");
        }
        String expenseIdsLog = ResManager.loadKDString("\u8d39\u7528\u660e\u7ec6\u5173\u8054\u53d1\u7968\u4fe1\u606f\uff0c\u660e\u7ec6id\uff1a%s",
                "RelateExpenseOrTripItemAndInvoiceUtil_10", "fi-er-formplugin");
        String invoiceIdsLog = ResManager.loadKDString("\u8d39\u7528\u660e\u7ec6\u5173\u8054\u53d1\u7968\u4fe1\u606f\uff0c\u53d1\u7968\u4fe1\u606fid\uff1a%s",
                "RelateExpenseOrTripItemAndInvoiceUtil_11", "fi-er-formplugin");
        // Logs both id lists through localized format strings, so the exact ids used for the
        // relation can be traced.
        logger.info(String.format(expenseIdsLog, expenseEntryIds));
        logger.info(String.format(invoiceIdsLog, invoiceEntryIds));

        // 进行关联校验
        boolean canRelate = canRelate(view, bill, expenseEntryIds, invoiceEntryIds);
        // On false nothing in the model has changed yet; canRelate has already shown its own error
        // or tip, so returning quietly is enough.
        if (!canRelate) {
            return;
        }
        // Must run before the old links are deleted: it finds the currently linked invoice rows
        // through the invoiceandexpense entry, and after mapExpenseEntryAndInvoiceEntryBy those
        // pairs are gone and the rows to reset could not be found.
        resetInvoiceInfo(model, expenseEntryIds, invoiceEntryIds);
        //清理旧关联关系，写入新的关联关系
        mapExpenseEntryAndInvoiceEntryBy(view, bill, expenseEntryIds, invoiceEntryIds);

        // Same three-part test as in canRelate and mapExpenseEntryAndInvoiceEntryBy: a PC trip
        // bill whose billkind is "0" may relate invoices without any expense row selected, and its
        // old links are removed by invoice id.
        boolean checkSelectExpense = true;
        if (BillOfInvoice.TripReimburseBill == bill && "0".equals(model.getValue("billkind"))
                && !(view instanceof MobileBillView)) {
            checkSelectExpense = false;
        }
        // The cancel message is shown when no invoice was chosen, because the old links were
        // deleted and createRelations wrote zero rows (for example expenses [e1] with invoices []
        // just unlinks e1). It is also shown when invoice-keyed mode had no expense selected.
        if (CollectionUtils.isEmpty(invoiceEntryIds) || (!checkSelectExpense && CollectionUtils.isEmpty(expenseEntryIds))) {
            view.showSuccessNotification(ResManager.loadKDString("\u53d6\u6d88\u5173\u8054\u6210\u529f\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_3", "fi-er-formplugin"));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("\u5173\u8054\u6210\u529f\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_4", "fi-er-formplugin"));
        }
        // 按单据类型重新分摊税额
        InvoiceUtils.BillEntityType type = InvoiceUtils.BillEntityType.DailyReimburse;
        // DailyReimburse is the default tax-share type, so any bill kind other than the trip bill
        // is treated as daily here.
        if (bill == BillOfInvoice.TripReimburseBill) {
            type = InvoiceUtils.BillEntityType.TripReimburse;
        }
        // A pure unlink (no invoice ids) skips the tax-share refresh; the company passed on comes
        // from the costcompany header field.
        if (!CollectionUtils.isEmpty(invoiceEntryIds)) {
            long costCompany = ErCommonUtils.getPk(view.getModel().getValue("costcompany"));
            String info = InvoiceUtils.refreshTaxAmountShare(model, costCompany, invoiceEntryIds, expenseEntryIds, type);
            // refreshTaxAmountShare reports problems as text; a non-blank result is shown as a tip
            // and does not undo the relation.
            if (StringUtils.isNotBlank(info)) {
                view.showTipNotification(info);
            }
        }
        // 根据抵扣税计算率涉及的抵扣税金额重新计算
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(view.getModel());
        // Offset recalculation runs only for daily bills and only when deductibleOfTaxPayer
        // reports false for the current model.
        if (BillOfInvoice.DailyReimburseBill == bill && !isOrgOffset) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
            for (int expenseIndex = 0; expenseIndex < entryEntity.size(); expenseIndex++) {
                DynamicObject expenseItem = entryEntity.get(expenseIndex);
                Long pkValue = (Long) expenseItem.getPkValue();
                String splitline = expenseItem.getString("splitline");
                // splitline holds the parent row id as text, so rows split off a selected row are
                // recalculated too: with selected id 100, a row whose splitline is "100" matches
                // through parentId. A non-numeric splitline would make parseLong throw.
                Long parentId = StringUtils.isEmpty(splitline) ? null : Long.parseLong(splitline);
                // expenseEntryIds is non-null here because a null argument was replaced by the
                // grid selection above.
                if (expenseEntryIds.contains(pkValue) || expenseEntryIds.contains(parentId)) {
                    OffsetUtils.calculateOffset(expenseIndex, false, view.getModel(), view);
                }
            }
        }
    }

    /**
     * Older validation that returns a message instead of showing it; an empty string means the
     * relation may go ahead. Unlike canRelate it always requires an expense selection, demands
     * exactly one currency on each side and blocks on mismatch without reading the company
     * parameter.
     */
    @Deprecated
    public static String checkRelate(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds,
                                     List<Long> invoiceEntryIds) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // step 1. 是否选中报销或消费明细行
        String msg = "";
        // No selected expense rows: the message is formatted with the display name of the bill's
        // expense entry entity.
        if (expenseEntryIds.isEmpty()) {
            String entityDisplayName =
                    model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName()).getDisplayName().toString();
            msg = String.format(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u201c%1$s\u201d\u540e\u518d\u5173\u8054\u3002",
                            "RelateExpenseOrTripItemAndInvoiceUtil_5", "fi-er-formplugin"), entityDisplayName);
            return msg;
        }

        // True only when none of the selected expense rows has a linked invoice row; the "select
        // an invoice" message applies only then, because with existing links an empty invoice list
        // still has something to unlink.
        boolean noMapInvoice = expenseEntryIds.stream().allMatch((entryId) ->
                getInvoiceEntrysByExpenseEntryId(dataEntity, entryId).isEmpty());

        // 校验是否已关联发票，只有未曾关联发票返回true才做此提示
        if (noMapInvoice && invoiceEntryIds.isEmpty()) {
            msg = ResManager.loadKDString("\u8bf7\u5148\u81f3\u5c11\u9009\u4e2d\u4e00\u884c\u53d1\u7968\u4fe1\u606f\uff0c\u518d\u8fdb\u884c\u5173\u8054\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_1", "fi-er-formplugin");
            return msg;
        }

        // step 2. 检查明细与发票行币种是否一致
        Set<Long> expCurrencySet; // 费用明细行币种set
        // Daily bills keep expense rows in one collection, while trip bills return a map of
        // collections per trip card, which is flattened so rows from every card are checked.
        if (bill == BillOfInvoice.DailyReimburseBill) {
            DynamicObjectCollection expenseEntryEntity =
                    (DynamicObjectCollection)bill.getExpenseEntryEntities(dataEntity);

            expCurrencySet = expenseEntryEntity.stream()
                    .filter(expenseEntry -> expenseEntryIds.contains(expenseEntry.getPkValue()))
                    .map(expenseEntry -> {
                        DynamicObject expCurrencyObj = expenseEntry.getDynamicObject("entrycurrency");
                        if (expCurrencyObj == null) {
                            return null;
                        }
                        return (Long)expCurrencyObj.getPkValue();
                    })
                    .collect(Collectors.toSet());
        } else if (bill == BillOfInvoice.TripReimburseBill) {
            Map<Integer, DynamicObjectCollection> tripMap =
                    (Map)bill.getExpenseEntryEntities(dataEntity);

            List<DynamicObject> expenseEntryEntity = tripMap.entrySet().stream().flatMap(
                    trip -> trip.getValue().stream())
                    .collect(Collectors.toList());

            expCurrencySet = expenseEntryEntity.stream()
                    .filter(expenseEntry -> expenseEntryIds.contains(expenseEntry.getPkValue()))
                    .map(expenseEntry -> {
                        DynamicObject expCurrencyObj = expenseEntry.getDynamicObject("entrycurrency");
                        if (expCurrencyObj == null) {
                            return null;
                        }
                        return (Long)expCurrencyObj.getPkValue();
                    })
                    .collect(Collectors.toSet());
        } else {
            // Other bill kinds have no per-row currency here, so the header currency field is the
            // single expense-side currency.
            expCurrencySet = new HashSet<>(1);
            DynamicObject currency = (DynamicObject)model.getValue("currency");
            if (currency != null)
                expCurrencySet.add((Long)currency.getPkValue());
        }

        // Size other than one fails: two currencies such as {1, 2}, no matching row at all (empty
        // set), or a null currency mixed with a real one ({1, null}).
        if (expCurrencySet.size() != 1) {
            String entityDisplayName =
                    model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName()).getDisplayName().toString();
            msg = String.format(ResManager.loadKDString("\u5173\u8054\u7684%1s\u5b58\u5728\u591a\u4e2a\u5e01\u79cd\uff0c\u4e0d\u80fd\u5173\u8054\u3002",
                            "RelateExpenseOrTripItemAndInvoiceUtil_7", "fi-er-formplugin"), entityDisplayName);
            return msg;
        }

        DynamicObjectCollection invoiceEntryEntity =
                dataEntity.getDynamicObjectCollection("invoiceentry");
        // With no invoice rows on the bill or none chosen, the empty message is returned and the
        // call acts as an unlink.
        if (CollectionUtils.isEmpty(invoiceEntryEntity)
                || invoiceEntryIds.isEmpty()) {
            return msg;
        }

        Set<Long> invCurrencySet = invoiceEntryEntity.stream()
                .filter(invoiceEntry -> invoiceEntryIds.contains(invoiceEntry.getPkValue()))
                .map(invoiceEntry -> {
                    DynamicObject invoiceCurrencyObj = invoiceEntry.getDynamicObject("invoicecurrency");
                    if (invoiceCurrencyObj == null) {
                        return null;
                    }
                    return (Long)invoiceCurrencyObj.getPkValue();
                })
                .collect(Collectors.toSet());

        if (invCurrencySet.size() != 1) {
            msg = ResManager.loadKDString("\u52fe\u9009\u7684\u53d1\u7968\u4fe1\u606f\u5b58\u5728\u591a\u4e2a\u5e01\u79cd\uff0c\u4e0d\u80fd\u5173\u8054\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_8", "fi-er-formplugin");
            return msg;
        }

        // Each set has exactly one element at this point, but that element may be null when the
        // row has no currency, which the next check treats as a mismatch.
        Long expCurrency = expCurrencySet.iterator().next();
        Long invCurrency = invCurrencySet.iterator().next();
        if (expCurrency == null || invCurrency == null || !expCurrency.equals(invCurrency)) {
            msg = ResManager.loadKDString("\u52fe\u9009\u8d39\u7528\u660e\u7ec6\u4e0e\u53d1\u7968\u4fe1\u606f\u884c\u5e01\u79cd\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u5173\u8054\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_9", "fi-er-formplugin");
            return msg;
        }

        // 发票类型必须一致才能关联
        if (!checkIsAllowMapTripOrExpenseEntry(view, invoiceEntryIds)) {
            msg = ResManager.loadKDString("\u6240\u9009\u4e2d\u7684\u53d1\u7968\u5fc5\u987b\u4e3a\u540c\u4e00\u7c7b\u578b\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_2", "fi-er-formplugin");
            return msg;
        }

        return msg;
    }
    /**
     * Validates a relation request, shows any message itself and returns whether the caller may go
     * on. Currency problems are graded by a per-company parameter, while a missing selection and
     * differing invoice types always block.
     */
    public static boolean canRelate(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds,
                                     List<Long> invoiceEntryIds) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // step 1. 是否选中报销或消费明细行
        String msg;
        boolean checkSelectExpense = true;
        // On a PC trip bill with billkind "0" the relation may be driven by invoices alone, so the
        // expense selection is not required.
        if (BillOfInvoice.TripReimburseBill == bill && "0".equals(model.getValue("billkind"))
                && !(view instanceof MobileBillView)) {
            checkSelectExpense = false;
        }
        // When a selection is required and none was made, an error naming the expense entry entity
        // is shown and the relation stops.
        if (checkSelectExpense && expenseEntryIds.isEmpty()) {
            String entityDisplayName =
                    model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName()).getDisplayName().toString();
            msg = String.format(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u201c%1$s\u201d\u540e\u518d\u5173\u8054\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_5", "fi-er-formplugin"), entityDisplayName);
            view.showErrorNotification(msg);
            return false;
        }

        // allMatch on an empty list is true, so with no expense ids this holds and an empty
        // invoice list is rejected as well.
        boolean noMapInvoice = expenseEntryIds.stream().allMatch((entryId) ->
                getInvoiceEntrysByExpenseEntryId(dataEntity, entryId).isEmpty());

        // 校验是否已关联发票，只有未曾关联发票返回true才做此提示
        if (noMapInvoice && invoiceEntryIds.isEmpty()) {
            msg = ResManager.loadKDString("\u8bf7\u5148\u81f3\u5c11\u9009\u4e2d\u4e00\u884c\u53d1\u7968\u4fe1\u606f\uff0c\u518d\u8fdb\u884c\u5173\u8054\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_1", "fi-er-formplugin");
            view.showErrorNotification(msg);
            return false;
        }

        // step 2. 检查明细与发票行币种是否一致
        Set<Long> expCurrencySet; // 费用明细行币种set
        // appliercompany is read only for bill kinds other than daily and trip; both of those read
        // the company field instead.
        String companyKey = "appliercompany";
        if (bill == BillOfInvoice.DailyReimburseBill) {
            companyKey = "company";
            DynamicObjectCollection expenseEntryEntity =
                    (DynamicObjectCollection)bill.getExpenseEntryEntities(dataEntity);

            expCurrencySet = expenseEntryEntity.stream()
                    .filter(expenseEntry -> expenseEntryIds.contains(expenseEntry.getPkValue()))
                    .map(expenseEntry -> {
                        DynamicObject expCurrencyObj = expenseEntry.getDynamicObject("entrycurrency");
                        if (expCurrencyObj == null) {
                            return null;
                        }
                        return (Long)expCurrencyObj.getPkValue();
                    })
                    .collect(Collectors.toSet());
        } else if (bill == BillOfInvoice.TripReimburseBill) {
            companyKey = "company";
            Map<Integer, DynamicObjectCollection> tripMap =
                    (Map)bill.getExpenseEntryEntities(dataEntity);

            List<DynamicObject> expenseEntryEntity = tripMap.entrySet().stream().flatMap(
                    trip -> trip.getValue().stream())
                    .collect(Collectors.toList());

            expCurrencySet = expenseEntryEntity.stream()
                    .filter(expenseEntry -> expenseEntryIds.contains(expenseEntry.getPkValue()))
                    .map(expenseEntry -> {
                        DynamicObject expCurrencyObj = expenseEntry.getDynamicObject("entrycurrency");
                        if (expCurrencyObj == null) {
                            return null;
                        }
                        return (Long)expCurrencyObj.getPkValue();
                    })
                    .collect(Collectors.toSet());
        } else {
            expCurrencySet = new HashSet<>(1);
            DynamicObject currency = (DynamicObject)model.getValue("currency");
            if (currency != null)
                expCurrencySet.add((Long)currency.getPkValue());
        }
        Long companyId = ErCommonUtils.getPk(model.getValue(companyKey));
        // 是否阻断不同币种关联, 1:提示但可关联，2:阻断
        String checkCurrencyType = SystemParamterUtil.checkInvoiceCurrencyType(companyId);
        // The relation is blocked only when the parameter value is "2" and a message exists; with
        // "1" or any other value the caller continues.
        BiPredicate<String, String> shouldSkipMapping = (checkType, message) ->
                ("2".equals(checkType) && StringUtils.isNotEmpty(message));
        // Trims one trailing terminator (either '.' or the escaped character) so the sentence can
        // be re-ended. With "2" a localized "cannot relate" clause is appended and shown as an
        // error, and with "1" the terminator is put back and the text shown as a tip. Any other
        // parameter value shows nothing.
        BiConsumer<String, String> showNotification = (checkType, message) -> {
            if (message.endsWith("\u3002") || message.endsWith(".")) {
                message = message.substring(0, message.length() - 1);
            }
            StringBuilder sb = new StringBuilder(message);
            if ("2".equals(checkType)) {
                sb.append("\uff0c");
                sb.append(ResManager.loadKDString("\u4e0d\u80fd\u5173\u8054\u3002", "EM-D-025384", "fi-er-formplugin"));
                view.showErrorNotification(sb.toString());
            } else if ("1".equals(checkType)) {
                sb.append("\u3002");
                view.showTipNotification(sb.toString());
            }
        };

        // Mixed expense currencies matter only when invoices are chosen; unlinking rows of several
        // currencies passes. A missing currency counts as its own value, so {1, null} has size 2.
        if (expCurrencySet.size() > 1 && CollectionUtils.isNotEmpty(invoiceEntryIds)) {
            String entityDisplayName =
                    model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName()).getDisplayName().toString();
            msg = String.format(ResManager.loadKDString("\u5173\u8054\u7684%1s\u5b58\u5728\u591a\u4e2a\u5e01\u79cd\u3002",
                    "EM-D-630218", "fi-er-formplugin"), entityDisplayName);
            showNotification.accept(checkCurrencyType, msg);
            return !shouldSkipMapping.test(checkCurrencyType, msg);
        }

        DynamicObjectCollection invoiceEntryEntity =
                dataEntity.getDynamicObjectCollection("invoiceentry");
        // No invoice rows on the bill or none selected: there is nothing to compare, so the
        // relation (an unlink) may proceed.
        if (CollectionUtils.isEmpty(invoiceEntryEntity)
                || invoiceEntryIds.isEmpty()) {
            return true;
        }

        // Currencies of the selected invoice rows only; a row without a currency contributes null
        // to the set.
        Set<Long> invCurrencySet = invoiceEntryEntity.stream()
                .filter(invoiceEntry -> invoiceEntryIds.contains(invoiceEntry.getPkValue()))
                .map(invoiceEntry -> {
                    DynamicObject invoiceCurrencyObj = invoiceEntry.getDynamicObject("invoicecurrency");
                    if (invoiceCurrencyObj == null) {
                        return null;
                    }
                    return (Long)invoiceCurrencyObj.getPkValue();
                })
                .collect(Collectors.toSet());
        // 未勾选费用明细时无需校验币种
        if (!checkSelectExpense && CollectionUtils.isEmpty(expenseEntryIds)) {
            // Reached only in the invoice-keyed trip mode with no expense selected: both the
            // currency comparison and the invoice-type check below are skipped.
            return true;
        }
        // Under parameter "1" this and the next failure return true straight away, so the
        // invoice-type check at the end is not reached for them.
        if (invCurrencySet.size() != 1) {
            msg = ResManager.loadKDString("\u5173\u8054\u7684\u53d1\u7968\u4fe1\u606f\u5b58\u5728\u591a\u4e2a\u5e01\u79cd\u3002",
                    "EM-D-715304", "fi-er-formplugin");
            showNotification.accept(checkCurrencyType, msg);
            return !shouldSkipMapping.test(checkCurrencyType, msg);
        }

        // Both sets may be empty, for example when the given expense ids match no row in the
        // entries, so the first element is taken only when present and null otherwise.
        Long expCurrency = null;
        if (CollectionUtils.isNotEmpty(expCurrencySet)) {
            expCurrency = expCurrencySet.iterator().next();
        }
        Long invCurrency = null;
        if (CollectionUtils.isNotEmpty(invCurrencySet)) {
            invCurrency = invCurrencySet.iterator().next();
        }
        // A null on either side counts as different currencies: expense {1} with invoice {null}
        // produces the mismatch message.
        if (expCurrency == null || invCurrency == null || !expCurrency.equals(invCurrency)) {
            msg = ResManager.loadKDString("\u5173\u8054\u8d39\u7528\u660e\u7ec6\u4e0e\u53d1\u7968\u4fe1\u606f\u884c\u5e01\u79cd\u4e0d\u4e00\u81f4\u3002",
                    "EM-D-627542", "fi-er-formplugin");
            showNotification.accept(checkCurrencyType, msg);
            return !shouldSkipMapping.test(checkCurrencyType, msg);
        }

        // 发票类型必须一致才能关联
        if (!checkIsAllowMapTripOrExpenseEntry(view, invoiceEntryIds)) {
            // Invoice-type mismatch always blocks with an error, whatever the currency parameter
            // says.
            msg = ResManager.loadKDString("\u6240\u9009\u4e2d\u7684\u53d1\u7968\u5fc5\u987b\u4e3a\u540c\u4e00\u7c7b\u578b\u3002",
                    "RelateExpenseOrTripItemAndInvoiceUtil_2", "fi-er-formplugin");
            view.showErrorNotification(msg);
            return false;
        }

        return true;
    }

    /**
     * 获取费用明细已关联的发票信息行
     *
     * @param dataEntity     单据数据
     * @param expenseEntryId 费用明细id
     * @return 关联的发票信息行
     */
    public static List<DynamicObject> getInvoiceEntrysByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // Works in two passes: collects the invoice ids of the relation rows whose expenseentryid
        // equals the given id, then returns the matching invoiceentry rows in their entry order.
        // The result is an empty list when there is no link, and a null id matches nothing because
        // getLong yields a boxed number.
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");// 发票信息分录
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense"); // 发票与费用映射
        Set<Long> invoiceEntryIds = invoiceAndExpenseEntrys.stream()
                .filter((entry) -> Objects.equals(entry.getLong("expenseentryid"), expenseEntryId))
                .map((entry) -> entry.getLong("invoiceentryid")).collect(Collectors.toSet());
        return invoiceEntrys.stream()
                .filter((entry) -> invoiceEntryIds.contains(entry.getPkValue())).collect(Collectors.toList());
    }

    // 开启必须同一发票类型配置时，校验所选发票行的发票类型是否一致
    private static boolean checkIsAllowMapTripOrExpenseEntry(IFormView view, List<Long> invoiceEntryIds) {
        // When the global setting is off, any mix of invoice types passes.
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        if (!isMustSameType)
            return true;

        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // No invoice rows means no types to compare. Otherwise distinct invoicetype values among
        // the selected rows are counted: types A, A, B give 2 and fail, while zero matched rows or
        // all one type pass, a null type counting as one value.
        if (invoiceEntryDOs.isEmpty())
            return true;

        // 所选中发票行的发票类型必须一致
        long typeCount =
                invoiceEntryDOs.stream().filter((entry) -> invoiceEntryIds.contains(ErCommonUtils.getPk(entry)))
                        .map((entry) -> entry.getString("invoicetype")).distinct().count();

        return typeCount <= 1;
    }

    /**
     * 获取当前选中行的费用分录id
     *
     * @param view 视图
     * @param bill 单据类型
     * @return 分录id
     */
    public static List<Long> setAndGetSelectedRowEntryId(IFormView view, BillOfInvoice bill) {
        // Returns the ids of the selected expense rows in grid selection order, reading the grid
        // named by the bill's expense entry entity.
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(bill.getExpenseEntryEntityName());
        int[] rowIndexs = grid.getSelectRows();
        DynamicObjectCollection expenseEntryEntity;
        // Trip expense rows live under a trip card; the first selected trip row decides the card,
        // falling back to the trip entry's current row when no trip row is selected.
        if (bill == BillOfInvoice.TripReimburseBill) {
            EntryGrid tripGrid = view.getControl("tripentry");
            int[] tripIndex = tripGrid.getSelectRows();
            int selectRowIndex;
            if (tripIndex.length == 0) {
                selectRowIndex = view.getModel().getEntryCurrentRowIndex("tripentry");
            } else {
                selectRowIndex = tripIndex[0];
            }

            Map<Integer, DynamicObjectCollection> tripMap =
                    (Map)bill.getExpenseEntryEntities(model.getDataEntity(true));

            // A card index with no entry in the map yields null, which the emptiness check below
            // turns into an empty list.
            expenseEntryEntity = tripMap.get(selectRowIndex);
        } else {
            expenseEntryEntity = (DynamicObjectCollection)bill.getExpenseEntryEntities(model.getDataEntity(true));
        }

        if (CollectionUtils.isEmpty(expenseEntryEntity)) {
            return new ArrayList<>();
        }

        // Selected rows still carrying id 0 get an id generated for the form's entity id and
        // written into "id" first, so they can be stored in relation rows; the second pass then
        // collects the ids and drops any still equal to 0.
        Arrays.stream(rowIndexs).mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex)).forEach(entry -> {
            Long entryId = (Long)entry.getPkValue();
            if (Objects.equals(entryId, 0L)) {
                entryId = ORM.create().genLongId(view.getEntityId());
                entry.set("id", entryId);
            }
        });

        return Arrays.stream(rowIndexs)
                .mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
                .filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L))
                .map(entry -> (Long)entry.getPkValue()).collect(Collectors.toList());

    }

    /**
     * Same selection-to-id logic for an entry looked up by name; an empty result is returned when
     * the entry is missing or empty, or when more rows are selected than the entry holds.
     */
    private static List<Long> setAndGetSelectedRowEntryId(IFormView view, String entityName) {
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(entityName);
        int[] rowIndexs = grid.getSelectRows();
        DynamicObjectCollection expenseEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(entityName);
        List<Long> expenseEntryIds = new ArrayList<>();
        if (expenseEntryEntity == null || expenseEntryEntity.isEmpty() || rowIndexs.length > expenseEntryEntity.size()) {
            return expenseEntryIds;
        }
        Arrays.stream(rowIndexs)
                .mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
                .forEach(entry -> {
                    Long entryId = (Long) entry.getPkValue();
                    if (Objects.equals(entryId, 0L)) {
                        entryId = ORM.create().genLongId(view.getEntityId());
                        entry.set("id", entryId);
                    }
                });
        expenseEntryIds = Arrays.stream(rowIndexs)
                .mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
                .filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L))
                .map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
        return expenseEntryIds;
    }

    /**
     * 保存手工关联关系
     *
     * @param view
     * @param bill
     * @param expenseEntryIds
     * @param invoiceEntryIds
     */
    public static void mapExpenseEntryAndInvoiceEntryBy(IFormView view, BillOfInvoice bill,
                                                        List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        // Both relation groups are read before any row is deleted, so they still describe the old
        // links used further down.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        Map<Long, InvoiceRelation> oldExpenseRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
        Map<Long, InvoiceRelation> oldInvoiceRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_INVOICE);
        // 查出可能需要重新生成发票号的费用
        Set<Long> oldExpenseIds = new HashSet<>();
        // Collects the expense rows previously linked to the chosen invoices; their invoice
        // numbers must be rebuilt even though they were not selected. Example: invoice i1 was
        // linked to e5 and is now related to e1, so e5 is rewritten too.
        for (Long invoiceEntryId : invoiceEntryIds) {
            InvoiceRelation relation = oldInvoiceRelationGroup.get(invoiceEntryId);
            if (relation == null) {
                continue;
            }
            Set<Long> otherViewIds = relation.getOtherViewIds();
            if (CollectionUtils.isNotEmpty(otherViewIds)) {
                oldExpenseIds.addAll(otherViewIds);
            }
        }

        DynamicObjectCollection invoiceAndExpenseEntrys = model.getEntryEntity("invoiceandexpense");
        DynamicObjectCollection invoiceEntrys = model.getEntryEntity("invoiceentry");
        // 删除重复过滤
        List<Integer> needDelIndexs;
        // In the invoice-keyed trip mode every old link of the chosen invoices is removed;
        // otherwise every old link of the chosen expense rows is removed, whichever invoice it
        // pointed to.
        if (BillOfInvoice.TripReimburseBill == bill && "0".equals(model.getValue("billkind")) && !(view instanceof MobileBillView)) {
            needDelIndexs = getNeedDeleteRelIndex(invoiceAndExpenseEntrys, invoiceEntryIds, "invoiceentryid");
        } else {
            needDelIndexs = getNeedDeleteRelIndex(invoiceAndExpenseEntrys, expenseEntryIds, "expenseentryid");
        }
        // Indexes come back in ascending order from getNeedDeleteRelIndex and are removed in one
        // call.
        model.deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
        // 将新的关联关系写入到实体
        int totalCount = createRelations(model, invoiceEntrys, expenseEntryIds, invoiceEntryIds);
        String createLog = ResManager.loadKDString(
                "\u8d39\u7528\u660e\u7ec6\u5173\u8054\u53d1\u7968\u4fe1\u606f\uff0c\u5171\u521b\u5efa\u53d1\u7968\u5173\u8054\u5173\u7cfb\uff1a%s\u884c\u3002", "RelateExpenseOrTripItemAndInvoiceUtil_12", "fi-er-formplugin");
        logger.info(String.format(createLog, totalCount));

        // 更新费用明细发票号、发票代码
        // 清除缓存
        InvoiceUtils2.clearCacheRelation();
        // 要重新生成的发票号的费用，包括新关联的和旧关联的
        Set<Long> allChangeExpenseIds = new HashSet<>(oldExpenseIds);
        // The relation cache is cleared just above so updateInvoiceNo sees the rows written by
        // createRelations; the set unions previously linked expense rows with the newly selected
        // ones, each once.
        allChangeExpenseIds.addAll(expenseEntryIds);

        // updateInvoiceNo returns the card keys it visited (-1 for a single collection), and
        // offsets are refreshed for each of them.
        List<Integer> cards = updateInvoiceNo(view, bill, invoiceEntrys, allChangeExpenseIds);
        for (Integer c : cards) {
            InvoiceOffsetUtils.refreshAll(model, c);
        }
        if (BillOfInvoice.TripReimburseBill == bill) {
            // Trip bills refresh offsets and out amounts only for the chosen invoices, while other
            // bills use the overload taking 0.
            InvoiceOffsetUtils.refreshAllInvoiceOffsetAndOutAmount(view, invoiceEntryIds, BillExpenseInfoFildKeyType.TripReimburse);
        } else {
            InvoiceOffsetUtils.refreshAllInvoiceOffsetAndOutAmount(view, 0);
        }
        view.updateView(bill.getExpenseEntryEntityName());

        // 更新发票行是否关联页面字段
        updateIsMapExpense(view, dataEntity);
        // ismapexpense is recomputed from the relation entry before the expense entry view is
        // refreshed a second time.
        view.updateView(bill.getExpenseEntryEntityName());
        if (bill == BillOfInvoice.DailyReimburseBill) {
            // 更新发票行侧可报销金额
            Set<Long> mayUpdateInvoiceSet = new HashSet<>();
            // Daily bills only: invoices that lost their link to a selected expense row are
            // gathered along with the new invoices, so the former drop back to their unlinked
            // amount and the latter take the sum of their expense rows.
            for (Long expenseEntryId : expenseEntryIds) {
                InvoiceRelation relation = oldExpenseRelationGroup.get(expenseEntryId);
                if (relation == null) {
                    continue;
                }
                Set<Long> oldInvoiceHeadIdSet = relation.getOtherViewIds();
                if (CollectionUtils.isEmpty(oldInvoiceHeadIdSet)) {
                    continue;
                }
                mayUpdateInvoiceSet.addAll(oldInvoiceHeadIdSet);
            }
            mayUpdateInvoiceSet.addAll(invoiceEntryIds);
            updateInvoiceInfoCurrentExpenseAmountByInvoiceId(view, mayUpdateInvoiceSet);
        }
    }


    /**
     * 按费用明细行更新发票行可报销金额
     *
     * @param dataModel
     * @param expenseRowIndexes
     * @param invoiceRowIndex
     */
    public static void updateInvoiceInfoCurrentExpenseAmount(IDataModel dataModel, int[] expenseRowIndexes, int invoiceRowIndex) {
        // -1 means no invoice row and leaves the model untouched.
        if (invoiceRowIndex == -1) return;
        //按已关联费用明细行审批金额进行更新
        if (dataModel.getProperty("ismutilreimburse") != null) {
            // Starts from the invoice row's totalamount and replaces it with the sum of
            // expeapproveamount over the given expense rows whose currency equals the invoice
            // currency. Example: totalamount 300, rows approving 100 in the invoice currency and
            // 50 in another currency give 100. If no row matches, totalamount is kept. Runs only
            // when the model has an ismutilreimburse field.
            BigDecimal oriReimburseAmount = (BigDecimal) dataModel.getValue("totalamount", invoiceRowIndex);
            Object invCurrency = dataModel.getValue("invoicecurrency", invoiceRowIndex);
            if (expenseRowIndexes.length != 0) {
                DynamicObjectCollection entryEntity = dataModel.getEntryEntity("expenseentryentity");
                Optional<BigDecimal> reduce = Arrays.stream(expenseRowIndexes)
                        .filter(index -> Objects.equals(ErCommonUtils.getPk(invCurrency), ErCommonUtils.getPk(entryEntity.get(index).get("entrycurrency"))))
                        .mapToObj(index -> entryEntity.get(index).getBigDecimal("expeapproveamount"))
                        .reduce(BigDecimal::add);
                if (reduce.isPresent()) {
                    oriReimburseAmount = reduce.get();
                }
            }
            dataModel.setValue("poolreimburseamount", oriReimburseAmount, invoiceRowIndex);
        }
    }

    /**
     * 更新发票行是否关联报销费用，标识该发票是否已被占用
     *
     * @param view
     * @param dataEntity
     */
    @SdkDeprecated
    public static void updateIsMapExpense(IFormView view, DynamicObject dataEntity) {
        // Every invoice row is set to "1" when its id appears in any relation row and to "0"
        // otherwise, so stale flags are cleared as well as new ones set.
        IDataModel model = view.getModel();
        Set<Long> invoiceHeadEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream()
                .map(entry1 -> entry1.getLong("invoiceentryid")).collect(Collectors.toSet());
        DynamicObjectCollection invoiceHeadEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoiceHeadEntrys.size(); i++) {
            DynamicObject entry = invoiceHeadEntrys.get(i);
            if (invoiceHeadEntryIds.contains(entry.getPkValue())) {
                model.setValue("ismapexpense", "1", i);
            } else {
                model.setValue("ismapexpense", "0", i);
            }
        }
    }

    /**
     * 当点击报销明细行时，默认勾选关联的发票行
     */
    @SdkDeprecated
    public static void selectedRelateInvoiceEntryByClickExpenseEntry(IFormView view, BillOfInvoice bill) {
        // Clears the invoice grid selection first, then selects the rows whose ids InvoiceUtils
        // returns for the clicked expense rows; reading that selection can assign ids to unsaved
        // expense rows.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        List<Long> expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);
        EntryGrid invoiceHeadGrid = view.getControl("invoiceentry");
        Set<Long> invoiceIdSet =
                InvoiceUtils.getInvoiceIdsOfItems(model, expenseEntryIds.stream().collect(Collectors.toSet()));
        invoiceHeadGrid.selectRows(new int[0], -1);
        DynamicObjectCollection invoiceHeadEntryEntity = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<Integer> invoiceHeadRowIndexs = Lists.newArrayList();
        for (int i = 0; i < invoiceHeadEntryEntity.size(); i++) {
            if (invoiceIdSet.contains(invoiceHeadEntryEntity.get(i).getPkValue())) {
                invoiceHeadRowIndexs.add(i);
            }
        }
        if (null != invoiceHeadRowIndexs && invoiceHeadRowIndexs.size() > 0) {
            invoiceHeadGrid = view.getControl("invoiceentry");
            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }
    }

    /**
     * 当发票与当前费用行不在关联关系后，重置发票的联动明细标识
     *
     * @param model
     * @param expenseEntryIds
     * @param invoiceEntryIds
     */
    public static void resetInvoiceInfo(IDataModel model, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        // Resets islinkagedetail to false on the invoice rows still linked to each expense row,
        // judged by the first linked invoice only. Example: e1 linked to i1 and i2 with new
        // invoices [i2]: i1 is not chosen, so both i1 and i2 are reset. With new invoices [i1]
        // nothing is reset. A null invoice list resets nothing.
        int invoiceDownCount = model.getEntryRowCount("invoiceentry");
        for (Long expenseEntryId : expenseEntryIds) {
            List<DynamicObject> mapInvoiceInfo = getInvoiceEntrysByExpenseEntryId(model.getDataEntity(true), expenseEntryId);
            if (CollectionUtils.isEmpty(mapInvoiceInfo)) {
                continue;
            }
            List<Long> invoiceHeadIds = mapInvoiceInfo.stream()
                    .map((info) -> (Long)info.getPkValue()).collect(Collectors.toList());
            // 一对多的情况不重置
            if (invoiceEntryIds != null && !invoiceEntryIds.contains(invoiceHeadIds.get(0))) {
                // 不在关联关系中，重置发票行数据
                for (int i = 0; i < invoiceDownCount; i++) {
                    // The invoice entry is read from the model on every pass and matched by id, so
                    // the reset covers every row whose id is linked.
                    Long invoiceObjID =
                            (Long)((DynamicObjectCollection)model.getValue("invoiceentry")).get(i).getPkValue();
                    if (invoiceHeadIds.contains(invoiceObjID)) {
                        model.setValue("islinkagedetail", false, i);
                    }
                }
            }
        }

    }

    /**
     * 清理脏数据
     *
     * @param billView
     * @param billType
     */
    public static void clearDirtExpenseAndInvoiceEntry(IFormView billView, BillOfInvoice billType) {
        // 比较报销明细与发票分录带出报销明细是否一致，如果某条数据不一致就清除掉
        DynamicObject dataEntity = billView.getModel().getDataEntity(true);
        // Gathers the ids of every invoice row and every expense row; for trip bills the rows of
        // all cards are merged into one set.
        DynamicObjectCollection invoiceAndExpenseEntry = dataEntity.getDynamicObjectCollection("invoiceandexpense"); // 发票与费用映射
        Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                .map((entry1) -> (Long)entry1.getPkValue()).collect(Collectors.toSet());
        Set<Long> expenseEntryIds = new HashSet<>(16);
        if (billType == BillOfInvoice.DailyReimburseBill) {
            DynamicObjectCollection expenseEntryEntity =
                    (DynamicObjectCollection)billType.getExpenseEntryEntities(dataEntity);
            expenseEntryIds =
                    expenseEntryEntity.stream().map((entry1) -> (Long)entry1.getPkValue()).collect(Collectors.toSet());
        } else {
            Map<Integer, DynamicObjectCollection> map =
                    (Map)billType.getExpenseEntryEntities(dataEntity);
            for (Map.Entry<Integer, DynamicObjectCollection> m : map.entrySet()) {
                expenseEntryIds.addAll(m.getValue().stream().map(entry1 -> (Long)entry1.getPkValue())
                        .collect(Collectors.toSet()));
            }
        }
        List<Integer> delIndexs = Lists.newArrayList();
        for (int i = 0; i < invoiceAndExpenseEntry.size(); i++) {
            DynamicObject entry = invoiceAndExpenseEntry.get(i);
            // getLong yields 0 for an empty reference, so relation rows zeroed by an unbind also
            // fail the membership test.
            long expenseEntryId = entry.getLong("expenseentryid");
            long invoiceEntryId = entry.getLong("invoiceentryid");
            if (!invoiceEntryIds.contains(invoiceEntryId) || !expenseEntryIds.contains(expenseEntryId)) {
                // Rows flagged invoiceexpisunbind are kept even when they point to nothing; the
                // flag is read at the relation row's index i. Other rows pointing to a missing
                // invoice or expense row are collected for deletion.
                if (billView.getModel().getProperty("invoiceexpisunbind") != null
                        && ((boolean)billView.getModel().getValue("invoiceexpisunbind", i))) {
                    // 手动解绑不需要删除其关系
                    continue;
                }
                delIndexs.add(i);
            }
        }
        // Deletion happens in one call after the loop, so the collected indexes still refer to the
        // entry as it was scanned.
        billView.getModel().deleteEntryRows("invoiceandexpense", delIndexs.stream().mapToInt(Integer::intValue).toArray());
        // 更新发票行是否关联报销费用
        updateIsMapExpense(billView, dataEntity);
        // 更新是否通过发票预填的填充信息
        updateInvoiceNoAndCodeInExpenseEntry(billView, dataEntity, billType);
    }

    /**
     * 获取费用明细关联的所有发票号
     */
    private static String getInvoiceNosByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // Invoice numbers of all linked invoice rows joined with commas, then passed through
        // InvoiceUtils.getLimitedInvoiceNo; no linked row gives the limited form of an empty
        // string.
        List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
        String unionInvoiceNo =
                invoiceEntrys.stream().map((entry) -> entry.getString("invoiceno")).collect(Collectors.joining(","));
 
        return InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo);
    }

    /**
     * 获取费用明细关联的所有发票代码
     *
     * @param dataEntity
     * @param expenseEntryId
     * @return
     */
    private static String getInvoiceCodesByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // Same as the number lookup but for invoicecode, limited through getLimitedInvoiceCode.
        List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
        String unionInvoiceCode =
                invoiceEntrys.stream().map((entry) -> entry.getString("invoicecode")).collect(Collectors.joining(","));
 
        return InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode);
    }

    /**
     * 更新发票关联报销费用明细的报销费用信息
     *
     * @param dataEntity
     * @param bill
     */
    private static void updateInvoiceNoAndCodeInExpenseEntry(IFormView billView, DynamicObject dataEntity,
                                                             BillOfInvoice bill) {
        // Normalises both shapes into a map keyed by card index, with -1 standing for the single
        // daily collection, so one loop can write through setValue with row and parent index.
        IDataModel model = billView.getModel();
        Object obj = bill.getExpenseEntryEntities(dataEntity);
        Map<Integer, DynamicObjectCollection> map = new HashMap<>(2);
        // 兼容日常、通用、差旅一次取值多卡片
        if (BillOfInvoice.TripReimburseBill == bill && obj instanceof Map) {
            map = (Map)bill.getExpenseEntryEntities(dataEntity);
        } else {
            Object expenseEntryEntities = bill.getExpenseEntryEntities(dataEntity);
            if (expenseEntryEntities instanceof DynamicObjectCollection) {
                map.put(-1, (DynamicObjectCollection)expenseEntryEntities);
            }
        }
        if (null == map) {
            return;
        }
        for (Map.Entry<Integer, DynamicObjectCollection> entry : map.entrySet()) {
            int parentIndex = entry.getKey();
            DynamicObjectCollection expenseEntrys = entry.getValue();
            for (int i = 0; i < expenseEntrys.size(); i++) {
                DynamicObject expenseEntry = expenseEntrys.get(i);
                String itemFrom = expenseEntry.getString("itemfrom");
                Long expenseEntryId = (Long)expenseEntry.getPkValue();
                String unionInvoiceNos = getInvoiceNosByExpenseEntryId(dataEntity, expenseEntryId);
                String unionInvoiceCodes = getInvoiceCodesByExpenseEntryId(dataEntity, expenseEntryId);
                // Rows imported from an entry import that have no linked invoice are left
                // untouched; every other row gets its numbers and codes rewritten, and a row left
                // without any invoice becomes Manual.
                if ((!StringUtils.isBlank(unionInvoiceNos))
                        || !StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())) {
                    model.setValue("invoiceno_entry", unionInvoiceNos, i, parentIndex);
                    model.setValue("invoicelink", unionInvoiceCodes, i, parentIndex);
                    // 如果此时没有发票信息了，则此时费用明细的明细来源更改为手动录入
                    List<DynamicObject> invoiceEntrysByExpenseEntryId =
                            getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
                    if (invoiceEntrysByExpenseEntryId.isEmpty()) {
                        model.setValue("itemfrom", ItemFrom.Manual.getValue(), i, parentIndex);
                    }
                }
            }
        }
    }

    /**
     * 清理发票分录
     *
     */
    public static void clearDirtyExpenseAndInvoiceEntry(IFormView billView, Long invoiceEntryId) {
        // 清空与其关联的费用明细
        DynamicObject dataEntity = billView.getModel().getDataEntity(true);
        // Unbinds one invoice without deleting rows: its relation rows and invoice item rows are
        // zeroed and flagged unbound, and the expense rows that were linked to it get their
        // invoice data rebuilt from the links that remain.
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense"); // 发票与费用映射
        DynamicObjectCollection invoiceItemEntrys = dataEntity.getDynamicObjectCollection("invoiceitementry"); // 发票明细分录
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry"); // 发票信息分录
        List<Long> unbindExpensIds = Lists.newArrayList();
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            DynamicObject entry = invoiceAndExpenseEntrys.get(i);
            long expenseEntryId = entry.getLong("expenseentryid");
            long invoiceentryid = entry.getLong("invoiceentryid");
            // The id-not-zero guard keeps already zeroed rows from matching a call with 0 and
            // being flagged again.
            if (invoiceentryid == invoiceEntryId && invoiceEntryId != 0) {
                entry.set("invoiceentryid", 0);
                entry.set("expenseentryid", 0);
                entry.set("invoiceexpisunbind", true);
                unbindExpensIds.add(expenseEntryId);
            }
        }
        // 清空相应发票明细数据
        for (int i = 0; i < invoiceItemEntrys.size(); i++) {
            // Invoice item rows of the same invoice are detached the same way, clearing both ids
            // and setting invoiceitemisunbind.
            DynamicObject entry = invoiceItemEntrys.get(i);
            long invoiceentryid = entry.getLong("invoiceheadentryid");
            if (invoiceentryid == invoiceEntryId && invoiceEntryId != 0) {
                entry.set("itementryid", 0);
                entry.set("invoiceheadentryid", 0);
                entry.set("invoiceitemisunbind", true);
            }
        }
        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // 进行解绑的费用明细数据
        if (null != expenseEntrys && expenseEntrys.size() > 0 && unbindExpensIds.size() > 0) {
            // Only expenseentryentity is scanned, so this works on the daily-style expense entry;
            // nothing happens when no relation row was unbound.
            for (int i = 0; i < expenseEntrys.size(); i++) {
                DynamicObject expenseEntry = expenseEntrys.get(i);
                if (unbindExpensIds.contains(expenseEntry.getPkValue())) {
                    // 获取当前解绑数据，发票号、代码重新回写
                    expenseEntry.set("expischangeinvoice", true);
                    // The relation rows were zeroed above, so the joined numbers and codes already
                    // exclude the unbound invoice.
                    String unionInvoiceNos = getInvoiceNosByExpenseEntryId(dataEntity, (Long)expenseEntry.getPkValue());
                    String unionInvoiceCodes = getInvoiceCodesByExpenseEntryId(dataEntity, (Long)expenseEntry.getPkValue());
                    expenseEntry.set("invoiceno_entry", unionInvoiceNos);
                    expenseEntry.set("invoicelink", unionInvoiceCodes);
                    // 清空商品编码和商品名称
                    expenseEntry.set("taxclasscode", null);
                    expenseEntry.set("expensegoodsname", "");
                    // 重新赋值专差专用标识 以及 发票类型的值
                    String invoiceno_entry = expenseEntry.getString("invoiceno_entry");
                    // Type and special flag are reset, then set again only when the remaining
                    // invoice numbers map to exactly one invoicetype among invoice rows with equal
                    // invoiceno. Example: remaining numbers N1,N2 both of type T gives T; types T
                    // and U leave the reset values.
                    expenseEntry.set("invoicetypeitem", 0);
                    expenseEntry.set("is_special_invoice", false);
                    if (!StringUtils.isEmpty(invoiceno_entry)) {
                        String[] invoiceNoArr = invoiceno_entry.split(",");

                        if (null != invoiceNoArr && invoiceNoArr.length > 0 && null != invoiceEntrys && invoiceEntrys.size() > 0) {
                            Set<String> invoiceTypeSet = new HashSet<>(1);
                            for (String invoiceNo : invoiceNoArr) {
                                Set<String> invoiceSubTypeSet = invoiceEntrys.stream()
                                        .filter((v) -> v.getString("invoiceno").equals(invoiceNo))
                                        .map((v) -> v.getString("invoicetype")).collect(Collectors.toSet());
                                if (null != invoiceSubTypeSet && invoiceSubTypeSet.size() > 0) {
                                    invoiceTypeSet.addAll(invoiceSubTypeSet);
                                }
                            }
                            if (null != invoiceTypeSet && invoiceTypeSet.size() == 1) {
                                expenseEntry.set("invoicetypeitem", invoiceTypeSet.iterator().next());
                                // 对于特殊发票类型
                                Set<String> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();
                                // The special flag is set only when the single remaining type is
                                // in the loaded special type set.
                                if (null != specialInvoiceTypes && specialInvoiceTypes.size() > 0) {
                                    if (specialInvoiceTypes.contains(invoiceTypeSet.iterator().next())) {
                                        expenseEntry.set("is_special_invoice", true);
                                    }
                                }

                            }
                        }
                    }

                    // Each changed field is refreshed for row i of the expense entry, since the
                    // values were set on the entity rather than through the model.
                    billView.updateView("taxclasscode", i);
                    billView.updateView("expensegoodsname", i);
                    billView.updateView("invoicetypeitem", i);
                    billView.updateView("is_special_invoice", i);
                    billView.updateView("expischangeinvoice", i);
                    billView.updateView("invoiceno_entry", i);
                    billView.updateView("invoicelink", i);
                }
            }
        }
    }

    @Deprecated
    public static void clearDirtExpenseAndInvoiceEntry(IFormView view) {
        // Defaults to the daily bill kind.
        clearDirtExpenseAndInvoiceEntry(view, BillOfInvoice.DailyReimburseBill);
    }

    /**
     * 更新发票信息上当前报销单关联发票信息行的可报销金额（根据发票id）
     *
     */
    public static void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(IFormView view, Set<Long> invoiceHeadIdSet) {
        // Bills without a poolreimburseamount field have nothing to update.
        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        Map<String, IDataEntityProperty> propertyMap = mainEntityType.getAllFields();
        if (!propertyMap.containsKey("poolreimburseamount")) {
            return;
        }
        IDataModel model = view.getModel();
        // Read after the relation cache was cleared, so it reflects the links just written;
        // invoice ids with no row on the form are skipped.
        Map<Long, InvoiceRelation> newInvoiceRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_INVOICE);
        for (Long invoiceHeadId : invoiceHeadIdSet) {
            InvoiceRelation relation = newInvoiceRelationGroup.get(invoiceHeadId);
            int[] invoiceIndexes =
                    InvoiceUtils2.getIndexes(model, "invoiceentry", Collections.singleton(invoiceHeadId));
            if (invoiceIndexes.length == 0) {
                continue;
            }
            int invoiceRowIndex = invoiceIndexes[0];
            if (relation == null || relation.getRelationEnum() == null) {
                // 无关联关系时，多次报销的发票可报销金额置0
                boolean isMutilReim = false;
                // With no link, an invoice marked ismutilreimburse gets zero, and any other
                // invoice falls back to totalamount, because an empty id set sums nothing.
                if (model.getProperty("ismutilreimburse") != null) {
                    isMutilReim = (boolean)model.getValue("ismutilreimburse", invoiceRowIndex);
                }
                if (isMutilReim) {
                    model.setValue("poolreimburseamount", BigDecimal.ZERO, invoiceRowIndex);
                } else {
                    updateInvoiceInfoCurrentExpenseAmount(mappingType, model, new HashSet<>(2), invoiceRowIndex);
                }
            } else {
                // One-to-one and many-to-one links set the amount to the sum of the linked expense
                // rows in the invoice currency.
                if (ItemInvoiceRelationEnum.IsOneForOne == relation.getRelationEnum()
                        || ItemInvoiceRelationEnum.IsNForOne == relation.getRelationEnum()) {
                    // 一对一或多对一关联，按关联的费用明细计算
                    updateInvoiceInfoCurrentExpenseAmount(mappingType, model, relation.getOtherViewIds(), invoiceRowIndex);
                } else {
                    // 其他关联关系，多次报销的发票可报销金额置0
                    boolean isMutilReim = false;
                    // Any other relation kind is treated like no link: zero for multi-reimburse
                    // invoices, totalamount otherwise.
                    if (model.getProperty("ismutilreimburse") != null) {
                        isMutilReim = (boolean)model.getValue("ismutilreimburse", invoiceRowIndex);
                    }
                    if (isMutilReim) {
                        model.setValue("poolreimburseamount", BigDecimal.ZERO, invoiceRowIndex);
                    } else {
                        updateInvoiceInfoCurrentExpenseAmount(mappingType, model, new HashSet<>(2), invoiceRowIndex);
                    }
                }
            }
        }
    }

    /**
     * Mapping-aware version of the amount update: the approve amount key comes from the mapping
     * type, and only trip and public reimbursement mappings with a non-empty id set are summed.
     */
    public static void updateInvoiceInfoCurrentExpenseAmount(InvoiceBillMappingType mappingType,
                                                             IDataModel dataModel, Set<Long> expenseIds, int invoiceRowIndex) {
        if (invoiceRowIndex == -1) return;
        // 更新发票行的可报销金额为关联的同币种费用明细审批金额之和
        if (dataModel.getProperty("ismutilreimburse") != null) {
            // Begins from totalamount, which stays in place when nothing is summed.
            BigDecimal oriReimburseAmount = (BigDecimal) dataModel.getValue("totalamount", invoiceRowIndex);
            Object invCurrency = dataModel.getValue("invoicecurrency", invoiceRowIndex);
            if (mappingType instanceof TripReimburseInvoiceMappingType && !(expenseIds.size() == 0)) {
                DynamicObject bill = dataModel.getDataEntity(true);
                DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
                BigDecimal reimburseAmount = BigDecimal.ZERO;
                // Trip bills sum across every trip card. Example: card 1 has a matching row of 100
                // and card 2 one of 40, giving 140. Cards without a matching row leave the running
                // total as it is.
                for (DynamicObject trip : trips) {
                    DynamicObjectCollection expenses = trip.getDynamicObjectCollection("entryentity");
                    Optional<BigDecimal> reduce = expenses.stream().filter(e -> Objects.equals(ErCommonUtils.getPk(invCurrency), ErCommonUtils.getPk(e.get("entrycurrency"))) &&
                                    expenseIds.contains(e.getPkValue()))
                            .map(n -> n.getBigDecimal(mappingType.approveAmountKey)).reduce(BigDecimal::add);
                    if (reduce.isPresent()) {
                        reimburseAmount = reimburseAmount.add(reduce.get());
                        oriReimburseAmount = reimburseAmount;
                    }
                }
            } else if (mappingType instanceof PublicReimburseInvoiceMappingType && !(expenseIds.size() == 0)){
                // Public reimbursement sums matching rows of expenseentryentity, filtered by
                // invoice currency and the given ids.
                DynamicObjectCollection entryEntity = dataModel.getEntryEntity("expenseentryentity");
                Optional<BigDecimal> reduce = entryEntity.stream()
                        .filter(e -> Objects.equals(ErCommonUtils.getPk(invCurrency), ErCommonUtils.getPk(e.get("entrycurrency")))
                                && expenseIds.contains(e.getPkValue()))
                        .map(x -> x.getBigDecimal(mappingType.approveAmountKey)).reduce(BigDecimal::add);
                if (reduce.isPresent()) {
                    oriReimburseAmount = reduce.get();
                }
            }
            dataModel.setValue("poolreimburseamount", oriReimburseAmount, invoiceRowIndex);
        }
    }

    /**
     * 获取需要删除的关联关系所在行索引
     *
     * @param relationEntry 实体分录
     * @param compareIds    对比id
     * @param targetField   目标字段（对比用）
     * @return 需要删除的索引
     */
    private static List<Integer> getNeedDeleteRelIndex(DynamicObjectCollection relationEntry, List<Long> compareIds,
                                                       String targetField) {
        // Indexes are added while scanning forward, so the list is ascending; a relation row is
        // chosen when its targetField value is in compareIds.
        List<Integer> needDeleteIndex = new ArrayList<>();
        for (int i = 0; i < relationEntry.size(); i++) {
            // 目标字段值如果包含在对比id中，证明此分录行为旧关联关系
            if (compareIds.contains(relationEntry.get(i).getLong(targetField))) {
                needDeleteIndex.add(i);
            }
        }
        return needDeleteIndex;
    }

    /**
     * 创建新的组合关联关系
     *
     * @param model           表单模型
     * @param invoiceEntry    发票分录
     * @param expenseEntryIds 费用id
     * @param invoiceEntryIds 发票id
     * @return 创建的关联行数
     */
    private static int createRelations(IDataModel model, DynamicObjectCollection invoiceEntry,
                                       List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        // Builds the cross product of expense and invoice ids: 2 expenses and 3 invoices give 6
        // rows in the order e1-i1, e1-i2, e1-i3, e2-i1 and so on. An empty list on either side
        // writes nothing and returns 0.
        int totalCount = expenseEntryIds.size() * invoiceEntryIds.size();
        if (totalCount != 0) {
            int newRowIndex = 0;
            model.beginInit();
            // batchCreateNewEntryRow returns the indexes of the new rows, which are filled one by
            // one through newRowIndex.
            int[] batchIds = model.batchCreateNewEntryRow("invoiceandexpense", totalCount);
            for (int i = 0; i < expenseEntryIds.size(); i++) {
                for (int j = 0; j < invoiceEntryIds.size(); j++) {
                    model.setValue("expenseentryid", expenseEntryIds.get(i), batchIds[newRowIndex]);
                    model.setValue("invoiceentryid", invoiceEntryIds.get(j), batchIds[newRowIndex]);
                    // 存在发票序号字段时写入序号
                    if (model.getProperty("invoiceexpserialno") != null) {
                        // When the serial-number field exists, it is copied from the matching
                        // invoice row's serialno; an id with no row leaves it unset.
                        Long invoiceId = invoiceEntryIds.get(j);
                        DynamicObject invoiceRow = invoiceEntry.stream()
                                .filter(inv -> Objects.equals(inv.getPkValue(), invoiceId)).findFirst().orElse(null);
                        if (invoiceRow != null) {
                            model.setValue("invoiceexpserialno", invoiceRow.get("serialno"), batchIds[newRowIndex]);
                        }
                    }
                    newRowIndex++;
                }
            }
            model.endInit();
        }
        return totalCount;
    }

    /**
     * 获取更新后的发票,重新生成发票号、发票代码
     *
     * @param bill 单据类型
     * @param invoiceEntry 发票分录
     * @param expenseEntryIds 费用分录id
     */
    private static List<Integer> updateInvoiceNo(IFormView view, BillOfInvoice bill,
                                                 DynamicObjectCollection invoiceEntry, Set<Long> expenseEntryIds) {
        // Relations are read from the refreshed cache, and invoice rows are looked up by id
        // through a map.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        Map<Long, InvoiceRelation> newExpenseRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
        Map<Long, DynamicObject> invoiceEntryMap = InvoiceUtils2.getEntryEntity(model, "invoiceentry");
        boolean autoInvoice = false;
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (boolean)model.getValue("automapinvoice");
        }
        // 是否自动化匹配关联：true为是，false为否
        ThreadCache.put("isAutomapinvoice", autoInvoice);
        // The automapinvoice value (false when the field is absent) is put into the thread cache
        // under isAutomapinvoice before any setValue below runs.
        List<Integer> cards = new ArrayList<>(4);
        if (BillOfInvoice.TripReimburseBill == bill) {
            Map<Integer, DynamicObjectCollection> map = (Map<Integer, DynamicObjectCollection>)bill.getExpenseEntryEntities(dataEntity);
            for (Map.Entry<Integer, DynamicObjectCollection> entry : map.entrySet()) {
                // Every trip card key is returned, even when none of its rows was in the id set.
                Integer k = entry.getKey();
                cards.add(k);
                DynamicObjectCollection expenseEntryDOs = entry.getValue();

                for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
                    DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
                    Long expenseId = ErCommonUtils.getPk(expenseEntryDO);
                    if (expenseEntryIds.contains(expenseId)) {
                        InvoiceRelation relation = newExpenseRelationGroup.get(expenseId);
                        Set<Long> otherViewIds = new HashSet<>();
                        if (relation != null) {
                            otherViewIds = relation.getOtherViewIds();
                        }
                        // A row with no remaining link is cleared and becomes Manual; otherwise
                        // numbers and codes of its linked invoice rows are joined, limited and
                        // written, and the row becomes InvoiceCloud. Ids without an invoice row
                        // are skipped.
                        if (CollectionUtils.isEmpty(otherViewIds)) {
                            model.setValue("invoiceno_entry", "", rowIndex, k);
                            model.setValue("invoicelink", "", rowIndex, k);
                            model.setValue("itemfrom", ItemFrom.Manual.getValue(), rowIndex, k);
                        } else {
                            List<DynamicObject> invoiceObjs = otherViewIds.stream().map(invoiceId -> invoiceEntryMap.get(invoiceId)).collect(Collectors.toList());
                            List<String> unionInvoiceNos = new ArrayList<>();
                            List<String> unionInvoiceCodes = new ArrayList<>();
                            for (DynamicObject invoiceObj : invoiceObjs) {
                                if (invoiceObj != null) {
                                    unionInvoiceNos.add(invoiceObj.getString("invoiceno"));
                                    unionInvoiceCodes.add(invoiceObj.getString("invoicecode"));
                                }
                            }
                            model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(StringUtils.join(unionInvoiceNos, ",")), rowIndex, k);
                            model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(StringUtils.join(unionInvoiceCodes, ",")), rowIndex, k);
                            model.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex, k);
                        }
                    }
                }
            }
        } else {
            Object expenseEntryEntities = bill.getExpenseEntryEntities(dataEntity);
            if (expenseEntryEntities instanceof DynamicObjectCollection) {
                // A single collection is reported as card -1; when the expense entities are not a
                // collection the list stays empty and the caller refreshes no offsets.
                cards.add(-1);
                DynamicObjectCollection expenseEntryDOs = (DynamicObjectCollection) expenseEntryEntities;
                for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
                    DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
                    Long expenseId = ErCommonUtils.getPk(expenseEntryDO);
                    if (expenseEntryIds.contains(expenseId)) {
                        InvoiceRelation relation = newExpenseRelationGroup.get(expenseId);
                        Set<Long> otherViewIds = new HashSet<>();
                        if (relation != null) {
                            otherViewIds = relation.getOtherViewIds();
                        }
                        if (CollectionUtils.isEmpty(otherViewIds)) {
                            model.setValue("invoiceno_entry", "", rowIndex);
                            model.setValue("invoicelink", "", rowIndex);
                            model.setValue("itemfrom", ItemFrom.Manual.getValue(), rowIndex);
                        } else {
                            List<DynamicObject> invoiceObjs = otherViewIds.stream().map(invoiceId -> invoiceEntryMap.get(invoiceId)).collect(Collectors.toList());
                            List<String> unionInvoiceNos = new ArrayList<>();
                            List<String> unionInvoiceCodes = new ArrayList<>();
                            for (DynamicObject invoiceObj : invoiceObjs) {
                                if (invoiceObj != null) {
                                    unionInvoiceNos.add(invoiceObj.getString("invoiceno"));
                                    unionInvoiceCodes.add(invoiceObj.getString("invoicecode"));
                                }
                            }
                            model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(StringUtils.join(unionInvoiceNos, ",")), rowIndex);
                            model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(StringUtils.join(unionInvoiceCodes, ",")), rowIndex);
                            model.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);
                        }
                    }
                }
            }
        }
        // Callers use these keys to run InvoiceOffsetUtils.refreshAll once per card.
        return cards;
    }
}

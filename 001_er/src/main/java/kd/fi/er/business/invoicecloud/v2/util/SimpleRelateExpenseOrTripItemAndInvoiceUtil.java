/*
 * Links the selected expense rows of a reimbursement bill to invoice rows on an open form model.
 * getSeleteEntryId reads the grid selection through setAndGetSelectedRowEntryId, which first gives
 * new ids to selected rows still holding 0. It then rejects an empty selection, and on trip bills
 * it also rejects any selected row that carries an order number. Given item ids and invoice ids,
 * deleteMapinfo removes "invoiceandexpense" rows for those invoices and createMapinfo adds rows
 * for them. refreshExpenseField appends the invoice numbers and codes to the chosen expense rows.
 * All methods are static and share no state beyond the model or view passed in.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

public class SimpleRelateExpenseOrTripItemAndInvoiceUtil {

    public static void deleteMapinfo(IDataModel model, Set<Long> invoiceIds) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        List<Integer> needDelIndexs = Lists.newArrayList();
        // Indexes are gathered first and removed in one call at the end, so deleting a row never
        // shifts the index of a row still to be checked.
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            //删除这些发票的映射行，已标记解绑的行保留
            if (invoiceIds.contains(invoiceAndExpenseEntrys.get(i).getLong("invoiceentryid"))) {
                // If the model has no "invoiceexpisunbind" property, every matching row is
                // deleted. Otherwise a row whose flag is true is kept.
                if (model.getProperty("invoiceexpisunbind") == null || !(Boolean) model.getValue("invoiceexpisunbind", i)) {
                    needDelIndexs.add(i);
                }
            }
        }
        // When nothing matches, an empty array is passed and no row is removed.
        model.deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(i -> i).toArray());
    }


    public static void createMapinfo(IDataModel model, Set<Long> itemIds, Set<Long> invoiceIds) {
        // 为每个费用明细与发票的组合新增映射行
        for (Long expenseEntryId : itemIds) {
            // Adds one row per item-invoice pair, so 2 items and 3 invoices give 6 rows. An empty
            // set on either side adds nothing.
            for (Long invoiceEntryId : invoiceIds) {
                int newRowIndex = model.createNewEntryRow("invoiceandexpense");
                model.setValue("expenseentryid", expenseEntryId, newRowIndex);
                model.setValue("invoiceentryid", invoiceEntryId, newRowIndex);
            }
        }
    }


    /**
     * 更新单据体的发票号码、发票链接、发票来源
     */
    public static void refreshExpenseField(IDataModel model, BillOfInvoice bill, Set<Long> itemIds, Set<Long> invoiceIds) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceEntrys = model.getEntryEntity("invoiceentry");
        // Joins, in invoice-entry order, the codes of the rows whose key is in invoiceIds. With
        // codes A and B this gives "A,B". With no matching rows it gives an empty string.
        String unionInvoiceCode = invoiceEntrys.stream().filter(entry -> invoiceIds.contains(entry.getPkValue())).map(entry -> entry.getString("invoicecode")).collect(Collectors.joining(","));
        String unionInvoiceNo = invoiceEntrys.stream().filter(entry -> invoiceIds.contains(entry.getPkValue())).map(entry -> entry.getString("invoiceno")).collect(Collectors.joining(","));
        // The source becomes Manual only when no invoice ids are given. This value overwrites the
        // row's earlier source even when that row already lists invoices.
        ItemFrom itemFrom = invoiceIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud;
        // For a daily bill getExpenseEntryEntities yields one flat collection. Any other bill
        // yields a map of sub-entry collections keyed by trip row.
        if (bill == BillOfInvoice.DailyReimburseBill) {
            DynamicObjectCollection expenseEntryDOs = bill.getExpenseEntryEntities(dataEntity);
            for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
                DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
                if (itemIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
                    // The position in the collection is used directly as the model row index, so
                    // the collection order must match the grid rows.
                    String oldInvoiceNoEntry = (String) model.getValue("invoiceno_entry", rowIndex);
                    String oldInvoiceLink = (String) model.getValue("invoicelink", rowIndex);
                    String newInvoiceNoEntry;
                    // Appends the new numbers to the old ones. For example, old "1001" plus
                    // "2002,2003" becomes "1001,2002,2003". An empty old value takes the new list,
                    // and an empty new list leaves the old value as it is. Repeated numbers are
                    // not removed.
                    if (StringUtils.isEmpty(oldInvoiceNoEntry)) {
                        newInvoiceNoEntry = unionInvoiceNo;
                    } else if (StringUtils.isEmpty(unionInvoiceNo)) {
                        newInvoiceNoEntry = oldInvoiceNoEntry;
                    } else {
                        newInvoiceNoEntry = oldInvoiceNoEntry + "," + unionInvoiceNo;
                    }
                    String newInvoiceLink;
                    if (StringUtils.isEmpty(oldInvoiceLink)) {
                        newInvoiceLink = unionInvoiceCode;
                    } else if (StringUtils.isEmpty(unionInvoiceCode)) {
                        newInvoiceLink = oldInvoiceLink;
                    } else {
                        newInvoiceLink = oldInvoiceLink + "," + unionInvoiceCode;
                    }
                    // Both merged strings go through the InvoiceUtils limit helpers before they
                    // are stored.
                    model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(newInvoiceNoEntry), rowIndex);
                    model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(newInvoiceLink), rowIndex);
                    model.setValue("itemfrom", itemFrom.getValue(), rowIndex);
                }
            }
        } else {
            // Each key is a trip row index starting at 0, and its value holds that trip's expense
            // sub-entries.
            Map<Integer, DynamicObjectCollection> tripMap = bill.getExpenseEntryEntities(dataEntity);
            //key是行程分录的序，从0开始
            Iterator<Map.Entry<Integer, DynamicObjectCollection>> iterator = tripMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, DynamicObjectCollection> tripDyCollection = iterator.next();
                Integer tripIndex = tripDyCollection.getKey();
                DynamicObjectCollection expenseEntry = tripDyCollection.getValue();
                for (int expenseIndex = 0; expenseIndex < expenseEntry.size(); expenseIndex++) {
                    DynamicObject expenseEntryDO = expenseEntry.get(expenseIndex);
                    if (itemIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
                        // The three-argument getValue addresses sub-entry row expenseIndex inside
                        // trip row tripIndex. The same merge rules as in the daily branch follow.
                        String oldInvoiceNoEntry = (String) model.getValue("invoiceno_entry", expenseIndex, tripIndex.intValue());
                        String oldInvoiceLink = (String) model.getValue("invoicelink", expenseIndex, tripIndex.intValue());
                        String newInvoiceNoEntry;
                        if (StringUtils.isEmpty(oldInvoiceNoEntry)) {
                            newInvoiceNoEntry = unionInvoiceNo;
                        } else if (StringUtils.isEmpty(unionInvoiceNo)) {
                            newInvoiceNoEntry = oldInvoiceNoEntry;
                        } else {
                            newInvoiceNoEntry = oldInvoiceNoEntry + "," + unionInvoiceNo;
                        }
                        String newInvoiceLink;
                        if (StringUtils.isEmpty(oldInvoiceLink)) {
                            newInvoiceLink = unionInvoiceCode;
                        } else if (StringUtils.isEmpty(unionInvoiceCode)) {
                            newInvoiceLink = oldInvoiceLink;
                        } else {
                            newInvoiceLink = oldInvoiceLink + "," + unionInvoiceCode;
                        }
                        model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(newInvoiceNoEntry), expenseIndex, tripIndex.intValue());
                        model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(newInvoiceLink), expenseIndex, tripIndex.intValue());
                        model.setValue("itemfrom", itemFrom.getValue(), expenseIndex, tripIndex.intValue());
                    }
                }
            }
        }
    }


    public static Set<Long> getSeleteEntryId(IFormView view, BillOfInvoice bill) {
        // Returns an empty set rather than null when nothing is selected or when a trip selection
        // contains an ordered row. A tip is shown in both cases.
        IDataModel model = view.getModel();
        Set<Long> expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);
        if (expenseEntryIds.isEmpty()) {
            // The display name of the expense entry entity is put into the localized prompt, so
            // the message names the grid the user must select from.
            String entityDisplayName = model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName()).getDisplayName().toString();
            String tipFormat = ResManager.loadKDString("请先选中%1$s后再导入发票。", "EM-D-032733", "fi-er-business");
            view.showTipNotification(String.format(tipFormat, entityDisplayName));
            return Sets.newHashSetWithExpectedSize(0);
        }
        if (bill == BillOfInvoice.TripReimburseBill && !includeTripOrder(view, bill, expenseEntryIds)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        return expenseEntryIds;
    }

    public static List<DynamicObject> getSelectItems(IFormView view, BillOfInvoice bill) {
        IDataModel model = view.getModel();
        Set<Long> expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);
        if (expenseEntryIds.isEmpty()) {
            String entityDisplayName = model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName()).getDisplayName().toString();
            // The prompt is built from two resource fragments placed around the entity display
            // name.
            view.showTipNotification(new StringBuilder(ResManager.loadKDString("请先选中", "SimpleRelateExpenseOrTripItemAndInvoiceUtil_0", "fi-er-business", new Object[0]))
                    .append(entityDisplayName)
                    .append(ResManager.loadKDString("后再导入发票。", "SimpleRelateExpenseOrTripItemAndInvoiceUtil_1", "fi-er-business", new Object[0])).toString());
            return null;
        }
        if (bill == BillOfInvoice.TripReimburseBill && !includeTripOrder(view, bill, expenseEntryIds)) {
            return null;
        }
        return null;
    }

    /**
     * 兼容分录没有id的情况
     */
    public static Set<Long> setAndGetSelectedRowEntryId(IFormView view, BillOfInvoice bill) {
        // Works in two passes over the selected rows. The first pass gives ids to any rows that
        // have none, and the second pass collects the ids.
        IDataModel model = view.getModel();
        // The grid control is looked up by the same key as the expense entry entity.
        EntryGrid grid = view.getControl(bill.getExpenseEntryEntityName());
        int[] rowIndexs = grid.getSelectRows();
        DynamicObjectCollection expenseEntryEntity;
        if (bill == BillOfInvoice.DailyReimburseBill) {
            expenseEntryEntity = bill.getExpenseEntryEntities(model.getDataEntity(true));
        } else {
            Map<Integer, DynamicObjectCollection> map = bill.getExpenseEntryEntities(model.getDataEntity(true));
            // For trip bills only map key 0 is read, so the selected row indexes are resolved
            // against the first trip row's sub-entries.
            expenseEntryEntity = map.get(0);
        }
        // A row whose key is 0 gets a fresh id from ORM.genLongId for the form's entity and has it
        // written into "id". This changes the model's data entity, so later callers see the new
        // id.
        Arrays.stream(rowIndexs).mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex)).forEach(entry -> {
            Long entryId = (Long) entry.getPkValue();
            if (Objects.equals(entryId, 0L)) {
                entryId = ORM.create().genLongId(view.getEntityId());
                entry.set("id", entryId);
            }
        });
        // Rows still at 0 are dropped. Because the result is a set, repeated selections of the
        // same row collapse to one id.
        return Arrays.stream(rowIndexs).mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex)).filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L)).map(entry -> (Long) entry.getPkValue()).collect(Collectors.toSet());
    }

    /**
     * Returns false and shows a tip as soon as any selected row has a non-blank "ordernum".
     * Otherwise it returns true, which also covers an empty itemIds.
     */
    private static boolean includeTripOrder(IFormView view, BillOfInvoice bill, Set<Long> itemIds) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseEntryEntity = null;
        if (bill == BillOfInvoice.DailyReimburseBill) {
            expenseEntryEntity = bill.getExpenseEntryEntities(dataEntity);
        } else {
            Map<Integer, DynamicObjectCollection> map = bill.getExpenseEntryEntities(dataEntity);
            // As in setAndGetSelectedRowEntryId, only trip row 0 is examined on a trip bill.
            expenseEntryEntity = map.get(0);
        }
        for (DynamicObject dynamicObject : expenseEntryEntity) {
            // The row key is matched against the Long ids through Set.contains, so a key of
            // another numeric type would not match.
            if (itemIds.contains(dynamicObject.getPkValue())) {
                String ordernum = dynamicObject.getString("ordernum");
                if (StringUtils.isNotBlank(ordernum)) {
                    view.showTipNotification(ResManager.loadKDString("选中的明细中包含商旅明细，无法关联发票。请先取消选择商旅发票，再关联费用。", "SimpleRelateExpenseOrTripItemAndInvoiceUtil_2", "fi-er-business", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }


}

/*
 * Maps a bill kind to its expense entry name, expense item key, tax flag key and Item, and gives
 * each constant its own lookup of expense rows. TripReimburseBill gathers the entry rows of every
 * trip row into a map keyed by trip index; the other two constants return a single collection.
 */
package kd.fi.er.common.model.invoice.bill;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 已无用弃用标注
 */
@Deprecated
public enum BillOfInvoice {
    //费用项中费用不需要计算税额的分录实体名称,费用项字段,是否需要计算税额字段,需要计算的单据类型
    TripReimburseBill("entryentity", "expenseitem", "isvactax", Item.TripItem) {
        // Builds one map entry per trip row, so two trip rows give keys 0 and 1, each holding that
        // row's entryentity. The map is sized to the row count up front.
        @Override
        public Map<Integer, DynamicObjectCollection> getExpenseEntryEntities(DynamicObject dataEntity) {
            DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
            if (tripEntries != null && !tripEntries.isEmpty()) {
                Map<Integer, DynamicObjectCollection> map = new HashMap<>(tripEntries.size());
                for (int tripIndex = 0; tripIndex < tripEntries.size(); tripIndex++) {
                    map.put(tripIndex, tripEntries.get(tripIndex).getDynamicObjectCollection("entryentity"));
                }
                return map;
            }
            // With no trip rows, this returns the shared immutable empty map, so callers must not
            // put into it.
            return Collections.emptyMap();
        }
    },
    //费用项中费用不需要计算税额的分录实体名称,费用项字段,是否需要计算税额字段,需要计算的单据类型
    DailyReimburseBill("expenseentryentity", "expenseitem", "is_special_invoice", Item.ExpenseItem) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
    },
    //费用项中费用不需要计算税额的分录实体名称,费用项字段,是否需要计算税额字段,需要计算的单据类型
    CheckingPayBill("entryentity", "", "", null) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
    }
    ;

    private final String expenseEntryEntityName;
    private final String expenseItemKey;
    private final String isVacTaxName;
    private final Item item;

    /**
     * Argument order matches the field order: entry name, item key, tax flag key, then Item.
     * CheckingPayBill passes empty strings and a null Item.
     */
    BillOfInvoice(String expenseEntryEntityName, String expenseItemKey, String isVacTaxName, Item item) {
        this.expenseEntryEntityName = expenseEntryEntityName;
        this.expenseItemKey = expenseItemKey;
        this.isVacTaxName = isVacTaxName;
        this.item = item;
    }

    /**
     * Constants return either a Map or a DynamicObjectCollection; the caller's target type picks
     * which, so it must match the constant.
     */
    public abstract <T> T getExpenseEntryEntities(DynamicObject dataEntity);

    @SdkDeprecated
    public String getExpenseEntryEntityName() {
        return expenseEntryEntityName;
    }

    public String getExpenseItemKey() {
        return expenseItemKey;
    }

    /**
     * Returns the key of the bill's tax flag field: isvactax for trips and is_special_invoice for
     * daily bills.
     */
    public String getIsVacTaxName() {
        return isVacTaxName;
    }

    public Item getItem() {
        return item;
    }
}

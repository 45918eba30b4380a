/*
 * Maps each kind of expense bill to the property keys of its expense fields (item, entry entity,
 * company, cost company, special flag, approved amount, amount and untaxed amount) and to an Item,
 * and finds that bill's expense entry rows. Each constant implements getExpenseEntryEntities twice
 * with the same logic, once reading a DynamicObject and once an IDataModel. TripReimburse finds
 * the rows inside one trip row picked by parentIndex, DailyReimburse and PublicReimburse read the
 * top-level expense entry, and the other four return a new empty collection. Several constants
 * pass empty strings or a null Item, so callers of the getters must allow for both.
 */
package kd.fi.er.common.model.invoice.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据费用字段枚举
 */
@Deprecated
@SdkDeprecated
public enum BillExpenseInfoFildKeyType {
    /**
     * 差旅报销变量
     */
    TripReimburse("expenseitem", "entryentity", "company", "costcompany", "isvactax", "orientryappamount", Item.TripItem, "orientryamount", "notaxamount") {
        // Reads the expense rows nested in one trip row: parentIndex picks a row of tripentry, and
        // that row's entryentity collection is returned. With two trip rows, parentIndex 1 gives
        // the second row's entries, while parentIndex 2 fails the size check and yields a new,
        // detached empty collection.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
            if (tripEntry != null && tripEntry.size() > parentIndex) {
                return tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
            }
            return new DynamicObjectCollection();
        }

        // Same lookup and same empty result as the overload above, but the trip rows come from the
        // data model's tripentry entry.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            DynamicObjectCollection tripEntry = dataModel.getEntryEntity("tripentry");
            if (tripEntry != null && tripEntry.size() > parentIndex) {
                return tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
            }
            return new DynamicObjectCollection();
        }
    },
    /**
     * 日常费用（报销单|付款申请单）变量
     */
    DailyReimburse("expenseitem", "expenseentryentity", "company", "costcompany", "is_special_invoice", "expeapproveamount", Item.ExpenseItem, "expenseamount", "orientryamount") {
        // parentIndex is ignored here because this bill has one flat expenseentryentity
        // collection, which matches this constant's expenseEntityKey.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },
    /**
     * 公务卡报销变量
     */
    PublicReimburse("expenseitem", "expenseentryentity", "company", "costcompany", "is_special_invoice", "expeapproveamount", Item.ExpenseItem, "expenseamount", "orientryamount") {
        // Identical to DailyReimburse in every key and in the lookup itself.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },
    /**
     * 借款单报销变量
     */
    CheckingPayBill("", "entryentity", "appliercompany", "company", "", "", null, "actentryamount", "notaxoriamount") {
        // Returns a new empty collection on each call, so rows added to it never reach the bill;
        // WithholdingBill, CostEstimateBill and PrePayBill below do the same.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    },
    /**
     * 代扣单报销变量
     */
    WithholdingBill("expenseitem", "expenseentryentity", "company", "costcompany", "isvactax", "expeapproveamount", null, "expenseamount", "orientryamount") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    },
    /**
     * 费用预计报销变量
     */
    CostEstimateBill("expenseitem", "expenseentryentity", "company", "costcompany", "", "expeapproveamount", null, "expenseamount", "orientryamount") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    },

    /**
     * 日常付款变量
     */
    PrePayBill("expenseitem", "expenseentryentity", "company", "costcompany", "", "expeapproveamount", null, "expenseamount", "") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    };

    private String itemKey;
    private String expenseEntityKey;
    private String companyKey;
    private String costCompanyKey;
    private String specialKey;
    private Item item;
    private String approveAmountKey;
    private String amountKey;
    private String noTaxAmountKey;


    /**
     * Arguments are positional, and approveAmountKey comes before item, unlike the field order. In
     * TripReimburse, isvactax is the specialKey and orientryappamount the approveAmountKey.
     */
    BillExpenseInfoFildKeyType(String itemKey, String expenseEntityKey, String companyKey, String costCompanyKey, String specialKey, String approveAmountKey, Item item, String amountKey, String noTaxAmountKey) {
        this.itemKey = itemKey;
        this.expenseEntityKey = expenseEntityKey;
        this.companyKey = companyKey;
        this.costCompanyKey = costCompanyKey;
        this.specialKey = specialKey;
        this.item = item;
        this.approveAmountKey = approveAmountKey;
        this.amountKey = amountKey;
        this.noTaxAmountKey = noTaxAmountKey;
    }

    /**
     * Implemented by every constant; only TripReimburse uses parentIndex.
     */
    public abstract DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex);

    public abstract DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex);

    public String getItemKey() {
        return itemKey;
    }

    public String getExpenseEntityKey() {
        return expenseEntityKey;
    }

    public String getSpecialKey() {
        return specialKey;
    }

    /**
     * Null for CheckingPayBill, WithholdingBill, CostEstimateBill and PrePayBill, so calling
     * getItem().getIsOffsetKey() on them would throw.
     */
    public Item getItem() {
        return item;
    }

    public String getApproveAmountKey() {
        return approveAmountKey;
    }

    public String getAmountKey() {
        return amountKey;
    }

    public String getNoTaxAmountKey() {
        return noTaxAmountKey;
    }

    /**
     * The company keys differ per bill: CheckingPayBill uses appliercompany and company, where the
     * others use company and costcompany.
     */
    public String getCostCompanyKey() {
        return costCompanyKey;
    }

    public String getCompanyKey() {
        return companyKey;
    }
}

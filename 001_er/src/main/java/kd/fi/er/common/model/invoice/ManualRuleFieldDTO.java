/*
 * Describes where the fields used by a manual merge rule's script sit on the current bill. The DTO
 * holds the tax field key and one base-data enum constant per role. Each constant carries the name
 * the script uses, the number property to read, and the bill field key, which is set per thread.
 * Setters return this so a DTO can be built in one chain.
 */
package kd.fi.er.common.model.invoice;

/**
 * 手工合并规则的自定义条件（js）用到的单据字段：税率字段及各基础资料字段在当前单据上的字段标识。
 * 脚本中以比较名（如 expenseitemnumber）引用基础资料的编码，执行前替换为单据上的字段标识
 */
public class ManualRuleFieldDTO {

    /**
     * Holds a shared enum constant rather than a key, so the bill field key is read from the
     * constant on the calling thread.
     */
    private BaseDataFieldEnum costDept;

    private BaseDataFieldEnum costCompany;

    private BaseDataFieldEnum costCenter;

    private BaseDataFieldEnum expItem;

    private BaseDataFieldEnum tripItem;

    /**
     * 税率字段标识
     */
    private String taxAmount;

    public BaseDataFieldEnum getCostDept() {
        return costDept;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public ManualRuleFieldDTO setCostDept(BaseDataFieldEnum costDept) {
        this.costDept = costDept;
        return this;
    }

    public BaseDataFieldEnum getCostCompany() {
        return costCompany;
    }

    public ManualRuleFieldDTO setCostCompany(BaseDataFieldEnum costCompany) {
        this.costCompany = costCompany;
        return this;
    }

    public BaseDataFieldEnum getCostCenter() {
        return costCenter;
    }

    public ManualRuleFieldDTO setCostCenter(BaseDataFieldEnum costCenter) {
        this.costCenter = costCenter;
        return this;
    }

    public BaseDataFieldEnum getExpItem() {
        return expItem;
    }

    /**
     * Spelled setExpitem, with a lowercase i, unlike getExpItem; callers must use this exact name.
     */
    public ManualRuleFieldDTO setExpitem(BaseDataFieldEnum expItem) {
        this.expItem = expItem;
        return this;
    }

    public BaseDataFieldEnum getTripItem() {
        return tripItem;
    }

    public ManualRuleFieldDTO setTripItem(BaseDataFieldEnum tripItem) {
        this.tripItem = tripItem;
        return this;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public ManualRuleFieldDTO setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
        return this;
    }

    /**
     * 基础资料字段：脚本中的比较名、取值用的编码属性，以及在当前单据上的字段标识（按单据类型设置，
     * 枚举常量共享，故字段标识按线程保存，设置后保留到本线程下次设置）
     */
    public enum BaseDataFieldEnum {
        /**
         * compareName is the token used in scripts, and numberName is the property whose value
         * replaces it. Every constant reads "number".
         */
        COST_DEPT("costdeptnumber", "number"),
        COST_COMPANY("costcompanynumber", "number"),
        COST_CENTER("costcenternumber", "number"),
        EXPENSE_ITEM("expenseitemnumber", "number"),
        TRIP_ITEM("tripitemnumber", "number");

        private final String compareName;
        private final String numberName;
        /**
         * One ThreadLocal per constant, shared by every DTO that uses that constant. A key set on
         * one thread is unseen on other threads, and nothing here removes it.
         */
        private final ThreadLocal<String> entityIdInBill = new ThreadLocal<>();

        BaseDataFieldEnum(String compareName, String numberName) {
            this.compareName = compareName;
            this.numberName = numberName;
        }

        public String getCompareName() {
            return compareName;
        }

        public String getNumberName() {
            return numberName;
        }

        /**
         * Null on a thread that has not set a key yet. On a reused thread it may return the key
         * set by earlier work.
         */
        public String getEntityIdInBill() {
            return entityIdInBill.get();
        }

        /**
         * Returns the constant itself, so it can be passed straight into a DTO setter.
         */
        public BaseDataFieldEnum setEntityIdInBill(String entityIdInBill) {
            this.entityIdInBill.set(entityIdInBill);
            return this;
        }
    }
}

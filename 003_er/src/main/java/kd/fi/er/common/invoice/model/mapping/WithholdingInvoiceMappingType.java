/*
 * Maps the withholding bill onto the shared invoice mapping type. One eagerly built instance is
 * reached through getInvoiceBillMappingType. Its constructor fills the inherited field-key strings
 * with this bill's names and keys the expense rows as "expenseentryentity".
 */
package kd.fi.er.common.invoice.model.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.constant.ErExpenseItemConstant;

public class WithholdingInvoiceMappingType extends InvoiceBillMappingType{
    private final static WithholdingInvoiceMappingType instance = new WithholdingInvoiceMappingType();
    public static InvoiceBillMappingType getInvoiceBillMappingType(){
        return instance;
    }

    /**
     * Private so the static instance is the only one. The amount pair and the approved-amount pair
     * each map an original field and a "curr" field of the expense row.
     */
    private WithholdingInvoiceMappingType(){
        this.itemKey = "expenseitem";
        this.expenseEntityKey = "expenseentryentity";
        this.companyKey = "company";
        this.costCompanyKey = "costcompany";
        this.specialKey = "isvactax";
        this.offsetKey = "";
        this.itemOffsetKey = ErExpenseItemConstant.OFFSET;
        this.amountKey = "expenseamount";
        this.curAmountKey = "currexpenseamount";
        this.approveAmountKey = "expeapproveamount";
        this.curApproveAmountKey = "expeapprovecurramount";
        this.noTaxAmountKey = "orientryamount";
        this.airportConsFeeKey = "";

        // 税率信息相关
        this.quoteTypeKey = "expquotetype";
        this.entryCurrencyKey = "entrycurrency";
        this.deductibleTaxKey = "deductibletax";
    }

    /**
     * 获取单据中费用类型entryentity集合
     *
     * @param dataEntity 单据内容
     * @param parentIndex 少数单据存在多行程
     * @return
     */
    @Override
    public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex){
        // Ignores both arguments and returns a new empty collection, so this per-trip lookup
        // yields no rows for this bill.
        return new DynamicObjectCollection();
    }

    /**
     * 获取单据中费用类型entryentity集合
     *
     * @param dataModel 单据内容
     * @param parentIndex 少数单据存在多行程
     * @return
     */
    @Override
    public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex){
        // Same as the DynamicObject form: a new empty collection whatever the arguments.
        return new DynamicObjectCollection();
    }
}

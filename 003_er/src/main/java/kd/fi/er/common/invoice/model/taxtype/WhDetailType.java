/*
 * Enumerates two views of withholding-tax detail, one by expense row and one by invoice row. Each
 * view is bound to a selector value, a panel key, a bill entry key, a withholding entry key and a
 * field set. getByValue turns a stored selector value into a constant. The getOther helpers return
 * the remaining views, their panels or their field sets in declaration order.
 */
package kd.fi.er.common.invoice.model.taxtype;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.constant.WithholdingTaxDetail;

public enum WhDetailType{
    /**
     * 费用类型面板查看
     */
    EXPENSE_SHOW("0", WithholdingTaxDetail.WH_PANEL_EXPENSE,
            "expenseentryentity", WithholdingTaxDetail.WH_ENTRY_ENTITY,
            ExpenseWithholdingTaxField.getWithholdingTaxField()),
    /**
     * 发票行面板查看
     */
    INVOICE_SHOW("1", WithholdingTaxDetail.WH_PANEL_INVOICE,
            "invoiceentry", WithholdingTaxDetail.WH_INV_ENTRY_ENTITY,
            InvoiceWithholdingTaxField.getWithholdingTaxField()),;

    /**
     * 展示维度标识
     */
    private String value;
    /**
     * 面板标识
     */
    private String panel;
    /**
     * 单据分录标识
     */
    private String entryKey;
    /**
     * 代扣税分录标识
     */
    private String whTaxEntryKey;
    /**
     * 代扣税汇总字段信息
     */
    private WithholdingTaxField whTaxField;

    /**
     * Each constant holds the singleton field set of its variant, so getWhTaxField returns the
     * same object that the field class hands out elsewhere.
     */
    WhDetailType(String value, String panel, String entryKey,
                 String whTaxEntryKey, WithholdingTaxField whTaxField){
        this.value = value;
        this.panel = panel;
        this.entryKey = entryKey;
        this.whTaxEntryKey = whTaxEntryKey;
        this.whTaxField = whTaxField;
    }

    public String getValue(){
        return value;
    }

    public String getPanel(){
        return panel;
    }

    public String getEntryKey(){
        return entryKey;
    }

    public String getWhTaxEntryKey(){
        return whTaxEntryKey;
    }

    public WithholdingTaxField getWhTaxField(){
        return whTaxField;
    }

    /**
     * Any value that matches no constant, including null, falls back to EXPENSE_SHOW instead of
     * failing; "1" gives INVOICE_SHOW.
     */
    public static WhDetailType getByValue(String value){
        for (WhDetailType type : WhDetailType.values()){
            if (type.getValue().equals(value)){
                return type;
            }
        }
        return EXPENSE_SHOW;
    }

    /**
     * Index i of the result is the panel of index i from getOtherDetailType, so it lines up with
     * getOtherFields for the same argument.
     */
    public static String[] getOtherPanel(WhDetailType detailType){
        WhDetailType[] otherDetailType = getOtherDetailType(detailType);
        String[] otherPanels = new String[otherDetailType.length];
        for (int i = 0; i < otherDetailType.length; i++){
            otherPanels[i] = otherDetailType[i].getPanel();
        }
        return otherPanels;
    }

    /**
     * Builds the same-ordered array of field sets for the remaining views, one entry per constant
     * other than the argument.
     */
    public static WithholdingTaxField[] getOtherFields(WhDetailType detailType){
        WhDetailType[] otherDetailType = getOtherDetailType(detailType);
        WithholdingTaxField[] otherPanels = new WithholdingTaxField[otherDetailType.length];
        for (int i = 0; i < otherDetailType.length; i++){
            otherPanels[i] = otherDetailType[i].getWhTaxField();
        }
        return otherPanels;
    }

    /**
     * Returns every constant except the given one, in declaration order. EXPENSE_SHOW gives
     * [INVOICE_SHOW], and null gives both constants.
     */
    public static WhDetailType[] getOtherDetailType(WhDetailType detailType){
        List<WhDetailType> panels = new ArrayList<>(0);
        for (WhDetailType type : WhDetailType.values()){
            if (type == detailType){
                continue;
            }
            panels.add(type);
        }
        return panels.toArray(new WhDetailType[0]);
    }

    /**
     * values() returns a new array on each call, so callers may change it without affecting the
     * enum.
     */
    public static WhDetailType[] getAllDetailType(){
        return WhDetailType.values();
    }
}

package kd.fi.er.formplugin.mob.costcompany;

/**
 * 费用承担公司页面的字段标识：费用分录与其费用项目字段
 */
public interface ICostCompanyProp {

    /**
     * 费用分录标识
     */
    String getExpenseEntryName();

    /**
     * 费用分录上的费用项目字段标识
     */
    String getExpenseItemKey();
}

package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 差旅单据常量
 */
public class ErTripBaseBill extends ErExpenseBaseBill {
}

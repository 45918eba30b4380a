package kd.fi.er.formplugin.daily.web;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 费用类单据（预付申请、费用分摊等）单据插件的抽象基类
 */
public abstract class AbstractExpenseBaseBillPlugin extends AbstractBillPlugIn {
}

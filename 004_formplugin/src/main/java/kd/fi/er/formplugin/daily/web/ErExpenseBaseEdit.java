package kd.fi.er.formplugin.daily.web;

import kd.fi.er.formplugin.web.CoreBaseBillEdit;

/**
 * 费用类单据的编辑基类：申请人、部门、费用承担部门与公司、币别、收款信息等单据公共逻辑沿用单据编辑基类
 */
public class ErExpenseBaseEdit extends CoreBaseBillEdit {
}

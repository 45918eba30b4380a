/*
 * Adds new permission items to several expense-claim entities, keyed on a permission item each
 * entity already has. afterExecuteSqlWithResult writes begin and end log lines around one call to
 * checkingBillsProcessPermissionForPT. That method builds a fixed list of mapping rows and passes
 * the whole list in one call to PermissionServiceHelper.appendPermItemAuthUpgrade. In every row
 * the old and new entity are the same, and all rows start from the same old item.
 */
package kd.fi.er.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <pre>
 * 
 * 单据类实体根据新旧权限项关系进行权限数据升级
 * 
 * </pre>
 */
public class ErEntityOperatePermissionUpgrade2 implements IUpgradeService {

    private static Log logger = LogFactory.getLog(ErEntityOperatePermissionUpgrade2.class);

    //支付单据的相关操作权限
    private static String voucherpreview = "0DYOZWNS6+NX";

    // 返回要执行的结果
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result carries only plain-text begin and end markers. Nothing here catches
        // exceptions, so a failure in the permission call ends the method before the end marker is
        // set.
        result.setLog("update begin");
        // The call is static and public, so it can also be run on its own, outside this upgrade
        // entry point.
        checkingBillsProcessPermissionForPT();
        result.setLog("update end");
        return result;
    }

    /**
     * <pre>
     * 为以下单据类实体追加新权限项：
     * 
     * er_not_reimbursed_bill
     * er_checkingbill
     * er_dept_reimctl_query
     * er_finance_amount_query
     * er_amountfreed
     * er_traincheckingbill
     * er_checkingpaybill
     * </pre>
     */
    public static void checkingBillsProcessPermissionForPT() {

        /** 二维数组内容为：
         *  [0] 原entity
         *  [1] 原权限项
         *  [2] 新entity
         *  [3] 新权限项
         *  [4] 三员策略分录
         */
        List<Object[]> oldEntPerItem2Neweplist = Arrays
                .asList(new Object[][] {
                        { "er_not_reimbursed_bill", "47150e89000000ac", "er_not_reimbursed_bill", "4730fc9f000004ae",
                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_checkingbill", "47150e89000000ac", "er_checkingbill", "4730fc9f000004ae",

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_dept_reimctl_query", "47150e89000000ac", "er_dept_reimctl_query", "4730fc9f000004ae",

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_finance_amount_query", "47150e89000000ac", "er_finance_amount_query", "4730fc9f000004ae",

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_amountfreed", "47150e89000000ac", "er_amountfreed", "4730fc9f000004ae",

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_traincheckingbill", "47150e89000000ac", "er_traincheckingbill", "4730fc9f000004ae",

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_checkingpaybill", "47150e89000000ac", "er_checkingpaybill", "4730fc9f000004ae",

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_checkingpaybill", "47150e89000000ac", "er_checkingpaybill", "4730fc9f000003ae",

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        { "er_checkingpaybill", "47150e89000000ac", "er_checkingpaybill", voucherpreview,

                                new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, }

                });
        // Arrays.asList returns a fixed-size list backed by the array. Rows that share an entity
        // each count as a separate mapping: the three er_checkingpaybill rows map the same old
        // item to three different new items within this one call. Every row carries the same
        // single three-strategy entry id, and the second argument is passed as null.
        PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2Neweplist, null);
    }

}

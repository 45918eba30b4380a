/*
 * Adds new permission items to expense-claim entities and base data. Each row maps an existing
 * permission item on an entity to a new item on that same entity. afterExecuteSqlWithResult puts
 * begin and end log lines, both naming the class, around one call to
 * checkingBillsProcessPermissionForPT. That method builds a fixed list of mapping rows and submits
 * it in one call to PermissionServiceHelper.appendPermItemAuthUpgrade. The class also holds a
 * static array of app ids, which setExistAppIDs can replace.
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
 * 实体或基础资料权限项一对一升级
 * </pre>
 */
public class ErEntityOrBasedataOperatePermissionUpgrade implements IUpgradeService {
    private static Log logger = LogFactory.getLog(ErEntityOrBasedataOperatePermissionUpgrade.class);

    /**
     * This is an instance method, but it assigns the static field, so an array set through any
     * instance becomes the value seen by every instance of the class.
     */
    public void setExistAppIDs(String[] existAppIDs) {
        ErEntityOrBasedataOperatePermissionUpgrade.existAppIDs = existAppIDs;
    }

    /**
     * Defaults to two app ids. The setter replaces the reference with the array it is given,
     * without copying it.
     */
    private static String[] existAppIDs = {"kdem", "em"};

    // 返回要执行的结果
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Putting the class name in the log text keeps this step's entries distinct from other
        // upgrade steps that log plain begin and end markers.
        result.setLog("ErEntityOrBasedataOperatePermissionUpgrade update begin");
        // Exceptions from the permission call are not caught, so a failure ends the method before
        // the end log line is set.
        checkingBillsProcessPermissionForPT();
        result.setLog("ErEntityOrBasedataOperatePermissionUpgrade update end");
        return result;
    }
    /**
     * <pre>
     * 为以下实体或基础资料追加新权限项：
     * er_trialorg
     * er_triparea
     * er_reimctldept_relation
     * er_entrustreimburse
     * er_withholdingtype
     * er_invoicetype
     * er_invoicemergerule
     * er_rel_tripitem_ratetype
     * er_rel_expense_ratetype
     * 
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
                        {"er_trialorg", "47150e89000000ac", "er_trialorg", "4730fc9f000004ae",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_trialorg", "47150e89000000ac", "er_trialorg", "4715a0df000000ac",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_triparea", "47150e89000000ac", "er_triparea", "4715a0df000000ac",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_triparea", "47150e89000000ac", "er_triparea", "/IN0GIK354+3",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_triparea", "47150e89000000ac", "er_triparea", "4730fc9f000000ac",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_reimctldept_relation", "47150e89000000ac", "er_reimctldept_relation", "4730fc9f000004ae",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_reimctldept_relation", "47150e89000000ac", "er_reimctldept_relation", "4715a0df000000ac",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_entrustreimburse", "47150e89000000ac", "er_entrustreimburse", "4730fc9f000004ae",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_entrustreimburse", "47150e89000000ac", "er_entrustreimburse", "4715a0df000000ac",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_withholdingtype", "47150e89000000ac", "er_withholdingtype", "4730fc9f000004ae",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_invoicetype", "47150e89000000ac", "er_invoicetype", "1G2FW/G3YIL8",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_invoicemergerule", "47150e89000000ac", "er_invoicemergerule", "1G2FW/G3YIL8",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_rel_tripitem_ratetype", "47150e89000000ac", "er_rel_tripitem_ratetype", "1G2FW/G3YIL8",
                        new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },
                        {"er_rel_expense_ratetype", "47150e89000000ac", "er_rel_expense_ratetype", "1G2FW/G3YIL8",
                                new Long[]{ PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID }, },


                });
        // All 14 rows use the same old item. An entity listed more than once gets one mapping per
        // row. For example, er_triparea has three rows and so is paired with three new items,
        // while er_trialorg, er_reimctldept_relation and er_entrustreimburse have two each. Four
        // different entities share the same new item 1G2FW/G3YIL8. Every row carries the same
        // single three-strategy entry id, and the second argument is null.
        PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2Neweplist, null);
    }

}

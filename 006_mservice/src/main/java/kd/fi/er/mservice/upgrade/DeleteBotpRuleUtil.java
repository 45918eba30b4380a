/*
 * Deletes obsolete write-back rules from the rule tables once their replacements are all enabled.
 * The public entry first checks the new rule ids' status, then drops any old id that a rule row
 * still names as master or parent. It removes the remaining ids from three rule tables inside one
 * new transaction, which is rolled back as a whole if any delete fails.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.apache.commons.lang3.StringUtils;

public class DeleteBotpRuleUtil {

    /**
     * @param newRules 新规则id，全部启用时才删除旧规则
     * @param deleteRules 待删除规则id
     */
    public static void deleteRules(String[] newRules , String[] deleteRules){
        // Nothing is deleted unless the status check finds every queried new rule enabled.
        if(rulesEnable(newRules)){
            deleteRules(notExistDep(deleteRules));
        }
    }

    private static void deleteRules(String[] deleteRules){
        if(deleteRules.length>0){
            // Joining with ',' inside the quoted IN ('%s') turns [A, B] into IN ('A','B').
            String rules = StringUtils.join(deleteRules,"','");
            try(TXHandle h = TX.requiresNew()){
                try{
                    // Deletes run from the two child tables to the main table; a failure marks the
                    // transaction for rollback, and the rethrown exception is wrapped as
                    // unchecked.
                    DB.execute(DBRoute.meta, String.format("DELETE FROM T_BOTP_WriteBackRule_S WHERE FID IN ('%s')",rules));
                    DB.execute(DBRoute.meta, String.format("DELETE FROM T_BOTP_WriteBackRule_L WHERE FID IN ('%s')",rules));
                    DB.execute(DBRoute.meta, String.format("DELETE FROM T_BOTP_WriteBackRule WHERE FID IN ('%s')",rules));
                }catch (Exception e){
                    h.markRollback();
                    throw e;
                }
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the input ids minus every id that appears as fmasterid or fparentid in any matching
     * row, so for input {A, B} and a row whose parent is A only B remains; duplicates collapse and
     * order is not kept.
     */
    private static String[] notExistDep(String[] ruleIds){
        Set<String> set = Sets.newHashSetWithExpectedSize(ruleIds.length);
        String rules = StringUtils.join(ruleIds,"','");
        String sql = "select fid,fmasterid,fparentid from T_BOTP_WriteBackRule where fmasterId in ('%s') or fparentid in ('%s')";
        try(DataSet queryDataSet = DB.queryDataSet("er.notexistdep", DBRoute.meta,
                String.format(sql, rules, rules, rules))){
            while (queryDataSet.hasNext()){
                Row row = queryDataSet.next();
                String masterid = row.getString("fmasterid");
                if(StringUtils.isNotBlank(masterid)){
                    set.add(masterid);
                }
                String parentid = row.getString("fparentid");
                if(StringUtils.isNotBlank(parentid)){
                    set.add(parentid);
                }
            }
        }
        Set<String> newHashSet = Sets.newHashSet(ruleIds);
        if (!set.isEmpty()) {
            newHashSet.removeAll(set);
        }
        return newHashSet.toArray(new String[0]);
    }

    /**
     * Checks the first table and, only when that check fails, the main rule table; true needs at
     * least one row and status 1 on every row found.
     */
    private static boolean rulesEnable(String[] ruleIds){
        SqlBuilder sb = new SqlBuilder();
        sb.append("select FID,FCustStatus from T_BOTP_WriteBackRule_S where" , new Object[0])
                .appendIn("fid" , ruleIds);
        boolean enable = queryEnable(sb);
        if(!enable){
            sb = new SqlBuilder();
            sb.append("select FID,FCustStatus from T_BOTP_WriteBackRule where" , new Object[0])
                    .appendIn("fid" , ruleIds);
            enable = queryEnable(sb);
        }
        return enable;
    }

    /**
     * No rows leave the result false; the first row sets it true, and any row whose status is not
     * the string 1 ends the scan with false.
     */
    private static boolean queryEnable(SqlBuilder sb){
        boolean enable = false;
        try(DataSet queryDataSet = DB.queryDataSet("er.rulesenable", DBRoute.meta, sb)){
            while(queryDataSet.hasNext()){
                enable = true;
                Row row = queryDataSet.next();
                row.get("fid");
                Object fCustStatus = row.get("FCustStatus");
                if(!"1".equals(fCustStatus)){
                    enable = false;
                    break;
                }
            }
        }
        return enable;
    }

}

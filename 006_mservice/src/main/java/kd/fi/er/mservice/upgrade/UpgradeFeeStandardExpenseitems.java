/*
 * Copies each fee standard's single expense item into the multi-value expense item table during
 * upgrade, unless that table already holds rows. A first count decides whether to skip. A second
 * count takes the fee standards with a nonzero expense item and stores it in the countnum field.
 * That number sizes both the list of insert rows and the block of ids generated up front. The rows
 * are then read with the same filter and written in one batch as (new id, fee standard fid,
 * expense item id).
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 费用标准卡片 多选费用项目赋值
 */

public class UpgradeFeeStandardExpenseitems implements IUpgradeService {

    /**
     * Set by the second count's handler and read by the later handler, because an anonymous class
     * cannot reassign a captured local.
     */
    private int countnum;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog(ResManager.loadKDString("升级开始，将单选费用项目赋值到多选费用项目开始。", "UpgradeFeeStandardExpenseitems_0", "fi-er-mservice", new Object[0]));

        String sqlCount = "SELECT COUNT(*) AS countnum FROM t_er_fee_expenseitems";
        int countnumInt = 0;
        countnumInt = DB.query(DBRoute.of("er"), sqlCount, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                if(resultSet.next()) {
                    //首行一定有数据，可以do-while，也可以单次判断，单次判断简化流程
                    return resultSet.getInt("countnum");
                }
                return 0;
            }
        });

        // Any existing row skips the whole copy, so running the upgrade again adds no duplicates.
        if(countnumInt>0){
            result.setLog(ResManager.loadKDString("数据已存在，跳过插入操作。", "UpgradeFeeStandardExpenseitems_2", "fi-er-mservice", new Object[0]));
            return result;
        }

        // Uses the same filter as the row select below, so the count equals both the rows to
        // insert and the ids to generate; with 3 matching rows, 3 ids are generated and used in
        // order.
        sqlCount = "select count(fid) as countnum from t_er_fee_standard where fexpenseitem != 0";
        ResultSetHandler<Object> handler =  new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                // 遍历结果集
                while (resultSet.next()) {
                    countnum = resultSet.getInt("countnum");
                }
                return null;
            }
        };
        DB.query(DBRoute.of("er"), sqlCount, handler);

        List<Object[]> insertList = new ArrayList<>(countnum);
        String sql = "SELECT fid,fexpenseitem FROM t_er_fee_standard where fexpenseitem != 0";
        DB.query(DBRoute.of("er"), sql, new ResultSetHandler<Object>() {
            public Object handle(ResultSet resultSet) throws Exception {
                int indexpkid = 0;
                long[] pkids = DB.genLongIds("t_er_fee_expenseitems", countnum); // 一次性生成所有pkid
                while (resultSet.next()) {
                    // important 遍历过程中先拿出来，不影响遍历，也不影响批处理
                    Long fid = resultSet.getLong("fid");
                    Long fexpenseitemid = resultSet.getLong("fexpenseitem");
                    insertList.add(new Object[]{pkids[indexpkid], fid,fexpenseitemid});
                    indexpkid++;
                }
                return null;
            }
        });

        if(!insertList.isEmpty()){
            String insertSql = "INSERT INTO t_er_fee_expenseitems (fpkid, fid, fbasedataid) values (?,?,?)";
            DB.executeBatch(DBRoute.of("er"), insertSql, insertList);
        }

        result.setLog(ResManager.loadKDString("升级结束，将单选费用项目赋值到多选费用项目结束。", "UpgradeFeeStandardExpenseitems_1", "fi-er-mservice", new Object[0]));
        return result;
    }



}

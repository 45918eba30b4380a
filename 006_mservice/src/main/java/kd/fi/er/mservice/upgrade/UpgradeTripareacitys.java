/*
 * Rebuilds the table t_er_triparea_citys from the city of each trip-area entry row. The first
 * query counts the rows of the header/entry join and stores the count in the static slot countnum.
 * The second query reads the same join and pairs each row with a new key from a batch of that
 * size. The table is then cleared and refilled with one batch insert. The count query has to run
 * first, because the second handler reads countnum to size its key batch.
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

public class UpgradeTripareacitys implements IUpgradeService {
    /**
     * 定义一个结果集数据的条目数
     */
    private static final int[] countnum = new int[1];

    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog(ResManager.loadKDString("升级开始：将出差地域分录的city值刷给多选基础资料citysf7。",
                "UpgradeTripareacitys_0", "fi-er-mservice",
                new Object[]{}));

        // 首先查询数量
        String countSql = "SELECT count(ta.fid) as countnum FROM T_ER_TripArea ta JOIN T_ER_TripAreaEntry tea ON ta.fid = tea.fid";
        // Both queries use the same join, so this count matches the rows read next. For example, 3
        // areas with 2 entries each give 6, so 6 keys are generated.
        DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    countnum[0] = resultSet.getInt("countnum");

                }
                return null;
            }
        });
        // 定义一个集合来存储要插入的数据
        List<Object[]> insertList = new ArrayList<Object[]>(countnum[0]);
        // 使用JOIN一次性获取所需数据，并在单个查询中处理所有数据
        String querySql = "SELECT ta.fid as fid, tea.fcityid as fcityid FROM T_ER_TripArea ta JOIN T_ER_TripAreaEntry tea ON ta.fid = tea.fid";
        DB.query(DBRoute.of("er"), querySql, new ResultSetHandler<Object>() {
            public Object handle(ResultSet resultSet) throws Exception {
                int i = 0;
                // Keys are used one per row in read order, so pkids[i] becomes the fpkid of the
                // i-th joined row.
                long[] pkids = DB.genLongIds("t_er_triparea_citys", countnum[0]);
                while (resultSet.next()) {

                    Long fid = resultSet.getLong("fid");
                    Long fcityid = resultSet.getLong("fcityid");
                    // 将数据添加到集合中
                    insertList.add(new Object[]{pkids[i], fid, fcityid});
                    i++;
                }
                return null;
            }
        });

        // 如果集合中有数据，则批量插入
        if (!insertList.isEmpty()) {
            // 先执行sql文件，再执行刷新sql
            // 先清空数据
            String clearSql = "DELETE FROM t_er_triparea_citys";
            DB.execute(DBRoute.of("er"), clearSql);
            // 再插入数据
            String insertSql = "INSERT INTO t_er_triparea_citys (fpkid, fid, fbasedataid) values (?,?,?)";
            DB.executeBatch(DBRoute.of("er"), insertSql, insertList);

        }
        result.setLog(ResManager.loadKDString("升级结束：将出差地域分录的city值刷给多选基础资料citysf7。",
                "UpgradeTripareacitys_1", "fi-er-mservice",
                new Object[]{}));
        return result;
    }
}

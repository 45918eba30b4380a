/*
 * Copies each trip expense item's fcomment into fremark in t_er_tripexpenseitem_l, matched on fid.
 * All ids are gathered first. They are then processed in chunks of BATCH_UPDATE_COUNT: each chunk
 * selects fid and fcomment through an IN list and runs one batch update. Any exception is caught
 * and returned as both error info and log text.
 */
package kd.fi.er.mservice.upgrade;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeTripExpenseItemRemarkImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(UpgradeTripExpenseItemRemarkImpl.class);
    private static final int BATCH_UPDATE_COUNT = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            result.setLog("upgrade UpgradeTripExpenseItemRemarkImpl");
            StringBuilder sb22 = new StringBuilder();
            //待升级的差旅费用项目
            HashSet<Long> ids = new HashSet<>();
            DB.query(DBRoute.of("er"),
                    "select fid from t_er_tripexpenseitem ", resultSet -> {
                        while (resultSet.next()) {
                            ids.add(resultSet.getLong("fid"));
                        }
                        return null;
                    });
            // With no expense items there is nothing to copy, and only a log message is set.
            if (ids.isEmpty()) {
                //无差旅报销单
                result.setLog(ResManager.loadKDString("无差旅报销单", "UpgradeTripReimExpenseFieldImpl_0", "fi-er-mservice"));
            } else {
                // The update matches on fid alone, so every row in the _l table with that fid
                // receives the same remark.
                String updateSql = "update t_er_tripexpenseitem_l set fremark = ? where fid= ? ;";

                String selectSql = "select fid,fcomment from t_er_tripexpenseitem ";
                StringBuilder whereSql = new StringBuilder();
                List<Object[]> updateArgs = new LinkedList<>();
                // Chunks are cut by skip and limit over the same unmodified set, so each pass sees
                // the same order. For 2,500 ids, i takes 0, 1000 and 2000, giving chunks of 1000,
                // 1000 and 500.
                for (int i = 0; i < ids.size(); i += BATCH_UPDATE_COUNT) {
                    whereSql.setLength(0);
                    String joinIds = ids.stream()
                            .skip(i)
                            .limit(BATCH_UPDATE_COUNT).map(Object::toString).collect(Collectors.joining(","));
                    // The ids are longs, so their string forms join directly into the numeric IN
                    // list.
                    whereSql.append(selectSql).append(" where fid in(").append(joinIds).append(")");
                    DB.query(DBRoute.of("er"), whereSql.toString(), resultSet -> {
                        while (resultSet.next()) {
                            long id = resultSet.getLong("fid");
                            String comment = resultSet.getString("fcomment");
                            updateArgs.add(new Object[]{comment, id});
                        }
                        return null;
                    });
                    // Clearing after each batch keeps every batch limited to its own chunk's rows.
                    DB.executeBatch(DBRoute.of("er"), updateSql, updateArgs);
                    updateArgs.clear();
                }

                // The count reported is the number of ids collected, not the number of rows
                // updated.
                result.setLog(String.format("%1$s%2$s%3$s%4$s",
                        ResManager.loadKDString("共升级", "UpgradeTripReimExpenseFieldImpl_1", "fi-er-mservice")
                        , ids.size()
                        , ResManager.loadKDString("条差旅报销单", "UpgradeTripReimExpenseFieldImpl_2", "fi-er-mservice")
                        , "t_er_tripexpenseitem_l"));
            }
        } catch (Exception ex) {
            // The message is passed through as is and can be null for exceptions built without
            // one.
            result.setErrorInfo(ex.getMessage());
            result.setLog(ex.getMessage());
        }
        return result;
    }
}

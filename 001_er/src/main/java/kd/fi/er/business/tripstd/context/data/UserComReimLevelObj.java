/*
 * Builds a map from user to company to reimbursement level by joining two queries. The first finds
 * reimbursement settings that have audit status C and are enabled; the second finds relation rows
 * tying a user and company to a level. Each call adds to the existing map rather than replacing
 * it.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class UserComReimLevelObj {
    private static final Log logger = LogFactory.getLog(UserComReimLevelObj.class);
    //Map<user,Map<company,level>>
    Map<Long, Map<Long, Object>> userComReimLevelMap;


    public UserComReimLevelObj() {
        this.userComReimLevelMap = new HashMap<>(0);
    }
    @SdkDeprecated
    public void initialUserReimLevel(Set<Long> userIds, Set<Long> orgids) {
        //审核通过的且使用的出差报销单报销级别
        QFilter q1 = new QFilter("id", "in", userIds).and("auditstatus", "=", Character.valueOf('C'))
                .and("enable", "=", Character.valueOf('1'));
        QFilter q2 = new QFilter("user", "in", userIds).and("company","in",orgids);
        // try-with-resources closes all three DataSets, including the joined one, even if reading
        // a row throws.
        try (DataSet userDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1",
                "er_reimbursesetting", "id", new QFilter[]{q1}, "id");
             DataSet relDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2",
                     "er_reimbursesetting_rel", "user,reimburselevel,company", new QFilter[]{q2}, "user");

             DataSet finish = userDs.join(relDs).on("id", "user").select(new String[]{"user", "company", "reimburselevel"}).finish();) {
            for (Row row : finish) {
                Long user = row.getLong("user");
                long company = row.getLong("company");
                Object reimburselevelObj = row.get("reimburselevel");
                // A later row for the same user and company overwrites the earlier level, since
                // put replaces it.
                this.userComReimLevelMap.computeIfAbsent(user, k -> new HashMap<>()).put(company, reimburselevelObj);
            }
        }
    }

    public Map<Long, Map<Long, Object>> getUserComReimLevelMap() {
        return userComReimLevelMap;
    }

    public void setUserComReimLevelMap(Map<Long, Map<Long, Object>> userComReimLevelMap) {
        this.userComReimLevelMap = userComReimLevelMap;
    }
}

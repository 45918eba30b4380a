/*
 * Exports records as SQL insert scripts packed into a downloadable zip. exportSQLByEntity and
 * exportSchedulKsql turn the requested ids or numbers into record ids and call genSQLScript once
 * per record. Each script is stored in the common temp file cache for 5 * 60 = 300 seconds, and
 * the cached URLs are then compressed into one zip that is opened in the view. genSQLScript
 * collects the tables behind an entity, reads each table's columns through getTableFields, quotes
 * the ids with toSqlInList, and has PreInsDataScriptBuilder produce SQL and XML for rows whose fid
 * matches.
 */
package kd.fi.er.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

/**
 * 生成ksql脚本
 */
public class KsqlHelper {

    /**
     * 导出指定实体指定对象的ksql
     *
     * @param entityName 实体名称
     * @param idornumbers id或number
     * @param view
     */
    public static void exportSQLByEntity(String entityName, List<String> idornumbers, IFormView view) {
        DynamicObjectCollection dynamicObjects = null;

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        // When id is a long property, entries that do not parse as a long, such as "A01", are
        // skipped here and left to the lookup by number.
        if(properties.get("id") instanceof LongProp){
            List<Long> ids = new ArrayList<>(idornumbers.size());
            for (String idornumber : idornumbers) {
                try {
                    ids.add(Long.parseLong(idornumber));
                } catch (NumberFormatException e) {
                    // not an id; matched by number below
                }
            }
            // With inputs ["12", "A01"] the id filter gets [12]. A01 can then only match through
            // the number lookup below, and that lookup runs only if this query returns nothing.
            dynamicObjects = QueryServiceHelper.query(entityName, "id",
                    new QFilter("id", "in", ids)
                            .toArray());
        }else{
            // When id is not a long property, the inputs are compared as the given strings.
            dynamicObjects = QueryServiceHelper.query(entityName, "id",
                    new QFilter("id", "in", idornumbers)
                            .toArray());
        }

        // The number lookup runs when the id query found nothing.
        if((dynamicObjects==null || dynamicObjects.isEmpty()) && EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("number")){
            dynamicObjects = QueryServiceHelper.query(entityName, "id",
                    new QFilter("number", "in", idornumbers)
                            .toArray());
        }
        // An empty collection is not stopped here: it goes on to the zip step with no file URLs.
        if(dynamicObjects==null){
            return;
        }

        List<String> ids = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            ids.add(dynamicObject.getString("id"));
        }
        try {
            List<String> urls = new ArrayList<>(ids.size());
            for (String id : ids) {
                // Element 0 holds the SQL for all tables joined together, and element 1 holds the
                // XML.
                List<String> sqls = KsqlHelper.genSQLScript(entityName, id);
                String fileName = id + ".sql";
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                        sqls.get(0).getBytes(StandardCharsets.UTF_8), 5 * 60);
                urls.add(url);
                // genSQLScript always returns two entries, so this branch runs for every id and
                // writes the XML file even when it is empty.
                if(sqls.size()>1){
                    fileName = id + ".xml";
                    String xmlUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                            sqls.get(1).getBytes(StandardCharsets.UTF_8), 5 * 60);
                    urls.add(xmlUrl);
                }
            }
            // Every URL gathered above goes into one zip named after the entity.
            String zipName = entityName + ".zip";
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName,
                    urls.toArray(new String[0]), 5 * 60);
            view.openUrl(zipUrl);
        } catch (Exception e) {
            // Failures while generating, caching or compressing are shown as a notification.
            // Failures in the queries above are outside this try and reach the caller.
            view.showErrorNotification(e.getMessage());
        }
    }

    /**
     * Builds insert scripts for one record id, or a comma-separated list of ids, across the main
     * and entry tables of the entity. It returns exactly two strings, all SQL and then all XML,
     * and either may be empty.
     */
    public static List<String> genSQLScript(String entityName, String id) {
        List<String> result = new ArrayList<>(2);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Set<Map.Entry<String, EntityType>> entrySet = allEntities.entrySet();
        List<String> tableNameList = new LinkedList<>();
        for (Map.Entry<String, EntityType> mapEntry : entrySet) {
            EntityType entityType = mapEntry.getValue();
            if (entityType instanceof LinkEntryType) {
                continue;
            }
            // The alias serves as the table name. For example, alias t_demo gives T_DEMO, and
            // T_DEMO_L is added right after it when the entity has a multilingual text property.
            String tableName = entityType.getAlias().toUpperCase(Locale.ROOT);
            tableNameList.add(tableName);
            boolean hasMultiLang = entityType.getProperties().stream().anyMatch(v -> v instanceof MuliLangTextProp);
            if (hasMultiLang) {
                tableName = tableName + "_L";
                tableNameList.add(tableName);
            }
        }
        // Columns are read and rows are selected on the database this entity routes to.
        String dbRouteKey = dataEntityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String idList = toSqlInList(id);
        String strWhere = "fid in (" + idList + ")";
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();

        StringBuilder finalSql = new StringBuilder();
        StringBuilder finalXml = new StringBuilder();
        for (String tableName : tableNameList) {
            if (null == tableName || tableName.isEmpty()) {
                continue;
            }
            // Each _L name sits right after its base table, so strWhere has just been reset to the
            // fid clause when the zh_CN filter is appended. Only zh_CN rows of language tables are
            // exported.
            if (tableName.endsWith("_L")) {
                strWhere = strWhere + " and flocaleid in ('zh_CN')";
            } else {
                strWhere = "fid in (" + idList + ")";
            }
            // The column list comes from querying the table itself, so the script covers the
            // columns the database currently has.
            Map<String, Object> map = builder.genInsertSQLScript(dbRoute, tableName, getTableFields(dbRoute, tableName),
                    strWhere, "", "");
            Object sqlGened = map.get("sql");
            // Blank results are skipped, so tables with no matching rows add nothing to either
            // string.
            if (null != sqlGened && !sqlGened.toString().trim().isEmpty()) {
                finalSql.append(sqlGened);
            }
            Object xmlGened = map.get("xml");
            if (null != xmlGened && !xmlGened.toString().trim().isEmpty()) {
                finalXml.append(xmlGened);
            }
        }
        result.add(finalSql.toString());
        result.add(finalXml.toString());
        return result;
    }

    /**
     * Turns a comma-separated id string into the body of an SQL IN list. Integer parts stay bare,
     * and other parts are quoted with their single quotes doubled, so "12, A'1" gives 12,'A''1'. A
     * null id gives ''.
     */
    private static String toSqlInList(String id) {
        if (id == null) {
            return "''";
        }
        List<String> values = new ArrayList<>();
        for (String part : id.split(",")) {
            String value = part.trim();
            if (value.matches("-?\\d+")) {
                values.add(value);
            } else {
                values.add("'" + value.replace("'", "''") + "'");
            }
        }
        return String.join(",", values);
    }

    /**
     * Returns the table's column names joined by commas. The condition 1=2 returns no rows, so
     * only the result metadata is read. The table name is inserted into the SQL text as given, and
     * try-with-resources closes the DataSet.
     */
    public static String getTableFields(DBRoute dbRoute, Object tableName) {
        String sql = String.format("/*dialect*/select * from %s where 1=2", tableName.toString());
        try (DataSet ds = DB.queryDataSet("getTableFields", dbRoute, sql)) {
            return Stream.of(ds.getRowMeta().getFields()).map(Field::getName).collect(Collectors.joining(","));
        }
    }

    /**
     * 导出计划任务的脚本
     * @param idornumbers
     * @param view
     */
    public static void exportSchedulKsql(List<String> idornumbers, IFormView view) {
        // Schedules are matched by number first. The id filter is tried when that query
        // found nothing.
        DynamicObjectCollection schedules = QueryServiceHelper.query("sch_schedule", "id,job,number",
                new QFilter("number", "in", idornumbers)
                        .toArray());
        if(schedules==null || schedules.isEmpty()){
            schedules = QueryServiceHelper.query("sch_schedule", "id,job,number",
                    new QFilter("id", "in", idornumbers)
                            .toArray());
        }
        // An empty collection skips the loop below but still reaches the zip step.
        if(schedules==null ){
            return;
        }
        List<String> urls = new ArrayList<>(5);
        // Each schedule becomes one .sql file named by its number. The file holds, in order, the
        // schedule row, its _N rows, its job row and the job's task definition and task entries.
        for (DynamicObject schedule : schedules) {
            String scheduleid = schedule.getString("id");
            String number = schedule.getString("number");
            String jobId = schedule.getString("job");

            StringBuilder builder = new StringBuilder();
            // Table names are passed to genSQLScript as entity names, and only element 0, the SQL,
            // is kept.
            builder.append(KsqlHelper.genSQLScript("T_SCH_SCHEDULE", scheduleid).get(0));
            builder.append(KsqlHelper.genSQLScript("T_SCH_SCHEDULE_N", scheduleid).get(0));
            builder.append(KsqlHelper.genSQLScript("T_SCH_JOB", jobId).get(0));

            // The job's taskclassname value serves as the id for both task definition tables.
            DynamicObject job = QueryServiceHelper.queryOne("sch_job", "id,number,taskclassname",
                    new QFilter("id", "=", jobId)
                            .toArray());
            String taskId = job.getString("taskclassname");
            builder.append(KsqlHelper.genSQLScript("T_SCH_TASKDEFINE", taskId).get(0));
            builder.append(KsqlHelper.genSQLScript("T_SCH_TASKDEFENTRY", taskId).get(0));

            String fileName = number + ".sql";
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                    builder.toString().getBytes(StandardCharsets.UTF_8), 5 * 60);
            urls.add(url);

        }
        try {
            // 导出zip文件，页面提示下载文件
            String zipName = "T_SCH_SCHEDULE" + ".zip";
            // All schedules go into one zip named T_SCH_SCHEDULE.zip. Only this step and the view
            // call are inside the try, so failures in the loop reach the caller.
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName,
                    urls.toArray(new String[0]), 5 * 60);
            view.openUrl(zipUrl);
        } catch (Exception e) {
            view.showErrorNotification(e.getMessage());
        }
    }

}

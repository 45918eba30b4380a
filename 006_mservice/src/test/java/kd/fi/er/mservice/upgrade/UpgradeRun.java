package kd.fi.er.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.runner.Runner;

/** Runs an upgrade step through the runner as the host does after a version's scripts; sets up tables for it. */
public final class UpgradeRun {
    private UpgradeRun() {
    }

    /** Runs the step with a store (JSON text, may be null) and returns the runner's output. */
    public static JSONObject run(Class<?> upgrade, String store) {
        JSONObject in = JSON.parseObject("{'kind':'upgrade','params':{'ver':'1.0','iteration':'1','dbKey':'er','sqlFileName':'er.sql'}}");
        if (store != null) {
            in.put("store", JSON.parseObject(store));
        }
        return Runner.run(upgrade.getName(), in);
    }

    /** Runs each statement on the host database (tables are dropped and made again by the caller's statements). */
    public static void sql(String... statements) {
        for (String s : statements) {
            DB.execute(DBRoute.of("er"), s);
        }
    }

    public static Object one(String query) {
        return DB.query(DBRoute.of("er"), query, rs -> rs.next() ? rs.getObject(1) : null);
    }
}

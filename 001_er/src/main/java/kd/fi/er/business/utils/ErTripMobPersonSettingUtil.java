/*
 * Reads the current user's record in er_tripsettingdata through the DAO for that entity, and
 * supplies fourteen localised slogan strings for the mobile trip form. Each getwordArrayN loads
 * its text from the fi-er-formplugin resource bundle by key, passing the Chinese text alongside.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class ErTripMobPersonSettingUtil {

    /**
     * Entity name for the per-user trip settings, used both as the DAO factory key and as the
     * query target.
     */
    private static final String ENTITY_NAME = "er_tripsettingdata";

    public static DynamicObject getPersionSetting() {
        // Filters on the current user's ID, so each user gets only their own setting. The DAO is
        // obtained from ErDaoFactory on every call.
        QFilter qFilter = new QFilter("user", "=", CommonServiceHelper.getCurrentUserID());
        IErDao tripSettingDao = ErDaoFactory.getInstance(ENTITY_NAME);
        return tripSettingDao.queryOne(new QFilter[] {qFilter});
    }

    public static String getwordArray1() {
        // getwordArray1 reads key TripBusinessMobileEdit_0, while getwordArray2 to getwordArray14
        // read the key ending in their own number. No method here reads key _1.
        return ResManager.loadKDString("每个人都是一条河流，每条河都有自己的方向", "TripBusinessMobileEdit_0", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray2() {
        return ResManager.loadKDString("跑下去，天自己会亮", "TripBusinessMobileEdit_2", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray3() {
        return ResManager.loadKDString("哪有什么天生如此，只是我们天天坚持", "TripBusinessMobileEdit_3", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray4() {
        return ResManager.loadKDString("真正的对手，是你最想赢的那个", "TripBusinessMobileEdit_4", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray5() {
        return ResManager.loadKDString("人生没有白走的路，每一步都算数", "TripBusinessMobileEdit_5", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray6() {
        return ResManager.loadKDString("普通的改变，将改变普通", "TripBusinessMobileEdit_6", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray7() {
        return ResManager.loadKDString("去征服，所有不服", "TripBusinessMobileEdit_7", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray8() {
        return ResManager.loadKDString("只看风景，不问脚下", "TripBusinessMobileEdit_8", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray9() {
        return ResManager.loadKDString("只要心中有沙，哪里都是马尔代夫", "TripBusinessMobileEdit_9", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray10() {
        return ResManager.loadKDString("别赶路，去感受路", "TripBusinessMobileEdit_10", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray11() {
        return ResManager.loadKDString("理想就是离乡", "TripBusinessMobileEdit_11", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray12() {
        return ResManager.loadKDString("用实力让情怀落地", "TripBusinessMobileEdit_12", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray13() {
        return ResManager.loadKDString("每个人都是生活的导演", "TripBusinessMobileEdit_13", "fi-er-formplugin", new Object[0]);
    }

    public static String getwordArray14() {
        return ResManager.loadKDString("朝生活卖萌，它就朝你笑", "TripBusinessMobileEdit_14", "fi-er-formplugin", new Object[0]);
    }
}

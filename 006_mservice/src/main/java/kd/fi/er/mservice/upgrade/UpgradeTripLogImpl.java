/*
 * Fills the code columns of t_er_trip_log from the display-name columns for recent rows on the
 * "log" route. Each update matches one provider display name in fserver and writes a fixed code
 * into fservernumber. A last update maps the trip request function name in ffunction to the form
 * number er_tripreqbill. Every update is limited to status 'B' and fopdate at or after a cutoff 15
 * days back.
 */
package kd.fi.er.mservice.upgrade;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class UpgradeTripLogImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        long start = System.currentTimeMillis();
        result.setLog("UpgradeTripUpdate start");
        // The cutoff is derived from the current time with a -15 day offset. A row logged 10 days
        // ago qualifies, while one logged 20 days ago does not.
        Date date = TripCommonUtil.addDayByDate(new Date(), -15);
        // Values are bound in placeholder order: display name first, then the cutoff date.
        Object[] objectp1 = new Object[]{"阿里", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'ALI' where fserver = ? and fstatus = 'B' AND fopdate >= ? ", objectp1);
        Object[] objectp2 = new Object[]{"差旅壹号", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'CHAILVYIHAO' where fserver = ? and fstatus = 'B' AND fopdate >= ? ", objectp2);
        Object[] objectp3 = new Object[]{"高德", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'GAODE' where fserver = ? and  fstatus = 'B' AND fopdate >= ? ", objectp3);
        Object[] objectp4 = new Object[]{"美团商企通", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'MEITUAN_NEW' where fserver = ? and fstatus = 'B' AND  fopdate >= ? ", objectp4);
        // fserver is matched by exact equality. Rows carrying the longer name in objectp4, which
        // starts with this one, are therefore left alone by this update, and the order of the two
        // updates does not matter.
        Object[] objectp5 = new Object[]{"美团", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'MEITUAN' where fserver = ? and  fstatus = 'B' AND fopdate >= ? ", objectp5);
        Object[] objectp6 = new Object[]{"美亚商旅", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'MEIYA' where fserver = ? and fstatus = 'B' AND  fopdate >= ? ", objectp6);
        Object[] objectp7 = new Object[]{"企橙", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'QICHENG' where fserver = ? and  fstatus = 'B' AND fopdate >= ? ", objectp7);
        Object[] objectp8 = new Object[]{"同程", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'TONGCHENG' where fserver = ? and  fstatus = 'B' AND fopdate >= ? ", objectp8);
        Object[] objectp9 = new Object[]{"携程", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set fservernumber = 'XIECHENG' where fserver = ? and  fstatus = 'B' AND fopdate >= ? ", objectp9);

        // Uses the same status and date limits as the provider updates, but matches on ffunction
        // and sets ffunctionnumber.
        Object[] objectp12 = new Object[]{"出差申请单", date};
        DB.update(DBRoute.of("log"), "update t_er_trip_log set ffunctionnumber = 'er_tripreqbill' where ffunction = ? and fstatus = 'B' AND  fopdate >= ? ", objectp12);
        // Replaces the start message with the elapsed milliseconds for all ten updates.
        result.setLog("UpgradeTripUpdate cost: " + (System.currentTimeMillis() - start));
        return result;
    }

}

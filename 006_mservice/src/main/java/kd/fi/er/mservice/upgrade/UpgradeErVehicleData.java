/*
 * Adds vehicle records for each distinct seat-grade attribute that is outside a fixed list and not
 * yet a vehicle number: afterExecuteSqlWithResult collects those codes into a set, then insertData
 * writes one t_er_vehicle row and one zh_CN name row in t_er_vehicle_l for each.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

public class UpgradeErVehicleData implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("start upgrade UpgradeErVehicleData");

        // Skips codes already present as a vehicle number, so rerunning the upgrade inserts
        // nothing for codes handled before.
        String countSql = "select distinct fattribute   from t_er_seatgrade where fattribute  not in ('1','10','2','4','5','7','8','9')  and fattribute not in ( select fnumber from t_er_vehicle ) ";
        Set<String> set = new HashSet<>(4);
        DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    set.add(resultSet.getString("fattribute"));
                }
                return null;
            }
        });
        insertData(set);
        result.setLog("finish UpgradeErVehicleData");
        return result;
    }

    private void insertData(Set<String> attributes) {
        // Nothing to insert when every attribute is already covered.
        if (attributes.size() == 0)
            return;
        // Array index ties each code to the generated id and pk with the same index.
        String[] atts = attributes.toArray(new String[0]);
        int start = 6;
        long[] ids = ORM.create().genLongIds("er_vehicle", attributes.size());
        String[] pks = DBServiceHelper.genStringIds(attributes.size());
        List sql = new ArrayList(attributes.size());
        List sqll = new ArrayList(attributes.size());
        for (int i = 0; i < atts.length; i++) {
            // The generated id is used both as FID and FMASTERID, and the code becomes FNUMBER.
            sql.add(new Object[]{ids[i], ids[i], atts[i]});
            // The localized row reuses the vehicle id and uses the code itself as the display
            // name.
            sqll.add(new Object[]{ids[i], pks[i], atts[i]});
        }
        DB.executeBatch(DBRoute.of("er"), "INSERT INTO t_er_vehicle(FID,FDESCRIPTION,FMASTERID,FSTATUS,FNUMBER,FCREATETIME,FMODIFIERID,FENABLE,FISPRESET,FMODIFYTIME,FTRIPCONTROL,FCREATORID) VALUES (?,' ',?,'C',?,{ts'2018-08-08  18:08:08'},1,'1','0',{ts'2018-8-8  18:08:08'},'2',1);", sql);
        DB.executeBatch(DBRoute.of("er"), "INSERT INTO t_er_vehicle_l(FID,FPKID,FLOCALEID,FNAME) VALUES (?,?,'zh_CN',?); ", sqll);
    }
}

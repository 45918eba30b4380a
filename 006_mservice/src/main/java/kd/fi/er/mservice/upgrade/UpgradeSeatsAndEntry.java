/*
 * Converts the comma-separated seat-grade keys in t_er_tripstdvehicle.fcabin into entry rows and
 * multi-select seat rows. It runs only when the entry table is empty, and then clears the seats
 * table so both tables are rebuilt together. Every standard's id, cabin text and type is read into
 * the instance list. Each key is resolved to a seat-grade enum for the vehicle type. The
 * er_seatgradestd records with those numbers and the type's attribute are then loaded, and one
 * entry row and one seat row are inserted per found record.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.seatstd.AirSeatGradeType;
import kd.fi.er.business.invoicecloud.v2.seatstd.ShipSeatGradeType;
import kd.fi.er.business.invoicecloud.v2.seatstd.TrainSeatGradeType;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;

import org.apache.commons.lang3.StringUtils;

public class UpgradeSeatsAndEntry implements IUpgradeService {
    /**
     * The query handler fills this list and the conversion loop reads it. Each element holds, in
     * order, fid, fcabin and fstandardtype as strings.
     */
    private final ArrayList<String[]> fid_fcabin_fstandardtype = new ArrayList<String[]>();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog(ResManager.loadKDString("升级开始，分录和多选座位等级。", "UpgradeSeatsAndEntry_0", "fi-er-mservice", new Object[0]));
        String checkSql = "SELECT COUNT(*) AS countnum FROM t_er_tripstdvehicle_entry ";
        int count = 0;
        // ✔ 先检查表中是否有数据
        count = DB.query(DBRoute.of("er"), checkSql, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                // COUNT(*) returns one row. The 0 fallback only covers an empty result.
                if (resultSet.next()) {
                    return resultSet.getInt("countnum");
                }
                return 0; // 如果没有记录，返回 0
            }
        });
        // ✔ 如果已有数据，直接返回，不执行升级
        if (count > 0) {
            result.setLog(ResManager.loadKDString("表中有数据，跳过升级。", "UpgradeSeatsAndEntry_Skipped", "fi-er-mservice", new Object[0]));
            return result;
        }
        // ✔ 清空多选座位等级表
        DB.execute(DBRoute.of("er"), "DELETE FROM t_er_tripstdvehicle_seats");

        String selectSql = "select fid,fcabin,fstandardtype from  t_er_tripstdvehicle";
        DB.query(DBRoute.of("er"), selectSql, new ResultSetHandler<Object>() {
            @Override
            public Object handle(ResultSet resultSet) throws Exception {
                while (resultSet.next()) {
                    fid_fcabin_fstandardtype.add(new String[]{resultSet.getString("fid"), resultSet.getString("fcabin"), resultSet.getString("fstandardtype")});
                }
                return null;
            }
        });

        for (String[] row : fid_fcabin_fstandardtype) {
            // fid is read as a string and parsed back to a long for the inserts.
            long fid = Long.parseLong(row[0]);
            String fcabin = row[1];
            String fstandardtype = row[2];
            // A standard with no cabin text has no grades to migrate.
            if (StringUtils.isBlank(fcabin)) {
                continue;
            }
            String attribute = null;
            // Maps vehicle type to the seat-grade attribute code: train "4", air "2", ship "7".
            // Standards of any other type are skipped.
            if (fstandardtype.equals("train")) {
                attribute = "4";
            } else if (fstandardtype.equals("air")) {
                attribute = "2";
            } else if (fstandardtype.equals("ship")) {
                attribute = "7";
            }
            if (attribute == null) {
                continue;
            }
            // Empty pieces, such as the middle one in "1,,3", are ignored. Keys with no matching
            // enum are dropped. The set removes duplicates, so "1,1,3" yields two keys.
            String[] cabinArray = fcabin.split(",");
            Set<String> seatGradeNumber = new HashSet<>();
            for (String number : cabinArray) {
                if (!StringUtils.isEmpty(number)) {
                    if (fstandardtype.equals("train")) {
                        TrainSeatGradeType trainSeatGrade = TripVhcStdChangeUtils.getTrainSeatGradeByKey(number);
                        if (trainSeatGrade != null) {
                            seatGradeNumber.add(trainSeatGrade.getKey());
                        }
                    } else if (fstandardtype.equals("air")) {
                        AirSeatGradeType airSeatGrade = TripVhcStdChangeUtils.getAirSeatGradeByKey(number);
                        if (airSeatGrade != null) {
                            seatGradeNumber.add(airSeatGrade.getKey());
                        }
                    } else if (fstandardtype.equals("ship")) {
                        ShipSeatGradeType shipSeatGrade = TripVhcStdChangeUtils.getShipSeatGradeByKey(number);
                        if (shipSeatGrade != null) {
                            seatGradeNumber.add(shipSeatGrade.getKey());
                        }
                    }
                }
            }
            // Grade numbers alone are not enough; the attribute filter limits the match to the
            // vehicle type's grades.
            QFilter filter = new QFilter("number", "in", seatGradeNumber);
            filter.and(new QFilter("attribute", "=", attribute));
            Map<Object, DynamicObject> seatGradeResult = BusinessDataServiceHelper.loadFromCache("er_seatgradestd"
                    , "id,attribute,number,name", new QFilter[]{filter});
            // If no grade records match, the standard gets no rows.
            if (seatGradeResult.isEmpty()) {
                continue;
            }
            // One id per loaded record is reserved for each table. fseq starts at 1, indexes both
            // arrays at fseq-1, and becomes the entry seq, so three records give seq 1, 2 and 3
            // with ids 0 to 2.
            Set<Object> fseat = seatGradeResult.keySet();
            long[] fentryids = DB.genLongIds("t_er_tripstdvehicle_entry", fseat.size());
            long[] fpkids = DB.genLongIds("t_er_tripstdvehicle_seats", fseat.size());
            int fseq = 1;
            LinkedList<Object[]> entryInsertList = new LinkedList<>();
            LinkedList<Object[]> seatsInsertList = new LinkedList<>();
            for (Object seatGradeId : fseat) {
                entryInsertList.add(new Object[]{fentryids[fseq - 1], fid, fseq, seatGradeId});
                seatsInsertList.add(new Object[]{fpkids[fseq - 1], fid, seatGradeId});
                fseq++;
            }
            // 使用 executeBatch 批量插入
            String inserteSql = "insert into t_er_tripstdvehicle_entry (fentryid,fid,fseq,fseat) values (?,?,?,?)";
            DB.executeBatch(DBRoute.of("er"), inserteSql, entryInsertList);

            String seatsInsertSql = "insert into t_er_tripstdvehicle_seats (fpkid,fid,fbasedataid) values(?,?,?)";
            DB.executeBatch(DBRoute.of("er"), seatsInsertSql, seatsInsertList);
        }
        result.setLog(ResManager.loadKDString("升级结束，分录和多选座位等级。", "UpgradeSeatsAndEntry_1", "fi-er-mservice", new Object[0]));
        return result;
    }
}

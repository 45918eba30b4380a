/*
 * Picks which itinerary entry of a travel request a booked order belongs to. match handles the
 * empty and single-entry cases itself. Otherwise it asks subclasses for three candidate maps (both
 * cities, either city, date) and builds a fourth from the traveler, each keyed by entry primary
 * key. getMatchedTripId ranks these candidates, and the first entry is the fallback when none
 * qualifies. Subclasses supply the order-specific fields and comparisons and reuse the helpers
 * that normalise city names and format dates.
 */
package kd.fi.er.business.trip.util.order.gettripid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class GetOrderBillTripId {
    private static final Log logger = LogFactory.getLog(GetOrderBillTripId.class);

    /**
     * 获得订单行程Id
     *
     * @param orderBill 订单
     * @param tripColl 出差申请单行程
     */
    public Object match(DynamicObject orderBill, DynamicObjectCollection tripColl) {
        // Only an empty or missing itinerary yields null; every other path returns some entry's
        // key.
        if (tripColl == null || tripColl.size() == 0) {
            logger.info("商旅集成,匹配行程tripid,出差申请单号行程分录为空,出差单号:" + orderBill.getString("oabillnum"));
            return null;
        }
        // With a single entry there is nothing to choose between, so no matching or logging is
        // done.
        if(tripColl.size() == 1){
            return tripColl.get(0).getPkValue();
        }
        // Each map holds the primary keys of the entries that passed one criterion; a null or
        // empty map means no candidates for that criterion.
        Map<Object,Object> matchAllCityMapping = (Map) matchAllCity(orderBill,tripColl);
        Map<Object,Object> locationTripMapping = (Map) matchCity(orderBill,tripColl);
        Map<Object,Object> dateTripMapping = (Map) matchDate(orderBill,tripColl);
        Map<Object,Object> userTripMapping = matchTraveler(orderBill,tripColl);
        Object pk = getMatchedTripId(locationTripMapping,dateTripMapping,userTripMapping,matchAllCityMapping);
        // No criterion produced a candidate, so the first itinerary entry is used.
        if(pk == null){
            pk = tripColl.get(0).getPkValue();
        }
        return pk;
    }

    /**
     * Ranks candidates. When the traveler matched some entries, only those are considered.
     * Otherwise it prefers the both-cities map, then the either-city map, then the date map, and
     * in each case an entry that also matches the date wins. Returns null only when every map is
     * empty.
     */
    private Object getMatchedTripId(Map<Object,Object> locationTripMapping, Map<Object,Object> dateTripMapping, Map<Object,Object> userTripMapping,Map<Object,Object> allCityMapping){
        Object result=null;
        if(userTripMapping == null || userTripMapping.size() == 0){
            if(allCityMapping != null && allCityMapping.size()>0){
                //存储tripid、同时匹配城市、日期结果tripid、最后tripid
                Object[] tripId=new Object[2];

                // Iterates in map order, not itinerary order. It keeps the first key seen as a
                // fallback and stops at the first key that also appears in the date map.
                for(Map.Entry<Object,Object> entry:allCityMapping.entrySet()) {
                    if(tripId[0] !=null){
                        break;
                    }
                    Object tempTripId=entry.getKey();
                    if(tempTripId==null){
                        continue;
                    }
                    if(tripId[1]==null){
                        tripId[1]=tempTripId;
                    }
                    if(dateTripMapping!=null && dateTripMapping.get(tempTripId)!=null){
                        tripId[0]=tempTripId;
                    }
                }
                result=(tripId[0]!=null)?tripId[0]:tripId[1];
                return result;
            }else if(locationTripMapping != null && locationTripMapping.size()>0){
                //存储tripid、匹配城市结果tripid、最后tripid
                Object[] tripId=new Object[2];
                for(Map.Entry<Object,Object> entry:locationTripMapping.entrySet()) {
                    if(tripId[0] !=null){
                        break;
                    }
                    Object tempTripId=entry.getKey();
                    if(tempTripId==null){
                        continue;
                    }
                    if(tripId[1]==null){
                        tripId[1]=tempTripId;
                    }
                    if(dateTripMapping!=null && dateTripMapping.get(tempTripId)!=null){
                        tripId[0]=tempTripId;
                    }
                }
                result=(tripId[0]!=null)?tripId[0]:tripId[1];
                return result;
            }else if(dateTripMapping != null && dateTripMapping.size()>0){
                // The first pass stores the first key and the second pass returns it, so the
                // result is the first key in iteration order.
                for(Map.Entry<Object,Object> entry:dateTripMapping.entrySet()) {
                    if(result!=null){
                        return result;
                    }
                    result=entry.getKey();
                }
                return result;
            }
        }else{
            //存储tripid、同时匹配城市、日期结果tripid、使用人匹配结果Tripid、匹配城市结果tripid、匹配日期结果tripid、最后tripid
            Object[] tripId=new Object[6];
            // Slots hold, in priority order: both cities and date, either city and date, both
            // cities, either city, date, and the first traveler entry. A slot-0 hit ends the scan
            // because nothing can outrank it.
            for(Map.Entry<Object,Object> entry:userTripMapping.entrySet()) {
                if(tripId[0] !=null){
                    break;
                }
                Object tempTripId =entry.getKey();
                if(tempTripId==null){
                    continue;
                }
                if(tripId[5]==null){
                    tripId[5]=tempTripId;
                }
                //判断城市
                if(allCityMapping!=null&&allCityMapping.get(tempTripId)!=null&&dateTripMapping!=null&&dateTripMapping.get(tempTripId)!=null){
                  tripId[0]=tempTripId;
                }else if(tripId[1] == null&&locationTripMapping!=null&&locationTripMapping.get(tempTripId)!=null&&dateTripMapping!=null&&dateTripMapping.get(tempTripId)!=null){
                    tripId[1]=tempTripId;
                }else if(tripId[2]==null&&allCityMapping!=null&&allCityMapping.get(tempTripId)!=null){
                    tripId[2]=tempTripId;
                }else if(tripId[3]==null&&locationTripMapping!=null&&locationTripMapping.get(tempTripId)!=null){
                    tripId[3]=tempTripId;
                }else if(tripId[4]==null&&dateTripMapping!=null&&dateTripMapping.get(tempTripId)!=null){
                    tripId[4]=tempTripId;
                }
            }
            // Example: the traveler matched A and B, where A matches only the date and B only the
            // departure city. B fills slot 3 and A fills slot 4, so B is returned.
            result=(tripId[0]!=null)?tripId[0]:
                    (tripId[1]!=null)?tripId[1]:
                            (tripId[2]!=null)?tripId[2]:
                                    (tripId[3]!=null)?tripId[3]:
                                            (tripId[4]!=null)?tripId[4]:
                                                    tripId[5];
            return result;
        }
        // Reached only when no traveler matched and all three other maps are empty.
        return result;
    }
    /**
     * 匹配城市
     */
    protected abstract Object matchCity(DynamicObject bizBill, DynamicObjectCollection tripColl);

    /**
     * 匹配时间
     */
    protected abstract Object matchDate(DynamicObject bizBill, DynamicObjectCollection tripColl);


    /**
     * 匹配出行人
     */
    protected Map<Object,Object> matchTraveler(DynamicObject bizBill, DynamicObjectCollection tripColl){
        // The order field is chosen by getTravelerPropName, so subclasses can read a different
        // property.
        Object user = bizBill.get(getTravelerPropName());
        if (user == null || tripColl == null || tripColl.size() == 0) {
            return null;
        }

        // The traveler is normalised to a primary key. A String is parsed with Long.valueOf, so
        // non-numeric text throws NumberFormatException. Any other type returns null, which the
        // ranking treats like no traveler match.
        Object userPkValue;
        if (user instanceof DynamicObject) {
            userPkValue = ((DynamicObject) user).getPkValue();
        } else if (user instanceof Long) {
            userPkValue = user;
        } else if (user instanceof String) {
            userPkValue = Long.valueOf(user.toString());
        } else {
            return null;
        }
        // pk keeps only the last matched key, and it is used just to log success or failure.
        Object pk = null;
        Map<Object,Object> result=new HashMap<>();
        for (DynamicObject trip : tripColl) {
            if (isContainsTraver(userPkValue, trip)) {
                pk = trip.getPkValue();
                result.put(pk,pk);
            }
        }

        logger.info(String.format("商旅集成,匹配行程tripid,订单[oabillnum=%s, 使用人=%s], 匹配使用人[%s]",
                bizBill.getString("oabillnum"), userPkValue, pk == null ? "失败" : "成功"));
        return result;
    }

    protected String getTravelerPropName() {
        return "sourcetravelerid";
    }

    /**
     * Scans the entry's travelers rows and compares the user key with each row's fbasedataid_id
     * read as a long.
     */
    private boolean isContainsTraver(Object userPkValue, DynamicObject trip) {
        DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
        for (int i = 0; i < travelers.size(); i++) {
            if (userPkValue.equals(travelers.get(i).getLong("fbasedataid_id"))) {
                return true;
            }
        }
        return false;
    }

    protected String getFromCityByTrip(DynamicObject trip) {
        // Null when the entry has no departure city set; otherwise the name is passed through
        // fixCity.
        return trip.get("from") == null ? null : fixCity(trip.getString("from.name"));
    }

    protected String getToCityByTrip(DynamicObject trip) {
        return trip.get("to") == null ? null : fixCity(trip.getString("to.name"));
    }

    protected String getStartDateByTrip(DynamicObject trip) {
        return trip.getDate("startdate") == null ? null : date2Str(trip.getDate("startdate"));
    }

    protected String getEndDateByTrip(DynamicObject trip) {
        return trip.getDate("enddate") == null ? null : date2Str(trip.getDate("enddate"));
    }

    /**
     * A new formatter is built per call because SimpleDateFormat instances are not thread-safe.
     * The yyyy-MM-dd strings sort chronologically, which the subclasses rely on when they compare
     * them.
     */
    protected String date2Str(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Turns null into an empty string and strips administrative suffixes so that differently
     * written names compare equal. With the default texts, "杭州市" becomes "杭州". The suffixes come
     * from ResManager, and replaceAll treats each one as a regular expression.
     */
    protected String fixCity(String cityname) {
        if(cityname == null) {
            return "";
        }
        return cityname
                .replaceAll(ResManager.loadKDString("市", "EGetOrderBillTripId_0",
                        "fi-er-business", new Object[0]), "")
                .replaceAll(ResManager.loadKDString("区", "EGetOrderBillTripId_1",
                        "fi-er-business", new Object[0]), "")
                .replaceAll(ResManager.loadKDString("县", "EGetOrderBillTripId_2",
                        "fi-er-business", new Object[0]), "")
                .replaceAll(ResManager.loadKDString("自治区", "EGetOrderBillTripId_3",
                        "fi-er-business", new Object[0]), "");
    }
    /**
     * 匹配所有城市
     */
    protected abstract Object matchAllCity(DynamicObject orderBill, DynamicObjectCollection tripColl);

}

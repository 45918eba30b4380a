/*
 * Ranks car orders by distance and keeps the top 50. Each entry in dataMap's "filterSummaryTag"
 * set is a "$"-separated summary string. Orders whose amount equals the initial order amount, or
 * that fail the field-count checks, are skipped; the remaining distance, name, order number and
 * city are collected, sorted and numbered. The result is a JSON object whose "others" array holds
 * the rows, and any exception yields an empty array instead.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 用车里程排名
 *
 */
public class TripVehicleDistanceRankDataProcessHandle extends TripVehicleDistanceSpreadDataProcessHandle {
    private static final Log logger = LogFactory.getLog(TripVehicleDistanceRankDataProcessHandle.class);

    public TripVehicleDistanceRankDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    /**
     * 处理排名数据指标
     *
     * @param dbCache
     * @return
     */
    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache dbCache) {
        try {

            Set<String> filterOrderSummaryTag = (Set<String>) dataMap.get("filterSummaryTag");
            // Sized to the tag count, which is the most rows that can be produced.
            List<FourTuple<BigDecimal, String, String, String>> dataList = new ArrayList<>(filterOrderSummaryTag.size());

            for (String summaryTag : filterOrderSummaryTag) {

                // "$" is a regex metacharacter, so it is escaped; field 1 holds the order amount
                // and field 10 the distance.
                String[] split = summaryTag.split("\\$");
                if (!TripBoardsUtil.isIndexValid(split, 1)) {
                    continue;
                }
                String totalAmount = split[1];
                //排除金额为初始值的订单
                if (new BigDecimal(totalAmount).compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                    continue;
                }

                // Checked only after the amount filter, because fields 6 to 10 are read only for
                // orders that are kept.
                if (!TripBoardsUtil.isIndexValid(split, 10)) {
                    continue;
                }

                String distance = split[10];
                String name = split[6];
                String orderNum = split[7];
                String cityName = split[8];
                // item1 is the distance used for sorting; the name, order number and city are
                // carried along with it.
                dataList.add(new FourTuple(new BigDecimal(distance), name, orderNum,cityName));
            }

            // Comparing itemJ to itemI sorts by distance in descending order, and limit keeps at
            // most 50, so 80 valid orders give ranks 1 to 50.
            List<FourTuple<BigDecimal, String, String, String>> top50 = dataList.stream().sorted((itemI, itemJ) -> itemJ.item1.compareTo(itemI.item1)).limit(50).collect(Collectors.toList());
            JSONArray returnArray = new JSONArray();
            int rank = 0;

            for (FourTuple<BigDecimal, String, String, String> fourTuple : top50) {
                JSONObject cityData = new JSONObject();
                String userName = fourTuple.item2;
                String cityName = fourTuple.item4;
                BigDecimal distance = fourTuple.item1;
                String orderNum = fourTuple.item3;
                // Ranks start at 1 and are consecutive, so equal distances get different ranks in
                // the order the sort leaves them.
                rank++;
                cityData.put("rank",rank);
                cityData.put("cityName",cityName);
                cityData.put("distance",distance);
                cityData.put("userName",userName);
                cityData.put("orderNum",orderNum);
                returnArray.add(cityData);
            }

            JSONObject returnJson = new JSONObject();
            returnJson.put("others",returnArray);

            setDataResult(returnJson);
        } catch (Exception ex) {
            // The error is logged, and the same "others" shape is returned empty so the page can
            // still render it.
            logger.error("里程排名报错:", ex);
            JSONObject returnJson = new JSONObject();
            returnJson.put("others",new JSONArray());
            setDataResult(returnJson);
        }
        return this.getDataResult();
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Boolean isNeedDB() {
        // Data comes only from the summary tags in dataMap.
        return Boolean.FALSE;
    }
}

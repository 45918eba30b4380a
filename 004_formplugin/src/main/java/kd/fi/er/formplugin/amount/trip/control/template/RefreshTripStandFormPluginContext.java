/*
 * Re-matches the trip standards for a detail row through the control service chosen by its expense
 * item's attribute. The result goes into the field used by that service type: a JSON map of
 * standard ids for amount mode, or an array of standard primary keys for vehicle control. The
 * service's two-part description then fills the visible description and its tag. A row whose
 * attribute has no service is instead cleared of all standard, amount and over-standard data.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.imp.AmountModeControlServiceImp;
import kd.fi.er.business.tripstd.v2.imp.VehicleControlServiceImp;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 功能描述： 重新匹配用户标准
 */
@SuppressWarnings("unused")
public class RefreshTripStandFormPluginContext extends AbstractTripBillStructTemplateContext {

    private static Log logger = LogFactory.getLog(RefreshTripStandFormPluginContext.class);

    public RefreshTripStandFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        DynamicObject entry = null;
        try {
            entry = getModel().getEntryRowEntity("entryentity", detailEntryIndex, tripEntryIndex);
        }catch (Exception e){
            // A failed read leaves entry null, which refreshTripStand treats as nothing to do.
            logger.warn("getEntryRowEntity error,{},{}", tripEntryIndex, detailEntryIndex);
        }
        refreshTripStand(detailEntryIndex, tripEntryIndex, entry);
    }

    private void refreshTripStand(int detailEntryIndex, int tripEntryIndex, DynamicObject entry) {
        if (entry == null) {
            return;
        }
        DynamicObject tripExpenseItem = entry.getDynamicObject("expenseitem");
        if (tripExpenseItem != null) {
            // 控制模式
            ITripStandControlService tripStandControlService = TripStandControlServiceFactory.getInstance(tripExpenseItem.getString("attribute"));
            if (tripStandControlService != null) {
                // 转换行占位对象
                DetailEntryDynamicObjectWrapper entryWrapper = new DetailEntryDynamicObjectWrapper(entry);

                // 业务逻辑
                Map<Long, DynamicObject> tripStandMap = tripStandControlService.matchingTripStands(entryWrapper);
                // A null match result leaves every field as it was, unlike a missing service,
                // which clears the row.
                if (tripStandMap != null) {
                    // 按控制服务类型填充标准字段
                    // 方式1
                    if (tripStandControlService instanceof AmountModeControlServiceImp) {
                        getModel().setValue("accstandjson",
                                convertTripStandMapToJson(tripStandMap),
                                detailEntryIndex, tripEntryIndex);
                        // Each mode clears the other mode's field so that only one holds data.
                        // Amount mode sets vehstands to null, while vehicle mode sets accstandjson
                        // to an empty string.
                        getModel().setValue("vehstands", null, detailEntryIndex, tripEntryIndex);
                    } else
                    // 方式2
                    if (tripStandControlService instanceof VehicleControlServiceImp) {
                        // Null standards are dropped, so a map of three entries with one null
                        // yields a two-element array of primary keys.
                        getModel().setValue("vehstands",
                                tripStandMap.values().stream().filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray(),
                                detailEntryIndex, tripEntryIndex);
                        getModel().setValue("accstandjson", "", detailEntryIndex, tripEntryIndex);
                    }
                    // 计算用户标准描述
                    String[] tripStandDesc = tripStandControlService.getTripStandDesc(tripStandMap);
                    getModel().setValue("tripstanddesc", tripStandDesc[0], detailEntryIndex, tripEntryIndex);
                    getModel().setValue("tripstanddesc_tag", tripStandDesc[1], detailEntryIndex, tripEntryIndex);
                }
            } else {
                // clear
                clearTripStandInfo(detailEntryIndex, tripEntryIndex);
            }
        }
    }

    /**
     * Builds the amount-mode JSON by mapping each key to its standard's primary key, writing a
     * null standard as 0. Example: {7: standard with key 101, 8: null} becomes {"7":101,"8":0},
     * since Jackson writes map keys as strings. An empty map, or a serialization error (which is
     * logged), gives "{}".
     */
    private Object convertTripStandMapToJson(Map<Long, DynamicObject> tripStandMap) {
        if (tripStandMap == null || tripStandMap.isEmpty()) {
            return "{}";
        }
        Map<Long, Object> jsonMap = Maps.newHashMapWithExpectedSize(tripStandMap.size());
        tripStandMap.forEach((key, value) -> {
            jsonMap.put(key, value == null ? Long.valueOf(0L) : value.getPkValue());
        });
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(jsonMap);
        } catch (JsonProcessingException e) {
            logger.error("tripstandMap convert failed", e);
            return "{}";
        }
    }

    /**
     * Resets every standard-derived value on the row: both standard fields, the seat grade and the
     * descriptions. It also sets controlamt and curcontrolamt to zero and isover to "0". Because
     * it is public, callers outside the refresh can use it to wipe a row.
     */
    public void clearTripStandInfo(int detailEntryIndex, int tripEntryIndex) {
        getModel().setValue("accstandjson", null, detailEntryIndex, tripEntryIndex);
        getModel().setValue("vehstands", null, detailEntryIndex, tripEntryIndex);
        // 机票座位等级
        getModel().setValue("stdseatgrade", null, detailEntryIndex, tripEntryIndex);

        getModel().setValue("tripstanddesc", "", detailEntryIndex, tripEntryIndex);
        getModel().setValue("tripstanddesc_tag", "", detailEntryIndex, tripEntryIndex);
        // 控制金额
        getModel().setValue("controlamt", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
        // 实际占用
        getModel().setValue("curcontrolamt", BigDecimal.ZERO, detailEntryIndex, tripEntryIndex);
        // 是否超标
        getModel().setValue("isover", "0", detailEntryIndex, tripEntryIndex);
    }
}

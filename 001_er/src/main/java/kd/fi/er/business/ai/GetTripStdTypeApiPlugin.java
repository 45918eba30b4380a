/*
 * Replies to an AI command with a selection prompt offering four travel standard types: airplane,
 * train, accommodation and subsidy. Each item's value is one of the attribute constants that
 * GetTripStdByTypeApiPlugin compares its tripStdType parameter against, and its label is a
 * localized name. The result is always marked successful, and the time spent is logged at the end.
 */
package kd.fi.er.business.ai;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.SelectsModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

public class GetTripStdTypeApiPlugin extends AbstractBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(GetTripStdTypeApiPlugin.class);

    @Override
    public void doAICommand(AICommandEvent e) {
        // 记录方法开始执行时间
        long startTime = System.currentTimeMillis();
        // The prompt text and the item list are wrapped into a selects response, which becomes the
        // result data.
        SelectsModel selects = new SelectsModel(ResManager.loadKDString("请您选择其中一项差旅标准。", "GetTripStdTypeApiPlugin_0", "fi-er-business", new Object[0]), getStdTypeList());
        ResponseModel response = ResponseModel.createSelectsResponse(selects);
        ApiResult ret = new ApiResult();
        ret.setData(response);
        ret.setSuccess(true);
        e.setResult(ret);
        // 记录方法执行结束时间，并打印出来
        long endTime = System.currentTimeMillis();
        logger.info("結束获取差旅标准类型 doAICommand 方法，总共执行时间：{}", endTime - startTime);
    }


    /**
     * 获取差旅标准类型
     */
    private List<SelectsModel.SelectItem> getStdTypeList() {
        // Items are added in a fixed order, and that order is what SelectsModel receives.
        List<SelectsModel.SelectItem> result = new ArrayList<>();
        result.add(new SelectsModel.SelectItem(ErTripExpenseItemConstant.Attribute.AirPlane.getValue(), ResManager.loadKDString("飞机", "GetTripStdTypeApiPlugin_1", "fi-er-business", new Object[0])));
        result.add(new SelectsModel.SelectItem(ErTripExpenseItemConstant.Attribute.Train.getValue(), ResManager.loadKDString("火车", "GetTripStdTypeApiPlugin_2", "fi-er-business", new Object[0])));
        result.add(new SelectsModel.SelectItem(ErTripExpenseItemConstant.Attribute.Accommodation.getValue(), ResManager.loadKDString("住宿", "GetTripStdTypeApiPlugin_3", "fi-er-business", new Object[0])));
        result.add(new SelectsModel.SelectItem(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), ResManager.loadKDString("补助", "GetTripStdTypeApiPlugin_4", "fi-er-business", new Object[0])));
        return result;
    }
}

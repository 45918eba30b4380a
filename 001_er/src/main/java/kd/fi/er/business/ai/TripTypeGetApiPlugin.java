/*
 * Answers an AI command with a selection list of the enabled trip types. It queries er_triptype
 * rows where enable = 1 and builds a map from name to id. Each pair then becomes a select item
 * under a fixed prompt, and the result is always returned as a success.
 */
package kd.fi.er.business.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.SelectsModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TripTypeGetApiPlugin extends AbstractBillWebApiPlugin {

    private Log logger = LogFactory.getLog(TripTypeGetApiPlugin.class);
    @Override
    public void doAICommand(AICommandEvent e) {
        long startTime = System.currentTimeMillis();

        Map<String, String> tripTypes = this.getTripType();
        ApiResult ret = new ApiResult();
        List<SelectsModel.SelectItem> items = new ArrayList<>(tripTypes.size());

        // Each item gets the trip type name as its first argument and the id as its second.
        // Because the map is a HashMap, items do not follow the query's row order.
        for (Map.Entry<String, String> entry : tripTypes.entrySet()) {
            SelectsModel.SelectItem item = new SelectsModel.SelectItem(entry.getKey(), entry.getValue());
            items.add(item);
        }
        SelectsModel selects = new SelectsModel(
            ResManager.loadKDString("出差类型如下。", "TripTypeGetApiPlugin_0", "fi-er-business", new Object[0]), items);
        ResponseModel response = ResponseModel.createSelectsResponse(selects);
        ret.setData(response);
        ret.setSuccess(true);
        e.setResult(ret);

        logger.info("結束doAICommand方法，总共执行时间：" + (System.currentTimeMillis() - startTime));
    }
    private Map<String, String> getTripType() {
        Map<String, String> tripType = new HashMap<>();
        String selectFields = "id,name,number";
        DynamicObjectCollection tripTypes = QueryServiceHelper.query("er_triptype", selectFields,
                new QFilter[] {new QFilter("enable", "=", Integer.valueOf(1)) });
        Iterator it = tripTypes.iterator();
        while (it.hasNext()) {
            DynamicObject tripTypeRow = (DynamicObject)it.next();
            // The map is keyed by name, so when two enabled types share a name, only the later
            // row's id is kept.
            tripType.put(tripTypeRow.getString("name"), tripTypeRow.getString("id"));
        }
        logger.info("getTripType方法执行完毕，结果:" + tripType);
        return tripType;
    }
}

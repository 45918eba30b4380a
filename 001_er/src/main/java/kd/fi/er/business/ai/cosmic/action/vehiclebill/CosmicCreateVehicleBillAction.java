/*
 * Creates and saves a daily vehicle bill from fields supplied by the assistant. invokeAction
 * converts params to a JSON field map and opens a new-bill view. It copies each key that names a
 * property of the bill into the model, handling it according to the property type, and then runs
 * the save operation. On success it returns the new bill id with mobile and PC open URLs and calls
 * writebackLicGroupAssign. On failure it returns the first error message. The view is closed in
 * both branches.
 */
package kd.fi.er.business.ai.cosmic.action.vehiclebill;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

public class CosmicCreateVehicleBillAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicCreateVehicleBillAction.class);

    @Override
    public Map<String, String> invokeAction(String billFormId, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(16);

        JSONObject billInfo = ErAIUtils.convertBillInfo(returnParams, params);
        // A null result means conversion failed, and returnParams is returned as convertBillInfo
        // left it.
        if (billInfo == null){
            return returnParams;
        }


        IFormView addView = ErAIUtils.getAddView("er_dailyvehiclebill");
        IDataModel model = addView.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        for (Map.Entry<String, Object> entry : billInfo.entrySet()) {
            String key = entry.getKey();
            Object entryValue = entry.getValue();
            // Keys that are not properties of the bill's data entity are ignored.
            if (!dataEntity.containsProperty(key)){
                continue;
            }

            IDataEntityProperty property = model.getProperty(key);
            // Text and combo values are set as given. Property types not matched by any branch are
            // skipped.
            if (property instanceof TextProp){
                model.setValue(key,entryValue);
            }else if (property instanceof BasedataProp){
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                // Base data is matched by number or name and the first match is used. With no
                // match the field is left unchanged.
                DynamicObject[] matches = BusinessDataServiceHelper.load(baseEntityId, "id",
                        new QFilter[]{
                                new QFilter("number", "=", entryValue).or(new QFilter("name","=",entryValue))
                });
                if (matches != null && matches.length > 0){
                    model.setValue(key,matches[0]);
                }
            }else if (property instanceof DateTimeProp && entryValue instanceof String){
                Date date = TripCommonUtil.strToDate((String) entryValue, "yyyy-MM-dd");
                if ("startdate".equals(key)){
                    model.setValue("enddate", date);
                }
                model.setValue(key,date);
            }else if (property instanceof ComboProp){
                model.setValue(key,entryValue);
            }

        }

        OperationResult save = addView.invokeOperation("save");
        if (save.isSuccess()){
            // The primary key is read from the model after a successful save, before the view is
            // closed.
            String billId = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
            addView.close();
            HashMap<String, Object> urlParams = new HashMap<>(16);
            Map<String, Object> customParams = new HashMap<>(16);
            // cycleNumber is passed through customParams into both the mobile and PC URLs.
            String cycleNumber = params.get("cycleNumber");
            customParams.put("cycleNumber", cycleNumber);
            urlParams.put("customParams", customParams);
            returnParams.put("billId", billId);
            returnParams.put("appBillUrl", ErAIUtils.getCosmicAPPUrl("er_dailyvehiclebill_mob", "exp", billId, urlParams));
            returnParams.put("pcCosmicOpenUrl", ErAIUtils.getPcCosmicOpenUrl("er_dailyvehiclebill", "exp", billId, urlParams));
            ErAIUtils.writebackLicGroupAssign();
        }else {
            // Only the first error or validation message is returned. If the list is empty, no
            // errorMsg is set.
            List<IOperateInfo> allErrorOrValidateInfo = save.getAllErrorOrValidateInfo();
            if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()){
                returnParams.put("errorMsg", allErrorOrValidateInfo.get(0).getMessage());
            }
            addView.close();
        }

        return returnParams;
    }
}

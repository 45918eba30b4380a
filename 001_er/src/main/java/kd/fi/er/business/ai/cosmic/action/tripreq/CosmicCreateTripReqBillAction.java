/*
 * Creates and saves a travel request bill from a JSON description of the bill carried in the
 * action parameters. invokeAction converts the parameters with ErAIUtils, opens a new
 * er_tripreqbill view, and fills it in order: a default trip type, then header fields, then one
 * entry row per element of each JSON array. After filling, it derives trip days per row through
 * setTripDays and runs a save-style operation. On success it stores an AI log record and returns
 * the bill id plus mobile and PC open URLs; on failure it returns the first error message. The
 * view is closed on success, on failure and on exception.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class CosmicCreateTripReqBillAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicCreateTripReqBillAction.class);
    /**
     * Passed unchanged as the second argument to both URL builders, next to the bill id.
     */
    private static final String TRA = "tra";
    /**
     * Parameter key whose value is forwarded to the opened page as cosmicRootPageId.
     */
    private static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info("invokeAction入参 action:{},params:{}", action, JSON.toJSONString(params));

        long start = System.currentTimeMillis();
        // Handed to convertBillInfo; when that call returns null, this map is returned in whatever
        // state the call left it.
        Map<String, String> returnParams = new HashMap<>(16);
        // Declared outside the try so the catch block can close a view that was already opened.
        IFormView addView = null;
        try {
            JSONObject billInfo = ErAIUtils.convertBillInfo(returnParams, params);
            if (billInfo == null) {
                return returnParams;
            }
            logger.info("CosmicCreateTripReqBill，创建view前耗时：{}", System.currentTimeMillis() - start);
            //创建单据新增页面
            addView = ErAIUtils.getAddView("er_tripreqbill");
            IDataModel model = addView.getModel();
            logger.info("CosmicCreateTripReqBill，创建view后耗时：{}", System.currentTimeMillis() - start);
            // 赋值行程信息
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
            // Row type of tripentry; below it decides which field keys are accepted for every JSON
            // array, whatever entry the array targets.
            DynamicObjectType entryType = tripEntry.getDynamicObjectType();

            // A default trip type is looked up only when the description gives none and the new
            // bill already has a company.
            if (StringUtils.isBlank(billInfo.getString("triptype"))) {
                // 出差类型为空时，取公司下启用的默认出差类型
                DynamicObject company = dataEntity.getDynamicObject("company");
                if (company != null) {
                    // 过滤条件：公司可用的基础资料、默认、启用
                    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("er_triptype", ErCommonUtils.getPk(company));
                    qFilter = qFilter.and(new QFilter("default", "=", Boolean.TRUE));
                    qFilter = qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
                    DynamicObject[] defaultTripTypes = BusinessDataServiceHelper.load("er_triptype",
                            "id,name,number,createorg,default", new QFilter[]{qFilter});
                    // Several records can match; the first one returned is used, and with no match
                    // triptype stays empty.
                    if (defaultTripTypes != null && defaultTripTypes.length > 0) {
                        model.setValue("triptype", defaultTripTypes[0]);
                    }
                }
            }

            // Read once, after the default trip type but before the description is applied. New
            // trip rows therefore get these values even if the description later sets costdept,
            // costcompany or currency on the header.
            Object costDept = model.getValue("costdept");
            Object costCompany = model.getValue("costcompany");
            Object currency = model.getValue("currency");

            for (Map.Entry<String, Object> entry : billInfo.entrySet()) {
                String key = entry.getKey();
                Object entryValue = entry.getValue();
                // Only String values for properties the bill has are used here: text fields are
                // set directly, and base data is resolved by lookup. Values of other types, and
                // other property kinds such as dates, are ignored at header level.
                if (dataEntity.containsProperty(key) && entryValue instanceof String) {
                    String value = (String) entryValue;
                    IDataEntityProperty property = model.getProperty(key);
                    if (property instanceof TextProp) {
                        model.setValue(key, entryValue);
                    } else if (property instanceof BasedataProp) {
                        //按编码或名称查找基础资料
                        String baseEntityId = ((BasedataProp) property).getBaseEntityId();

                        // Matches on number or name, and the first hit wins. With no hit the field
                        // keeps its current value.
                        DynamicObject[] matches = BusinessDataServiceHelper.load(baseEntityId, "id",
                                new QFilter[]{new QFilter("number", "=", value).or(new QFilter("name", "=", value))});
                        if (matches != null && matches.length > 0) {
                            model.setValue(key, matches[0]);
                        }
                    }
                } else if (entryValue instanceof JSONArray) {
                    JSONArray entryArray = (JSONArray) entryValue;
                    if (model.getProperty(key) == null) {
                        continue;
                    }
                    for (int i = 0; i < entryArray.size(); i++) {
                        //key对应的是分录实体名称
                        int row = model.createNewEntryRow(key);
                        // Trip rows are seeded from the header and get the applier as the only
                        // traveler. These values are set before the element's own fields, so
                        // explicit fields in the JSON can overwrite them.
                        if ("tripentry".equals(key)) {
                            model.setValue("entrycostdept", costDept, row);
                            model.setValue("entrycostcompany", costCompany, row);
                            model.setValue("tripcurrency", currency, row);


                            // 出行人带入同申请人id
                            Object applier = model.getValue("applier");
                            Long[] applierIds = new Long[1];
                            applierIds[0] = ErCommonUtils.getPk(applier);
                            model.setValue("travelers", applierIds, row);
                        }

                        JSONObject jsonObject = entryArray.getJSONObject(i);
                        for (Map.Entry<String, Object> fieldEntry : jsonObject.entrySet()) {
                            String fieldKey = fieldEntry.getKey();
                            Object fieldValue = fieldEntry.getValue();

                            // Non-string values and keys missing from the trip row type are
                            // ignored.
                            if (entryType.getProperty(fieldKey) != null && fieldValue instanceof String) {
                                String value = (String) fieldValue;
                                IDataEntityProperty property = model.getProperty(fieldKey);
                                if (property instanceof TextProp) {
                                    model.setValue(fieldKey, value, row);
                                } else if (property instanceof BasedataProp) {
                                    // from和to转为对应的城市基础资料
                                    if ("from".equals(fieldKey) || "to".equals(fieldKey)) {
                                        model.setValue(fieldKey, ErAIUtils.getCity(value), row);
                                        continue;
                                    }

                                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();

                                    DynamicObject[] matches = BusinessDataServiceHelper.load(baseEntityId, "id",
                                            new QFilter[]{new QFilter("number", "=", value).or(new QFilter("name", "=", value))});
                                    if (matches != null && matches.length > 0) {
                                        model.setValue(fieldKey, matches[0], row);
                                    }
                                } else if (property instanceof DateTimeProp) {
                                    // 行程表体的开始日期和截止日期
                                    Date date = TripCommonUtil.strToDate(value, "yyyy-MM-dd");
                                    model.setValue(fieldKey, date, row);
                                }
                            }
                        }
                    }
                }
            }

            // Runs after all rows are filled, so dates coming from the description are already
            // present.
            setTripDays(tripEntry);

            model.setValue("origin", 4);

            // 计算弹窗高度
            int height = 300 + 200 * model.getEntryRowCount("tripentry");

            logger.info("CosmicCreateTripReqBill，保存前耗时：{}", System.currentTimeMillis() - start);

            // Defaults to save; the caller may name another operation through opKey.
            String opKey = "save";
            if (params.get("opKey") != null) {
                opKey = params.get("opKey");
            }
            OperationResult submit = addView.invokeOperation(opKey);
            if (submit.isSuccess()) {
                logger.info("CosmicCreateTripReqBill，保存后耗时：{}", System.currentTimeMillis() - start);

                // Read after the operation so it reflects the bill that was just processed.
                String billId = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));

                String billno = model.getValue("billno") != null ? model.getValue("billno").toString() : "";

                // An absent session id becomes an empty string for the log; customParams below
                // keeps it as null.
                String sessionid = params.get("gaiChatSessionId") != null ? params.get("gaiChatSessionId") : "";

                // 保存日志
                DynamicObject aiLog = ErAIUtils.generateAILog(ErCommonUtils.getPk(model.getDataEntity()), billno, sessionid, "er_tripreqbill", new HashMap<>(), billInfo);
                SaveServiceHelper.save(new DynamicObject[]{aiLog});

                // 成功后关闭页面
                addView.close();
                HashMap<String, Object> urlParams = new HashMap<>(16);
                urlParams.put("height", height);
                Map<String, Object> customParams = new HashMap<>(16);
                // Pass-through values; keys missing from params are stored as null.
                customParams.put("cosmicRootPageId", params.get(ROOT_PAGE_ID));
                customParams.put("gaiChatSessionId", params.get("gaiChatSessionId"));
                customParams.put("skillId", params.get("skillId"));
                String cycleNumber = params.get("cycleNumber");
                customParams.put("cycleNumber", cycleNumber);

                urlParams.put("customParams", customParams);
                returnParams.put("billId", billId);
                returnParams.put("appBillUrl", ErAIUtils.getCosmicAPPUrl("er_tripreqbill_mob", TRA, billId, urlParams));
                returnParams.put("pcCosmicOpenUrl", ErAIUtils.getPcCosmicOpenUrl("er_tripreqbill", TRA, billId, urlParams));

                // Reached only after a successful operation and a saved log.
                ErAIUtils.writebackLicGroupAssign();

            } else {
                // 返回第一条错误信息
                List<IOperateInfo> allErrorOrValidateInfo = submit.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
                    returnParams.put("errorMsg", allErrorOrValidateInfo.get(0).getMessage());
                }
                addView.close();
            }

        } catch (Exception e) {
            // The view is closed before the exception is rethrown, wrapped in a RuntimeException.
            returnParams.put("errorMsg", e.getMessage());
            if (addView != null) {
                addView.close();
            }
            throw new RuntimeException(e);
        }

        logger.info("CosmicCreateTripReqBill耗时：{}", System.currentTimeMillis() - start);
        return returnParams;
    }

    // 根据开始、结束日期计算每行的出差天数
    private void setTripDays(DynamicObjectCollection tripEntry) {
        for (DynamicObject entry : tripEntry) {
            Date startDate = entry.getDate("startDate");
            Date endDate = entry.getDate("endDate");
            if (startDate != null && endDate != null) {
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                entry.set("tripday", tripDays);
            }
        }
    }

}

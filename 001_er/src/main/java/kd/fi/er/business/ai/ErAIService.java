/*
 * Prepares bill data supplied by the assistant for the current user before a bill is created from
 * it. Both methods get the applicant's default bill values through
 * CoreBaseBillServiceHelper.createNewData and require a non-zero company. They write into the
 * caller's map in place and return null on success, or a localized message for the first problem
 * found. preHandleData fills travel fields (default trip type, cost organisation names, base
 * currency, day count, amounts), while preCommonHandleData copies the defaults wholesale.
 */
package kd.fi.er.business.ai;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 小K相关服务类
 */
public class ErAIService {

    private static final Log logger = LogFactory.getLog(ErAIService.class);

    private ErAIService() {
        // 私有构造函数
    }

    /**
     * Expects startdate and enddate as yyyy-MM-dd strings and triporiamount as the trip amount;
     * the caller must treat a non-null return as failure.
     */
    public static String preHandleData(Map bizData) {
        String userId = RequestContext.get().getUserId();
        long applierId = Long.parseLong(userId);
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(applierId);
        //申请人公司 company 设置默认的费用承担部门、本位币等
        Object company = userMap.get("company");
        if (company != null) {

            Long companyId = (Long) company;
            // A company id of 0 is handled like a missing company and falls through to the error
            // at the end.
            if (companyId.compareTo(0L) != 0) {
                //差旅类型
                if (bizData.get("triptype") == null
                        || StringUtils.isEmpty(String.valueOf(bizData.get("triptype")))) {
                    // Runs only when the caller gave no trip type. The first enabled default trip
                    // type visible to the company supplies its localized name, and nothing is set
                    // when none matches.
                    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("er_triptype", companyId);
                    qFilter = qFilter.and(new QFilter("default", "=", true));
                    qFilter = qFilter.and(new QFilter("enable", "=", true));

                    DynamicObject[] defaultTripTypes = BusinessDataServiceHelper.load(
                            "er_triptype", "id,name,number,createorg,default", new QFilter[]{qFilter});

                    if (defaultTripTypes.length > 0) {
                        ILocaleString name = defaultTripTypes[0].getLocaleString("name");
                        if (name != null) {
                            bizData.put("triptype", name.getLocaleValue());
                        }
                    }
                }

                //费用承担组织及本位币信息
                if (userMap != null) {

                    //费用承担公司
                    Map<Object, DynamicObject> costOrg = null;
                    try {
                        // Cost company and department are looked up together from the org cache. A
                        // missing costdept, or an id absent from the cache result, raises
                        // NullPointerException, which becomes the cost company message.
                        Long costCompanyId = (Long) userMap.get("costcompany");
                        Long costDept = (Long) ((DynamicObject) userMap.get("costdept")).getPkValue();
                        costOrg = BusinessDataServiceHelper.loadFromCache(new Object[]{costCompanyId, costDept}, "bos_org");
                        bizData.put("entrycostcompany", costOrg.get(costCompanyId).getString("name"));
                        bizData.put("entrycostdept", costOrg.get(costDept).getString("name"));
                    } catch (NullPointerException e) {
                        logger.info("费用承担组织为空:costCompanyId:{}", userMap.get("costcompany"));
                        return ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。", "ErAIService_6", "fi-er-business", new Object[0]);
                    }

                    DynamicObject currency;
                    try {
                        // The base currency comes from the company and the cost company. A
                        // NullPointerException gives the organisation message, and a null result
                        // gives the not-set message.
                        currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, userMap.get("costcompany"));
                    } catch (NullPointerException e) {
                        logger.info("【根据组织信息获取本位币设置信息失败】:userId:{}companyId:{}", userId, companyId);
                        return ResManager.loadKDString("请联系管理员，检查人员组织信息是否正确。", "ErAIService_3", "fi-er-business", new Object[0]);
                    }
                    if (currency == null) {
                        return ResManager.loadKDString("本位币未设置", "ErAIService_5", "fi-er-business", new Object[0]);
                    }
                    String currenName = currency.getString("name");
                    currenName = currenName == null ? ResManager.loadKDString("人民币", "ErAIService_4", "fi-er-business", new Object[0]) : currenName;

                    // Both currency fields get the base currency id, which fits the exchange rate
                    // of 1 set below.
                    bizData.put("currency", currency.getLong("id"));
                    bizData.put("tripcurrency", currency.getLong("id"));
                }
                Long tripDays = 0L;
                try {
                    SimpleDateFormat siDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // A missing date makes parse throw NullPointerException, and a malformed one
                    // throws ParseException. Both return the date conversion message; otherwise
                    // the day count goes into plandays and tripday.
                    Date startDate = siDateFormat.parse((String) bizData.get("startdate"));
                    Date endDate = siDateFormat.parse((String) bizData.get("enddate"));
                    tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                } catch (ParseException | NullPointerException e) {
                    return ResManager.loadKDString("日期转换出错", "ErAIService_7", "fi-er-business", new Object[0]);
                }
                bizData.put("plandays", tripDays);
                bizData.put("tripday", tripDays);

                // The single amount is copied into the original, approved, trip and accounting
                // amount fields, which stay equal because the exchange rate is 1.
                Object amount = bizData.get("triporiamount");
                bizData.put("amount", amount);
                bizData.put("approveamount", amount);
                bizData.put("tripamount", amount);

                bizData.put("triporiaccappamount", amount);
                bizData.put("tripaccappamount", amount);
                bizData.put("origin", ResManager.loadKDString("语音助手", "ErAIService_8", "fi-er-business", new Object[0]));
                bizData.put("tripexchangerate", 1);
                return null;
            }
        }
        return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErAIService_0", "fi-er-business", new Object[0]);
    }

    public static String preCommonHandleData(Map bizData) {
        // Unlike preHandleData, the user id comes straight from getCurrUserId as a long instead of
        // parsing a string.
        long applierId = RequestContext.get().getCurrUserId();
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(applierId);
        //申请人公司 company 设置默认的费用承担部门、本位币等
        Object company = userMap.get("company");
        if (company != null) {

            Long companyId = (Long) company;
            if (companyId.compareTo(0L) != 0) {
                // billstatus is dropped so the default status is not copied. Every other default
                // overwrites any matching key the caller supplied, and then origin is set.
                userMap.remove("billstatus");
                bizData.putAll(userMap);
                //值代入
                bizData.put("origin", ResManager.loadKDString("语音助手", "ErAIService_8", "fi-er-business", new Object[0]));
                return null;
            }
        }

        return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErAIService_9", "fi-er-business", new Object[0]);
    }
}

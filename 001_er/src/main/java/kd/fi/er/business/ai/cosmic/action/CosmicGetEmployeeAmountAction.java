/*
 * Answers the getEmployeeAmountAction request with a text summary of the current user's expense
 * amount balances. invokeAction gets the user from the request context, the user's org from
 * CommonServiceHelper.getUserMap, and that org's company from OrgUnitServiceHelper. Only when a
 * nonzero company id is found does it call getEmployeeAmount, which turns the entries from
 * AmountQueryUtils.buildPersonAmountEntry into one text line each. The returned map carries either
 * employeeAmountStr or errorMsg, and any other action name gets an empty map.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountQueryUtils;

import org.apache.commons.lang3.StringUtils;

public class CosmicGetEmployeeAmountAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicGetEmployeeAmountAction.class);
    /**
     * Action name this handler responds to; any other value skips all lookups and returns an empty
     * map.
     */
    private static final String GetEmployeeAmountAction = "getEmployeeAmountAction";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info("getEmployeeAmountAction action:{}", action);

        Map<String, String> result = new HashMap(16);
        if (GetEmployeeAmountAction.equals(action)) {
            try {
                long userID = RequestContext.get().getCurrUserId();
                Map<String, Object> userMap = CommonServiceHelper.getUserMap(userID, null, true);
                DynamicObject dept = (DynamicObject)userMap.get("org");
                // Starts at 0 so that a user without an org falls through to the error message
                // below.
                Long companyId = 0L;
                if (dept != null) {
                    Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dept.getLong("id"));
                    companyId = (Long)companyfromOrg.get("id");
                }

                logger.info(String.format("getEmployeeAmountAction user：%d, company：%d,org:%d", userID, companyId, dept != null ? dept.getPkValue() : 0));

                // A null id and a zero id both count as no company. For example, with no org the
                // id stays 0 and the error names an empty org.
                if (companyId != null && companyId != 0) {
                    // A missing org is passed on as dept id 0.
                    String tripStd = this.getEmployeeAmount(userID, companyId, dept != null ? (Long)dept.getPkValue() : 0L);
                    result.put("employeeAmountStr", tripStd);
                    logger.info("getEmployeeAmountAction employeeAmount_msg:{}", result);
                    return result;
                }

                // The message is filled with the org's name, or "" when the user has no org.
                String errorMsg = String.format(ResManager.loadKDString("您所在组织“%s”未查询到其所在的公司，请设置公司。", "ER-P-656725", "fi-er-business", new Object[0]), dept != null ? dept.getString("name") : "");
                result.put("errorMsg", errorMsg);
            } catch (Exception e) {
                logger.error("errorMsg", e);
                result.put("errorMsg", e.getMessage());
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * Starts from a localized "no amount available" message, which is returned unchanged when the
     * entry map is null or empty. Otherwise each entry adds one line ending in "\n".
     */
    private String getEmployeeAmount(long userID, Long companyId, Long deptId) {
        Map<String, AmountQueryEntity> personAmountMap = AmountQueryUtils.buildPersonAmountEntry(userID, companyId, deptId);
        int currentYear = LocalDate.now().getYear();
        String employeMsg = ResManager.loadKDString("您没有可用的额度。如果您的额度未设置，请联系系统管理员维护设置。", "EM-P-400478", "fi-er-business", new Object[0]);
        String uselab = ResManager.loadKDString("可报销月份：", "EM-P-577837", "fi-er-business", new Object[0]);
        String usemessage = ResManager.loadKDString("无", "EM-P-668775", "fi-er-business", new Object[0]);
        if (personAmountMap != null && personAmountMap.size() > 0) {
            // Clears the default so that only the entry lines are returned.
            employeMsg = "";

            for(AmountQueryEntity amountQueryEntity : personAmountMap.values()) {
                // Control methods other than B and E list only the expense name, the balance
                // label, the currency, the amount and the control method label.
                if (!"B".equals(amountQueryEntity.getControlmethod()) && !"E".equals(amountQueryEntity.getControlmethod())) {
                    employeMsg = employeMsg + amountQueryEntity.getExpensenamelab() + "：" + amountQueryEntity.getBalancelab() + amountQueryEntity.getCurrencyname() + amountQueryEntity.getBalanceamount() + "，" + amountQueryEntity.getControlmethodlab() + "\n";
                } else {
                    // For B and E, the periods from this year and last year are listed together,
                    // this year's first, each converted with its own year.
                    List<String> thisyearmonths = AmountQueryUtils.convert(amountQueryEntity.getThisyearmonths(), amountQueryEntity.getControlmethod(), currentYear);
                    List<String> lastYearmonths = AmountQueryUtils.convert(amountQueryEntity.getLastyearmonths(), amountQueryEntity.getControlmethod(), currentYear - 1);
                    if (lastYearmonths != null && lastYearmonths.size() > 0) {
                        thisyearmonths.addAll(lastYearmonths);
                    }

                    // E labels the periods as quarters and B as months. uselab is reset for each
                    // entry so one entry's label never carries into the next.
                    if ("E".equals(amountQueryEntity.getControlmethod())) {
                        uselab = ResManager.loadKDString("可报销季度：", "EM-P-117853", "fi-er-business", new Object[0]);
                    } else {
                        uselab = ResManager.loadKDString("可报销月份：", "EM-P-577837", "fi-er-business", new Object[0]);
                    }

                    String thisyearmonthsMsg = AmountQueryUtils.unionArrays(thisyearmonths, "，");
                    // When the joined periods are blank, the localized "none" text is shown
                    // instead. For example, an E entry with no periods ends with the quarter
                    // label, "none" and the control method label.
                    employeMsg = employeMsg + amountQueryEntity.getExpensenamelab() + "：" + amountQueryEntity.getBalancelab() + amountQueryEntity.getCurrencyname() + amountQueryEntity.getBalanceamount() + "，" + uselab + (StringUtils.isBlank(thisyearmonthsMsg) ? usemessage : thisyearmonthsMsg) + "，" + amountQueryEntity.getControlmethodlab() + "\n";
                }
            }
        }

        return employeMsg;
    }
}

/*
 * Finds the expense-bearing company for the current user, and the company numbers a bill may offer
 * for a given bearing department. getCostCompanyId either hands the whole job to a supplied
 * ErMainPageDailyService or derives the company from the user's department, showing failures on
 * the plugin's view. getCostCompanySelectable narrows the candidate companies of the department by
 * a system parameter read for the given company.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 组织工具类
 */
public class ErOrgUtils {

    private static final Log log = LogFactory.getLog(ErOrgUtils.class);

    /**
     * Fixed-size list from Arrays.asList: entries can be replaced, but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> COMPANY_TYPES = Arrays.asList("1", "5", "2");


    public static DynamicObject getCommpanyLevelOrgByOrgId(Object orgId) {
        return null;
    }

    @SdkDeprecated
    public static Long getCostCompanyId(AbstractFormPlugin formPlugin, ErMainPageDailyService mainPageService) {
    	// 采用mainPageService 二开扩展的方法
		if(mainPageService != null) {
			  log.info("getCostCompanyId方法采用二开扩展的方法: "+mainPageService);
			return mainPageService.getCostCompanyId(formPlugin);
		}
        // Fallback path: the user's "org" value is taken as the department. A missing department
        // or company shows an error on formPlugin's view and returns null, so callers must accept
        // null.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        Long deptId = ErCommonUtils.getPk(userMap.get("org"));
        if (deptId == null) {
            log.info("当前用户：" + userId);
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("当前用户的部门不能空。", "ErOrgUtils_0", "fi-er-business", new Object[0]));
            return null;
        }
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, false);
        log.info("当前用户{}, 详细的用户信息：{}, 获取的费用承担公司：{}", userId, userMap, costCompanyId);
        if (costCompanyId == null) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("当前用户的费用承担公司不能为空。", "ErOrgUtils_1", "fi-er-business", new Object[0]));
            return null;
        }
        return costCompanyId;
    }

    /**
     * 根据承担部门获取可选的费用承担公司编码
     */
    @SdkDeprecated
    public static List<Object> getCostCompanySelectable(Long costdeptId, Long companyId) {
    	
    List<Object> costcompanyNumbers = new ArrayList<>();
    	List<Long> selectIDs = CoreBaseBillServiceHelper.findCostCompanysByCostDept(costdeptId);
    	// No candidate companies for the department gives an empty list before the parameter is
    	// read.
    	if(selectIDs == null || selectIDs.isEmpty()) {
    		return costcompanyNumbers;
    	}

        if (companyId == null) {
            // A null company is replaced by 0 so the parameter lookup still runs.
            companyId = 0L;
        }
        String enableCostCompanyEdit = SystemParamterUtil.enableCostCompanyEdit(companyId);
        if (enableCostCompanyEdit == null) {
            return costcompanyNumbers;
        }
        // "0" offers only the number of the department's account organisation, and "1" offers the
        // numbers of every candidate found above. Any other value, like null before it, yields an
        // empty list.
        if ("0".equals(enableCostCompanyEdit)) {
        	Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false,costdeptId);
        	DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new QFilter[] { new QFilter("id", "=", companyID) });
        	if (company != null) {
        		costcompanyNumbers.add(company.get("number"));
        	}
            return costcompanyNumbers;
        } else if ("1".equals(enableCostCompanyEdit)) {

        	costcompanyNumbers = BusinessDataServiceHelper
        	.loadFromCache("bos_org","number", new QFilter[] { new QFilter("id", "in", selectIDs)}
        	).values().stream().map(dyn-> dyn.get("number")).collect(Collectors.toList());
            return costcompanyNumbers;
        } else {
            return costcompanyNumbers;
        }
    }


}

/*
 * Checks module licences through LicenseServiceHelper before a form opens. When no licence is
 * found, the PreOpenFormEventArgs is cancelled and the form is replaced by a notice form that
 * shows a localized message. The single-id method picks its message from the known ids EXP, CEXP
 * and TRA. The any-of method picks its message only by how many ids were passed.
 */
package kd.fi.er.business.license;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseUtils {

    /**
     * 根据appId分别校验，功能模块判断是否有许可并跳转
     * 该方法只能用于单个模块验证，多个模块验证请使用，checkLicenseByAppIds(PreOpenFormEventArgs e, String... bizAppId)
     */
    public static void checkLicenseByAppId(PreOpenFormEventArgs e, String bizAppId) {
        LicenseCheckResult checkResult=  LicenseServiceHelper.checkLicenseModules(bizAppId); // 调用许可校验服务
        Boolean hasLicense = checkResult.getHasLicense();   // 获取校验结果
        if(!hasLicense){  // 如果没有许可则跳转至错误页面
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());

            String title = "";
            ArrayList<String> details = new ArrayList<>();
            // An id other than these three leaves both the title and the details empty, but the
            // notice form is still built and shown.
            if ("EXP".equals(bizAppId)) {
                title = ResManager.loadKDString("没有“员工服务云分组”中“人人费用”模块许可，请联系管理员。", "LicenseUtils_1", "fi-er-business");
                details.add(ResManager.loadKDString("没有“员工服务云分组”中“人人费用”模块许可，请联系管理员。", "LicenseUtils_2", "fi-er-business"));
            } else if ("CEXP".equals(bizAppId)) {
                title = ResManager.loadKDString("没有“员工服务云分组”中“对公费用”模块许可，请联系管理员。", "LicenseUtils_3", "fi-er-business");
                details.add(ResManager.loadKDString("没有“员工服务云分组”中“对公费用”模块许可，请联系管理员。", "LicenseUtils_4", "fi-er-business"));
            } else if ("TRA".equals(bizAppId)) {
                title = ResManager.loadKDString("没有“员工服务云分组”中“人人差旅”模块许可，请联系管理员。", "LicenseUtils_5", "fi-er-business");
                details.add(ResManager.loadKDString("没有“员工服务云分组”中“人人差旅”模块许可，请联系管理员。", "LicenseUtils_6", "fi-er-business"));
            }
            FormShowParameter formShowParameter = LicenseServiceHelper.buildNoticeFormShowParameter(title, details); // 构造许可提示页面
            // The same details list is also passed as the custom parameter "messages" for the
            // notice form to read.
            formShowParameter.setCustomParam("messages", details);  // 设置参数
            e.setCancelFormShowParameter(formShowParameter.toString()); // 设置取消
        }
    }

    /**
     * 根据appId分别校验，功能模块判断是否有其中一个模块许可并跳转
     * 只要其中一个许可存在，就可以进入相应页面
     */
    public static void checkLicenseByAppIds(PreOpenFormEventArgs e, String... bizAppId) {
        // Ids are checked in order, and the method returns at the first licensed one, so later ids
        // are never queried.
        for (int i = 0; i < bizAppId.length; i++) {
            LicenseCheckResult checkResult = LicenseServiceHelper.checkLicenseModules(bizAppId[i]);
            if (checkResult.getHasLicense()) {
                return;
            }
        }
        // This is reached only when no id is licensed, including a call with no ids at all. Unlike
        // the single-id method, no cancel message is set here.
        e.setCancel(true);
        String title = "";
        ArrayList<String> details = new ArrayList<>();
        // The message depends only on the argument count, not on the id values. Two ids select the
        // personal-or-corporate text and three select the text naming all three modules; any other
        // count leaves the title and details empty.
        if (bizAppId.length == 2) {
            title = ResManager.loadKDString("没有“员工服务云分组”中“人人费用”或“对公费用”模块许可，请联系管理员。", "LicenseUtils_9", "fi-er-business");
            details.add(ResManager.loadKDString("没有“员工服务云分组”中“人人费用”或“对公费用”模块许可，请联系管理员。", "LicenseUtils_10", "fi-er-business"));
        } else if (bizAppId.length == 3) {
            title = ResManager.loadKDString("没有“员工服务云分组”中“人人费用”或“人人差旅”或“对公费用”模块许可，请联系管理员。", "LicenseUtils_7", "fi-er-business");
            details.add(ResManager.loadKDString("没有“员工服务云分组”中“人人费用”或“人人差旅”或“对公费用”模块许可，请联系管理员。", "LicenseUtils_8", "fi-er-business"));
        }
        FormShowParameter formShowParameter = LicenseServiceHelper.buildNoticeFormShowParameter(title, details); // 构造错误提示页面
        formShowParameter.setCustomParam("messages", details);
        e.setCancelFormShowParameter(formShowParameter.toString());
    }
}

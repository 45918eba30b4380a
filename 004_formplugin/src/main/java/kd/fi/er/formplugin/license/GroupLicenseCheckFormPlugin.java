/*
 * Base class for forms that need a feature-group license before they open. preOpenForm works out
 * the bill form id, asks the license service about the group named by the subclass's
 * getGroupNumber, logs the result and cancels the open when no license is held. The "ESC_IFR"
 * group skips the check entirely.
 */
package kd.fi.er.formplugin.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public abstract class GroupLicenseCheckFormPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(GroupLicenseCheckFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        String billFormId = formShowParameter.getFormId();
        // For a list, the bill's form id is taken in place of the list form id. This value is used
        // only in the log line.
        if (formShowParameter instanceof ListShowParameter) {
            // 是列表， 要取单据标识
            billFormId = ((ListShowParameter) formShowParameter).getBillFormId();
        }

        String groupNumber = getGroupNumber();

        // This group opens with no license lookup and no logging.
        if ("ESC_IFR".equals(groupNumber)) {
            return;
        }

        String info = String.format(ResManager.loadKDString("检查特性分组许可, groupNumber=%1$s, billFormId=%2$s", "GroupLicenseCheckFormPlugin_0", "fi-er-formplugin", new Object[0]), groupNumber, billFormId);

        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
        Boolean hasLicense = checkResult.getHasLicense();
        logger.info(info + "许可结果为: " + hasLicense);

        // The cancel flag is the inverse of the license flag. The result's message is set as the
        // cancel message even when opening is allowed.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
    }

    /**
     * 分组标识，代表要检查的特性大类编码， 集中管理
     */
    abstract String getGroupNumber();
}

/*
 * Stops international travel forms from opening unless the standard config flag
 * "ABTest.InternationalTravel" is true, cancelling the open with a localized message.
 */
package kd.fi.er.business.businessutil;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.fi.er.business.utils.ErStdConfig;

public class GrayReleaseUtil {
    /**
     * 国际差旅灰度发布校验 未开启时取消打开界面
     * @param e
     */
    public static void checkGray(PreOpenFormEventArgs e) {
        Boolean aBoolean = ErStdConfig.getBoolean("ABTest.InternationalTravel");
        if (aBoolean) {
            return;
        }
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("灰度功能暂不支持使用。", "GrayReleaseUtil_0",
                "fi-er-business", new Object[0]));
    }
}

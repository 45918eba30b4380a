// Stand-in for the host platform: the push (convert to a target bill) operation of a form.
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

public class Push extends FormOperate {
    /** Shows the conversion's report on the view: a message listing the source bills that failed, if any. */
    public static void showReport(kd.bos.form.IFormView view, kd.bos.entity.botp.runtime.DrawArgs args,
            kd.bos.entity.botp.runtime.ConvertOperationResult result) {
        StringBuilder text = new StringBuilder();
        for (kd.bos.entity.botp.runtime.SourceBillReport r : result.getBillReports()) {
            if (!r.isFullSuccess()) {
                text.append(text.length() == 0 ? "" : "\n").append(r.getBillNo()).append(": ").append(r.getFailMessage());
            }
        }
        if (text.length() > 0) {
            view.showMessage(text.toString());
        }
    }
}

// Stand-in for the host platform: the push (convert to a target bill) operation of a form.
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

public class Push extends FormOperate {
}

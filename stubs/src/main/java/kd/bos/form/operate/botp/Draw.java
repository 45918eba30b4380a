// Stand-in for the host platform: the draw (fill from source bills) operation of a form.
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

public class Draw extends FormOperate {
}

// Stand-in for the host platform: an operation that does no work of its own (plug-ins do it).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}

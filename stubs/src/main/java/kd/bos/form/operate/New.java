// Stand-in for the host platform: the "new" operation of a form.
package kd.bos.form.operate;

public class New extends FormOperate {
}

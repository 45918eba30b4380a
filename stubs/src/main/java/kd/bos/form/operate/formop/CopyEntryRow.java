// Stand-in for the host platform: the copy-entry-row operation of a form.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class CopyEntryRow extends FormOperate {
}

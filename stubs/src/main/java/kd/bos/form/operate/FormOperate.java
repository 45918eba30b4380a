// Stand-in for the host platform: an operation of a form; the source of the before/after operation events.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    /** The display name of the operation; without metadata, its key. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        return new kd.bos.dataentity.entity.LocaleString(getOperateKey());
    }
}

// Stand-in for the host platform: the layout of a field on a form.
package kd.bos.metadata.form.control;

public class FieldAp extends kd.bos.metadata.form.ControlAp<FieldAp> {
}

// Stand-in for the host platform: an amount field editor.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}

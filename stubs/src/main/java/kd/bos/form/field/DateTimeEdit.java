// Stand-in for the host platform: a date-time field editor.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}

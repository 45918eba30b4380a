// Stand-in for the host platform: a date range field editor.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    /** The field holding the range's start date. */
    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    /** The field holding the range's end date. */
    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    public void setMinDate(java.util.Date date) {
        record("minDate", date);
    }

    public void setMaxDate(java.util.Date date) {
        record("maxDate", date);
    }
}

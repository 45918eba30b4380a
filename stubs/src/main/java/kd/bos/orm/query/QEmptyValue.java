// Stand-in for the host platform: the marker value of a filter that tests a field for being empty.
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}

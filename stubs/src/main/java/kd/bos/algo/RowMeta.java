// Stand-in for the host platform: the fields of a data set's rows.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(List<Field> fields) {
        this(fields.toArray(new Field[0]));
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The index of a field by name, without regard to case; -1 when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    public int getFieldIndex(String name, boolean failWhenMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failWhenMissing) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }

    public Field getField(String name) {
        int i = getFieldIndex(name);
        return i < 0 ? null : fields[i];
    }

    public Field getField(int index) {
        return fields[index];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }
}

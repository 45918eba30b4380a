// Stand-in for the host platform: how a combo item is shown (its value or its title).
package kd.bos.entity;

public enum ComboPropShowStyle {
    Value(0), Title(1);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

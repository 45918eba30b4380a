// Stand-in for the host platform: a user reference field property of an entity.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    private int f7Style;

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}

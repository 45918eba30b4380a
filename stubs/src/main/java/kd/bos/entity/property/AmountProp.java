// Stand-in for the host platform: an amount field property of an entity.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private String controlPropName = "currency";

    /** The currency field whose precision the amount takes. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}

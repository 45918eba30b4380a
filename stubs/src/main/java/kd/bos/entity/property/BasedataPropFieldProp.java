// Stand-in for the host platform: a field that shows a property of the entity a base-data field of the same row refers to.
package kd.bos.entity.property;

public class BasedataPropFieldProp extends FieldProp {
    private String refBaseProp;
    private String refProp;

    public BasedataPropFieldProp() {
    }

    /** The base-data field of the same row whose entity the value is read from. */
    public String getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(String refBaseProp) {
        this.refBaseProp = refBaseProp;
    }

    /** The property of that entity the field shows. */
    public String getRefProp() {
        return refProp;
    }

    public void setRefProp(String refProp) {
        this.refProp = refProp;
    }
}

// Stand-in for the host platform: the type of a bill (a main entity type with bill number and status).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    private String mainOrg = "org";

    /** The name of the bill's main organisation field ("org" unless set). */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The bill's main organisation field. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getMainOrgProperty() {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getProperty(mainOrg);
        if (p != null) {
            return p;
        }
        kd.bos.entity.property.BasedataProp org = new kd.bos.entity.property.BasedataProp();
        org.setName(mainOrg);
        return org;
    }

    /** The number of the entity this one extends; an entity that extends none gives its own number. */
    public String getExtendName() {
        return getName();
    }
}

// Stand-in for the host platform: designer metadata of one form or entity.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

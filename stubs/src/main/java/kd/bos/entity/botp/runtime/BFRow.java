// Stand-in for the host platform: one link record, a target row and the source row it came from.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class BFRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private BFRowId id;
    private BFRowId sId;

    public BFRow() {
    }

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}

// Stand-in for the host platform: the id of one row of a bill in the business-flow link records.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

public class BFRowId implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long mainTableId;
    private Long entryId;
    private Long billId;

    public BFRowId() {
    }

    public BFRowId(Long mainTableId, Long entryId, Long billId) {
        this.mainTableId = mainTableId;
        this.entryId = entryId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(entryId, other.entryId)
                && Objects.equals(billId, other.billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, entryId, billId);
    }

    /** The id of the table the row belongs to (here the main table id given). */
    public Long getTableId() {
        return mainTableId;
    }
}

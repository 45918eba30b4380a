// Stand-in for the host platform: the cashier app's source bill of a refund entry (entity, bill id, entry ids).
package kd.fi.cas.refund;

import java.util.LinkedHashSet;
import java.util.Set;

public class SourceBillInfo {
    private String sourceEntity;
    private Long sourcePk;
    private Set<Long> sourceEntryPks = new LinkedHashSet<>();

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Long getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }

    public Set<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }

    public void setSourceEntryPks(Set<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}

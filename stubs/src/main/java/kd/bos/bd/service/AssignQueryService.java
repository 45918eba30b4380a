// Stand-in for the host platform: which organisations a base data record is assigned to (kept by the base data app).
package kd.bos.bd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssignQueryService {
    private final String entityNumber;

    public AssignQueryService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Org id -> ids of the given records assigned to it. The assignments live in the base data app; the
     * stand-in knows none.
     */
    public Map<Long, Set<Long>> assignQueryByData(String entityNumber, List<Long> dataIds, Long createOrgId, String ctrlStrategy) {
        return new HashMap<>();
    }
}

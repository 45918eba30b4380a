// Stand-in for the host platform: how a list shows its rows for the user (e.g. merging entry rows of one bill).
package kd.bos.entity.list.option;

import java.util.HashMap;
import java.util.Map;

public class ListUserOption {
    private final Map<String, Object> options;
    private boolean mergeRow;

    public ListUserOption(Map<String, Object> options) {
        this.options = options == null ? new HashMap<>() : options;
    }

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}

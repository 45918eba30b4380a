// Stand-in for the host platform: an import looks up base data by the imported texts; plug-ins may narrow the ids found for each base data field.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<BasedataItem, List<Object>> searchResult = new HashMap<>();

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}

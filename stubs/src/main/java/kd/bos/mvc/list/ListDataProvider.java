// Stand-in for the host platform: reads a list's rows page by page.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    public DynamicObjectCollection getData(int start, int limit) {
        return new DynamicObjectCollection();
    }
}

// Stand-in for the host platform: an entity of designer metadata with its items in order.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity extends EntityItem {
    private final List<EntityItem> items = new ArrayList<>();

    public List<EntityItem> getItems() {
        return items;
    }
}

// Stand-in for the host platform: the id generator, from the store's counter.
package kd.bos.id;

import kd.bos.orm.datastore.MemoryStore;

public class ID {

    public static long genLongId() {
        return MemoryStore.nextId();
    }
}

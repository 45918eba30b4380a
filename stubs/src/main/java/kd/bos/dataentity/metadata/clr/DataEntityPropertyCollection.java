// Stand-in for the host platform: the properties of a type, by position and by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, IDataEntityProperty> byName = new ConcurrentHashMap<>();

    /** The property of that name; as in the host, names match regardless of letter case. */
    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        IDataEntityProperty p = byName.get(name);
        if (p == null) {
            for (Map.Entry<String, IDataEntityProperty> e : byName.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return p;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    @Override
    public synchronized boolean add(IDataEntityProperty p) {
        IDataEntityProperty old = byName.put(p.getName(), p);
        if (old != null) {
            super.remove(old);
        }
        return super.add(p);
    }

    @Override
    public synchronized boolean remove(Object p) {
        if (p instanceof IDataEntityProperty) {
            byName.remove(((IDataEntityProperty) p).getName());
        }
        return super.remove(p);
    }
}

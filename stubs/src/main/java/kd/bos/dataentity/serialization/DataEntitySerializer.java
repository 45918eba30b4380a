// Stand-in for the host platform: data entities in string form. Within this one process the string is a handle to the object, read back once.
package kd.bos.dataentity.serialization;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntitySerializer {
    private static final Map<String, Object> HANDED_OVER = new ConcurrentHashMap<>();

    public static String serializerToString(Object dataEntity, IDataEntityType type) {
        String key = "dataentity:" + UUID.randomUUID();
        HANDED_OVER.put(key, dataEntity);
        return key;
    }

    public static Object deSerializerFromString(String text, IDataEntityType type) {
        Object dataEntity = HANDED_OVER.remove(text);
        if (dataEntity == null) {
            throw new IllegalArgumentException("not a serialized data entity of this process: " + text);
        }
        return dataEntity;
    }
}

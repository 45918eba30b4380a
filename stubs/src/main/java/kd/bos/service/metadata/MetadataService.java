// Stand-in for the host platform: the metadata service (an implementation is registered in kd.bos.service.ServiceFactory).
package kd.bos.service.metadata;

public interface MetadataService {
    /** The JSON text of an operation of an entity, or null/empty when the entity has no such operation. */
    String loadEntityOperationMeta(String entityNumber, String operationKey);
}

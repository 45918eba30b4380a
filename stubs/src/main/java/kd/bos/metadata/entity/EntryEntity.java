// Stand-in for the host platform: an entry of entity designer metadata.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}

// Stand-in for the host platform: the header entity of entity designer metadata.
package kd.bos.metadata.entity;

public class MainEntity extends Entity {
}

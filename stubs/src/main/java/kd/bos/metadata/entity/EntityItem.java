// Stand-in for the host platform: an item (field or entity) of entity designer metadata.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem extends AbstractElement {
}

// Stand-in for the host platform: a field of entity designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field extends EntityItem {
}

// Stand-in for the host platform: a field of entity designer metadata referring to base data.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
}

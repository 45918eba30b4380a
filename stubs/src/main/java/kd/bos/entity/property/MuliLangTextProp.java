// Stand-in for the host platform: a field property of an entity (MuliLangTextProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends FieldProp {
}

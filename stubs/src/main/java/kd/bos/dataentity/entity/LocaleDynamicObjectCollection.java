// Stand-in for the host platform: the rows of a multi-language text, one per locale (localeid plus the texts).
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}

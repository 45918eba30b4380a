// Stand-in for the host platform: a multi-line text field property of an entity.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}

// Stand-in for the host platform: the layout of a control on a form (key and shown name).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
}

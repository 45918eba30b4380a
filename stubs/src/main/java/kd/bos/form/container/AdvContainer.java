// Stand-in for the host platform: a collapsible panel with its own toolbar.
package kd.bos.form.container;

public class AdvContainer extends Container {
}

// Stand-in for the host platform: the base plug-in of a portal grid container page.
package kd.bos.portal.pluginnew;

public class GridContainerPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}

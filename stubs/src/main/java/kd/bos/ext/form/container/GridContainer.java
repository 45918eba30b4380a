// Stand-in for the host platform: a grid layout container of a portal page.
package kd.bos.ext.form.container;

import kd.bos.form.container.Container;

public class GridContainer extends Container {
    /** Lays the container out again with the given layout. */
    public void reset(String layout) {
        record("layout", layout);
    }
}

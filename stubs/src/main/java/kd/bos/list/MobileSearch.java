// Stand-in for the host platform: the search box of a mobile list; it tells its listeners the searched text.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {
    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        addListener(listener);
    }
}

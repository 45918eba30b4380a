// Stand-in for the host platform: the view of a bill list on a mobile device.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IMobileListView;
import kd.bos.mvc.FormDataModel;

public class MobileListView extends AbstractListView implements IMobileListView {
    public MobileListView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
    }
}

// Stand-in for the host platform: the view of a bill list.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormDataModel;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
    }
}

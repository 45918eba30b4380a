// Stand-in for the host platform: the view of a form on a mobile device.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.mvc.FormDataModel;

public class MobileFormView extends FormView implements IMobileView {
    public MobileFormView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
    }

    @Override
    public void setMenuItemVisible(boolean visible, String... keys) {
        for (String k : keys) {
            getVisibleChanges().put(k, visible);
        }
    }

    private Long currentCityId;

    @Override
    public Long getCurrentCityId() {
        return currentCityId;
    }

    /** Where the device is (set by tests and the runner). */
    public void setCurrentCityId(Long currentCityId) {
        this.currentCityId = currentCityId;
    }
}

// Stand-in for the host platform: the view of a bill form on a mobile device.
package kd.bos.mvc.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.mvc.FormDataModel;

public class MobileBillView extends BillView implements IMobileView {
    private final Map<String, Boolean> menuItems = new LinkedHashMap<>();

    public MobileBillView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
    }

    @Override
    public void setMenuItemVisible(boolean visible, String... keys) {
        for (String k : keys) {
            menuItems.put(k, visible);
        }
        getVisibleChanges().putAll(menuItems);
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

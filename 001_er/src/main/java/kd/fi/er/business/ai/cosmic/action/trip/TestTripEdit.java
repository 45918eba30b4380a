package kd.fi.er.business.ai.cosmic.action.trip;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * Form plugin for manual testing: clicking the triptest control parses the form's json field into
 * a map, adds isDistribution=true, and passes it to TripCommonUtil.invoke under the service name
 * held in the number field. The invoke result is discarded.
 */
public class TestTripEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("triptest");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("triptest".equals(control.getKey())) {
            String json = this.getModel().getDataEntity(true).getString("json");
            String number = this.getModel().getDataEntity(true).getString("number");

            Map<String, Object> params = JSON.parseObject(json, Map.class);
            // An empty map stands in for a null parse result so the put below has a target.
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("isDistribution", true);

            TripCommonUtil.invoke("","","",number, params);

        }
    }
}

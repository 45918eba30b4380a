/*
 * Base for trip models that carry a target bill form id and a loose map of extra properties.
 */
package kd.fi.er.business.trip.model;

import java.util.Map;

import kd.fi.er.business.trip.annotation.KDTripField;
import kd.sdk.annotation.SdkDeprecated;

public class ExtPropModel {
    /**
     * Marked ignore so this field is treated as metadata rather than bill data.
     */
    @KDTripField(
            ignore = true
    )
    protected String billFormId;
    private Map<String, Object> extPropMap;

    public ExtPropModel() {
    }

    public String getBillFormId() {
        return this.billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @SdkDeprecated
    public Map<String, Object> getExtPropMap() {
        return this.extPropMap;
    }

    @SdkDeprecated
    public void setExtPropMap(Map<String, Object> extPropMap) {
        this.extPropMap = extPropMap;
    }
}

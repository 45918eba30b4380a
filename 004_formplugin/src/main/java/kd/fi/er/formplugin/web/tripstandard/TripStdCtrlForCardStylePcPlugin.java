/*
 * Card-style PC web plugin for the trip reimbursement standard. It delegates all behavior to its
 * abstract card-style parent: setTripStdShowInfo and propertyChanged only call the parent's
 * versions, and the property values read afterwards are not used.
 */
package kd.fi.er.formplugin.web.tripstandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 差旅管控报销标准卡片风格的PC-Web端表单插件
 */
public class TripStdCtrlForCardStylePcPlugin extends AbstractTripStdCtrlForCardStylePlugin {

    @SdkDeprecated
    @Override
    protected void setTripStdShowInfo(DynamicObject entry, String attribute, int parentEntryIndex, int curEntryIndex) {
        super.setTripStdShowInfo(entry, attribute, parentEntryIndex, curEntryIndex);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        int currentRow = e.getChangeSet()[0].getRowIndex();
        int parentRow = e.getChangeSet()[0].getParentRowIndex();

        switch (propName) {
            case "highseasondaycount":
                break;
            default:
                break;
        }
    }
}

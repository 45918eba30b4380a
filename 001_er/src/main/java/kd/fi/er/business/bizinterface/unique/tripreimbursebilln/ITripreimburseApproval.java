/*
 * Default helpers for an approval view of a trip reimbursement, mainly one that copies every
 * header field sharing a name with a source bill into the view's own model and refreshes it on
 * screen.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

public interface ITripreimburseApproval {

    /**
     * 将源单据中同名的非分录字段值填充到当前表单
     */
    default void setSubViewVal(IFormView view, DynamicObject sourceData) {
        IDataModel model = view.getModel();
        DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
        DataEntityPropertyCollection parentProperties = sourceData.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            // Entry properties and names the source bill lacks are skipped, so only header fields
            // present on both sides are copied.
            if (parentProperties.containsKey(property.getName()) && !(property instanceof EntryProp)) {
                Object object = sourceData.get(property.getName());
                // Multi-select basedata values are appended as new rows carrying the referenced
                // object in fbasedataid and its key in fbasedataid_id. Existing rows are not
                // removed, so a second call adds the same values again.
                if (object instanceof MulBasedataDynamicObjectCollection) {
                    DynamicObjectCollection sourceValues = (DynamicObjectCollection) object;
                    DynamicObjectCollection nval = model.getDataEntity().getDynamicObjectCollection(property.getName());
                    if (CollectionUtils.isNotEmpty(sourceValues)) {
                        for (DynamicObject dynamicObject : sourceValues) {
                            Object fbasedataid = dynamicObject.get("fbasedataid");
                            DynamicObject seat = nval.addNew();
                            seat.set("fbasedataid", fbasedataid);
                            seat.set("fbasedataid_id", ErCommonUtils.getPk(fbasedataid));
                        }
                    }
                } else {
                    // Other fields go through model.setValue, so the model's change handling runs
                    // for each copied value.
                    model.setValue(property.getName(), sourceData.get(property.getName()));
                }
                // Each copied field is refreshed on screen right after it is written.
                view.updateView(property.getName());
            }
        }
    }

    default void setAmountLabelVal(IFormView view, DynamicObject currency, String labelKey, BigDecimal amount) {
        Label label = view.getControl(labelKey);
        Optional.ofNullable(label).ifPresent(m -> {
        });
    }
}

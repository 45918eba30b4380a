/*
 * Narrows a basedata lookup (F7) list to records whose "attribute" matches the attribute of a trip
 * item already chosen on the form. The item is read from the field named by propertyName, either
 * on the bill header or on the current row of the named entry. If no property name is set, or the
 * chosen item has no attribute, the list opens unfiltered. The no-argument constructor leaves both
 * names null, so a listener built that way never filters.
 */
package kd.fi.er.formplugin.web.tripstandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BeforeMulSeatgradeF7SelectListener implements BeforeF7SelectListener {

    private String entryEntityName;
    private String propertyName;

    @SdkDeprecated
    public BeforeMulSeatgradeF7SelectListener (String entryEntityName, String propertyName){
        this.entryEntityName = entryEntityName;
        this.propertyName = propertyName;
    }

    @Deprecated
    public BeforeMulSeatgradeF7SelectListener (){

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter userShow = beforeF7SelectEvent.getFormShowParameter();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        IDataModel model = source.getModel();
        // The row index is used only when an entry name is set; otherwise the header data entity
        // is read.
        int row = beforeF7SelectEvent.getRow();
        DynamicObject entryEntity;
        if (StringUtils.isEmpty(entryEntityName)) {
            entryEntity = model.getDataEntity(true);
        } else {
            entryEntity = model.getEntryRowEntity(entryEntityName, row);
        }
        // Without a property name there is nothing to match, so the list is left as is.
        if (StringUtils.isEmpty(propertyName)) {
            return;
        }
        DynamicObject tripItemDO = entryEntity.getDynamicObject(propertyName);
        // An empty or missing trip item yields an empty attribute, so no filter is added in that
        // case.
        String attribute = tripItemDO == null ? "" : tripItemDO.getString("attribute");
        if (StringUtils.isNotEmpty(attribute)) {
            // 设置查询条件-属性
            QFilter bdFilter = new QFilter("attribute", "=", attribute);
            ((ListShowParameter)userShow).getListFilterParameter().getQFilters().add(bdFilter);
        }
    }
}

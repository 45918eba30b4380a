/*
 * Keeps a travel-standard currency setting consistent as the user edits it. Changing the country
 * or currency rebuilds the name from the two names. The applytoall flag switches between a single
 * mandatory currency and per-row entries edited through advconap, both when the flag changes and
 * when data is first bound. On save, a record with applytoall off and no entry rows is stopped
 * with a tip.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;

public class StandCurrencySettingPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is read, and that value is used only by the applytoall
        // case.
        Object newVal = e.getChangeSet()[0].getNewValue();
        switch (propName){
            case "country":
            case "currency": {
                IDataModel model = this.getModel();
                DynamicObject dataEntity = model.getDataEntity();
                DynamicObject country = dataEntity.getDynamicObject("country");
                DynamicObject currency = dataEntity.getDynamicObject("currency");
                // With no country the name is left unchanged, even if a currency is set.
                if (country != null){
                    String countryName = country.getString("name");
                    if (currency != null){
                        String currencyName = currency.getString("name");
                        // For example, a country named "A" with a currency named "B" gives "A（B）",
                        // using full-width brackets.
                        model.setValue("name", countryName + "（" + currencyName + "）");
                    }
                    else {
                        model.setValue("name", countryName);
                    }
                }
                break;
            }
            case "applytoall": {
                // The new value is cast to Boolean, and a null value leaves the form untouched,
                // since applytoallChange acts only on true or false.
                applytoallChange((Boolean) newVal);
                break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Running the same switch after binding makes a loaded record show the same enabled fields
        // and mandatory rules as one the user just toggled.
        applytoallChange((Boolean) this.getModel().getValue("applytoall"));
    }

    private void applytoallChange(Boolean bool) {
        if (Boolean.TRUE.equals(bool)) {
            // Applying to all makes the per-row entries meaningless, so every entry row is deleted
            // and advconap is disabled.
            this.getModel().deleteEntryData("entry");
            this.getView().setEnable(Boolean.FALSE,"advconap");
            this.getView().setEnable(Boolean.TRUE, "currency");
            BasedataEdit currency = (BasedataEdit)this.getControl("currency");
            currency.setMustInput(true);
        }
        else if(Boolean.FALSE.equals(bool)){
            this.getView().setEnable(Boolean.TRUE,"advconap");
            this.getView().setEnable(Boolean.FALSE, "currency");
            BasedataEdit currency = (BasedataEdit)this.getControl("currency");
            currency.setMustInput(false);
            // With applytoall off, the single currency is cleared as well as disabled, so only the
            // entry rows hold currencies.
            this.getModel().setValue("currency", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate)args.getSource()).getOperateKey();
        // Only save is checked, so other operations can proceed even when applytoall is off and
        // the entry has no rows.
        if ("save".equals(key) && getModel().getValue("applytoall")==Boolean.FALSE && getModel().getEntryRowCount("entry")==0){
            String msg = ResManager.loadKDString("请录入设置币种明细。", "StandCurrencySettingPlugin_0", "fi-er-formplugin");
            this.getView().showTipNotification(msg);
            args.setCancel(true);
        }
    }
}

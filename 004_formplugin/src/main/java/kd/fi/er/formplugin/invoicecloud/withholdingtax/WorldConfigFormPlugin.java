/*
 * Keeps a withholding-tax settings form closed unless a standard config switch is on, and keeps
 * its dependent fields in line with two "1"/"0" flags. preOpenForm cancels the open when the
 * switch is off. afterBindData sets the first enabled and visible state from the loaded values,
 * and propertyChanged applies the same rules when the user edits a flag. Turning a flag off also
 * resets the dependent fields to defaults. The "withholdingtax" flag controls whether three fields
 * are enabled, and "calwithholdingtax" controls whether the calculation type field is shown.
 */
package kd.fi.er.formplugin.invoicecloud.withholdingtax;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class WorldConfigFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // When the "worldconfig.test" switch is false, the open is cancelled with a localized
        // message, so the form never appears.
        boolean open = ErStdConfig.getBoolean("worldconfig.test");
        if (!open) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("灰度功能暂不支持使用。", "EM-D-207234",
                    "fi-er-formplugin", new Object[0]));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        String withholdingTax = (String) model.getValue("withholdingtax");
        // The calculation type stays read-only here in every case; later code only shows or hides
        // it.
        this.getView().setEnable(false, "calwithholdingtaxtype");

        // StringUtils.equals treats a null flag as not "1", so a blank value disables the three
        // fields just as "0" does.
        this.getView().setEnable(StringUtils.equals("1", withholdingTax), "checkwithholdingtax", "calwithholdingtax", "withholdingtaxdetail");
        // 显示隐藏计算方式字段，跟数据有关
        String calWithholdingTax = (String) model.getValue("calwithholdingtax");
        this.getView().setVisible(StringUtils.equals("1", calWithholdingTax), "calwithholdingtaxtype");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read as the new value.
        Object newValue = changeSet[0].getNewValue();
        IDataModel model = getModel();
        switch (name) {
            case "withholdingtax":
                boolean enableWithholdingTax = StringUtils.equals("1", (String) newValue);
                this.getView().setEnable(enableWithholdingTax, "checkwithholdingtax", "calwithholdingtax", "withholdingtaxdetail");
                // Turning the master flag off resets its dependents: the check level goes to no
                // control, calculation and detail go to "0", and the calculation type goes to "1".
                if (!enableWithholdingTax) {
                    // 值写默认值
                    model.setValue("checkwithholdingtax", CheckLevel.NoControl.getValue());
                    model.setValue("calwithholdingtax", "0");
                    model.setValue("withholdingtaxdetail", "0");
                    model.setValue("calwithholdingtaxtype", "1");
                }
                break;
            case "calwithholdingtax":
                boolean enableCalWithholdingTax = StringUtils.equals("1", (String) newValue);
                // Switching calculation off puts the check level back to no control. The type
                // field is shown only while the flag is "1".
                if (!enableCalWithholdingTax) {
                    // 值写默认值
                    model.setValue("checkwithholdingtax", CheckLevel.NoControl.getValue());
                }
                this.getView().setVisible(enableCalWithholdingTax, "calwithholdingtaxtype");
                break;
            default:
                break;
        }
    }
}

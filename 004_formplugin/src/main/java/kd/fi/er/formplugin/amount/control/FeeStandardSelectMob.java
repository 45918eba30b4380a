/*
 * Backs a mobile selection form that lists fee standards and hands the ids the user picks back to
 * the parent bill. When the form's data is created, paintEntry reads company and bizitem from the
 * parent view and fills the entryentity grid, one row per standard that
 * FeeStandardHelper.queryFeeStandard returns. Clicking "fillbill" reads the ticked rows and loads
 * them as er_standard records. It then checks them against the parent's head dimension fields and
 * either refuses, asks the user to confirm overwriting, or returns the ids at once. A confirmation
 * answered with Yes goes through confirmCallBack under the "cover" id and returns the ids from
 * there.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * 费用标准选择界面
 *
 */
public class FeeStandardSelectMob extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click is never raised for the "fillbill" control.
        this.addClickListeners("fillbill");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 确定选中行
        if ("fillbill".equals(((Control) evt.getSource()).getKey())) {
            IFormView view = this.getView();
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // getSelectRows gives grid row indexes; an empty array means nothing is ticked, so the
            // user gets a message and the form stays open.
            int[] selectedRows = entryGrid.getSelectRows();
            if (selectedRows.length == 0) {
                view.showMessage(ResManager.loadKDString("请至少选择一条费用标准。", "FeeStandardSelect_please_sel", "fi-er-formplugin"));
            } else {
                // 检查是否需要弹窗确认
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                // With no parent view both checks are skipped and the selected ids are returned
                // straight away.
                if (parentView != null) {
                    // 获取所有选择的维度
                    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(getPks(selectedRows), "er_standard");
                    // 表头维度
                    List<String> headPropDimensions = FeeStandardHelper.getHeadPropDimensions(parentView);

                    // 若同时选择了多行，表头存在业务字段时，要求所选择的费用标准业务信息相同，若不同，则提示重新选择。
                    if (selectedRows.length > 1 && FeeStandardHelper.existHeadProp(parentView.getModel()) && dimensionConflict(loadFromCache, headPropDimensions)) {
                        // Reached only when two or more rows are ticked, the parent has a head
                        // business field and dimensionConflict finds a differing value; the return
                        // keeps the form open for a new choice.
                        view.showMessage(ResManager.loadKDString("所选费用标准的业务信息不完全相同，请重新选择。", "FeeStandardSelect_please_resel", "fi-er-formplugin"));
                        return;
                    }

                    // 若选择的费用标准业务信息与单据当前填写值不一致，或表头存在业务信息时，提示单据业务信息是否将被该次选择的业务信息所覆盖
                    if (needConfirm(loadFromCache, headPropDimensions, parentView)) {
                        // The ids are not returned on this path; confirmCallBack returns them once
                        // the user answers the box tagged "cover".
                        view.showConfirm(ResManager.loadKDString("所选费用标准的业务信息与单据现有业务信息冲突，是否覆盖？", "FeeStandardSelect_confirm_cover", "fi-er-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cover", this));
                        return;
                    }
                }

                // The ids follow the order of the selected-row array, one per ticked row.
                view.returnDataToParent(getPks(selectedRows));
                view.close();
            }
        }
    }

    /**
     * Maps grid row indexes to the feestandid values in those rows, in the same order, for example
     * rows {0, 2} give the ids from rows 0 and 2.
     */
    private Object[] getPks(int[] selectedRows) {
        Object[] pks = new Object[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            pks[i] = getModel().getValue("feestandid", selectedRows[i]);
        }
        return pks;
    }

    /**
     * 是否需要弹出确认框
     * 存在表头业务字段，或与单据当前业务字段值不同时需要弹窗确认
     *
     * @param loadFromCache 所有选择行费用标准
     * @param headPropDimensions 表头业务字段
     * @param parentView 父视图
     * @return boolean 是否需要弹框
     */
    private boolean needConfirm(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions, IFormView parentView) {
        // Only the first standard the map yields is compared, and the map must hold at least one
        // entry or next() throws. A head value of X against a standard value of Y returns true. A
        // null head value is skipped, and if every dimension matches, the result still depends on
        // whether the parent has a head business field.
        DynamicObject feeStand = loadFromCache.values().iterator().next();
        for (String dimension : headPropDimensions) {
            Object value = parentView.getModel().getValue(dimension);
            // 表头业务字段当前填写值为空时，不视为冲突
            if (value != null && !FeeStandardHelper.equals(feeStand.get(dimension), value)) {
                return true;
            }
        }

        return FeeStandardHelper.existHeadProp(parentView.getModel());
    }

    /**
     * Records each dimension's value from the first standard and compares every later standard
     * against it. For example, city C1 then C2 returns true. containsKey is used rather than a
     * null check so that a null first value is still recorded and compared.
     */
    private boolean dimensionConflict(Map<Object, DynamicObject> loadFromCache, List<String> headPropDimensions) {
        Map<String, Object> dimensionMap = Maps.newHashMapWithExpectedSize(loadFromCache.size());
        for (DynamicObject feeStand : loadFromCache.values()) {
            for (String dimension : headPropDimensions) {
                Object value = feeStand.get(dimension);
                if (!dimensionMap.containsKey(dimension)) {
                    dimensionMap.put(dimension, value);
                }
                if (!FeeStandardHelper.equals(dimensionMap.get(dimension), value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the grid once, when the selection form's data is first created.
        paintEntry();

    }

    private void paintEntry() {
        IFormView view = this.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            DynamicObject company = (DynamicObject) parentView.getModel().getValue("company");
            DynamicObject bizitem = (DynamicObject) parentView.getModel().getValue("bizitem");
            Collection<DynamicObject> myFeeStandard = FeeStandardHelper.queryFeeStandard(company, bizitem);
            Iterator<DynamicObject> iterator = myFeeStandard.iterator();

            if( !myFeeStandard.isEmpty() ){
                // beginInit/endInit bracket the batch of setValue calls as initialisation, and
                // updateView then refreshes the grid on the client.
                this.getModel().beginInit();
                // The returned indexes line up with the collection's iteration order, so counter i
                // pairs the n-th standard with the n-th new row.
                int[] rowIndexs = this.getModel().batchCreateNewEntryRow("entryentity", myFeeStandard.size());
                int i=0;
                while ( iterator.hasNext() ){
                    DynamicObject feeStand = iterator.next();
                    getModel().setValue("feestandid", feeStand.getPkValue(), rowIndexs[i]);
                    getModel().setValue("stardardtype", feeStand.get("stardardtype"), rowIndexs[i]);
                    getModel().setValue("dimension", feeStand.get("dimension"), rowIndexs[i]);
                    getModel().setValue("feestandstr", FeeStandardHelper.getDesc(feeStand), rowIndexs[i]);
                    getModel().setValue("expenseitem", feeStand.get("expenseitem"), rowIndexs[i]);
                    getModel().setValue("mulexpenseitem", feeStand.get("mulexpenseitem"), rowIndexs[i]);
                    // otherstand and its description are only written when the flag is true; other
                    // rows keep the field's default.
                    if (feeStand.getBoolean("otherstand")) {
                        getModel().setValue("otherstand", true, rowIndexs[i]);
                        getModel().setValue("otherfeestandstr", FeeStandardHelper.getOtherDesc(feeStand), rowIndexs[i]);
                    }
                    i++;
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");

            } else{
                // With no matching standards no rows are created and datatag is set to 0 instead.
                this.getModel().setValue("datatag", 0);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // 确认是否覆盖
        if ("cover".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // The selection is read again when the answer arrives, so the ids returned are
            // whatever rows are ticked at that moment.
            int[] selectedRows = entryGrid.getSelectRows();
            IFormView view = this.getView();
            view.returnDataToParent(getPks(selectedRows));
            view.close();
        }

    }
}

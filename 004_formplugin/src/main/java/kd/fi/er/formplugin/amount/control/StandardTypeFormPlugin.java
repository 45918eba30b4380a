/*
 * Customises the edit form for standard-type base data, so that expense items already in the entry
 * rows cannot be picked again and trip-related fields are set up. registerListener adds F7 filters
 * that exclude the ids already chosen in "entryentity" and, when that control exists, in
 * "tripexpenseitementity". afterCreateNewData reads the "newtrip" custom parameter, which
 * StandardTypeListPlugin sets when the record is opened from its newtrip operation. If the
 * parameter is set, it marks the record as istrip and seeds the trip dimension rows; otherwise it
 * clears those rows. afterBindData locks "number" on preset records, and locks "dimension" on
 * existing records that an er_standard record references.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 标准分类基础资料的编辑界面插件
 *
 */
public class StandardTypeFormPlugin extends AbstractFormPlugin {

    private static final String EXPENESITEM = "expenseitem";

    private static Log logger = LogFactory.getLog(StandardTypeFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // registerListener runs before any F7 opens, so each listener reads the entry rows at
        // selection time rather than at registration time.
        BasedataEdit expenseitem = this.getControl(EXPENESITEM);
        expenseitem.addBeforeF7SelectListener(event -> {
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // With no rows, no filter is added and every expense item stays selectable.
            if (!entryEntity.isEmpty()) {
                event.addCustomQFilter(
                        new QFilter("id", "not in", entryEntity.stream().map(v -> {
                            if (v.getDynamicObject(EXPENESITEM) == null) {
                                // A row with no expense item adds 0 to the list, so the filter
                                // still works. For example, rows holding item 101 and an empty row
                                // give "id not in [101, 0]".
                                return 0L;
                            }
                            return v.getDynamicObject(EXPENESITEM).getPkValue();
                        }).collect(Collectors.toList())));
            }
        });

        // 出差费用项目
        BasedataEdit tripexpenseitem = this.getControl("tripexpenseitem");
        if (tripexpenseitem != null) {
            tripexpenseitem.addBeforeF7SelectListener(event -> {
                final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tripexpenseitementity");
                // The null check matters because this entry may be absent from the form even when
                // the control exists.
                if (entryEntity != null && !entryEntity.isEmpty()) {
                    event.addCustomQFilter(
                            new QFilter("id", "not in", entryEntity.stream().map(v -> {
                                if (v.getDynamicObject("tripexpenseitem") == null) {
                                    return 0L;
                                }
                                return v.getDynamicObject("tripexpenseitem").getPkValue();
                            }).collect(Collectors.toList())));
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String newtrip = (String) view.getFormShowParameter().getCustomParam("newtrip");
        // The parameter is compared to the string "true", so a missing parameter falls through to
        // the else branch.
        if ("true".equals(newtrip)) {
            model.setValue("istrip", true);
            DynamicObjectCollection parties = model.getEntryEntity("tripdimensionentity");
            if (parties == null) {
                return;
            }
            // Rows are seeded only when there are fewer than three. Row 0 gets tripattribute "1"
            // and row 1 gets "5", and with zero rows the loop does nothing.
            if (parties.size() < 3) {
                for (int i = 0; i < parties.size(); i++) {
                    if (i == 0) {
                        model.setValue("tripattribute", "1", 0);
                    } else if (i == 1) {
                        model.setValue("tripattribute", "5", 1);
                    } else {
                        break;
                    }
                }
            }
        } else {
            // 非差旅业务事项, 但是有差旅维度分录
            DynamicObjectCollection parties = model.getEntryEntity("tripdimensionentity");
            // The rows are deleted only if there are any.
            if (parties != null && parties.size() > 0) {
                model.deleteEntryData("tripdimensionentity");
                logger.info("非差旅业务事项删掉差旅维度分录，避免不可见的必录字段校验住");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
        // This unboxes ispreset directly, so the field must hold a value whenever the form binds.
        if (ispreset) {
            this.getView().setEnable(false, "number");
        }
        // 非新增状态才会执行
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            QFilter qFilter = new QFilter("stardardtype", "=", this.getModel().getDataEntity().getPkValue());
            boolean exists = QueryServiceHelper.exists("er_standard", new QFilter[] { qFilter });
            // 当前控制维度的开关不能进行编辑
            if (exists) {
                this.getView().setEnable(false, "dimension");
            }
        }
    }
}

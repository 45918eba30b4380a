/*
 * Keeps project-type choices consistent with the current bill type and cost company. When the
 * project type picker opens, its tree and list are limited to project types linked to this bill's
 * type record. When the project type changes, expense items on expense or trip entry rows that it
 * does not allow are cleared. When the cost company changes, the project type is cleared if no
 * project type with that number is within the new company's range and linked to this bill type.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 项目类型的 F7 过滤，以及项目类型、费用承担公司变更后的联动清理
 *
 */
public class BeforeProjectTypeF7FilterEdit extends AbstractBillPlugIn {

    private static final String EXPENSEITEM_ID = "expenseitem.id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        projectTypeF7Filter();
    }

    /**
     * 项目类型基础资料过滤
     */
    private void projectTypeF7Filter() {
        BasedataEdit bizTypeF7 = this.getControl("projecttype");
        //确保存在该控件的单据使用
        if (bizTypeF7 == null) {
            return;
        }

        bizTypeF7.addBeforeF7SelectListener(event -> {
            // 获取单据类型 Id
            String formId = this.getView().getEntityId();
            // The bill type record is found by number equal to this form's entity id; without one
            // the key falls back to 0L so the filter still carries a value.
            DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "id", new QFilter[]{new QFilter("number", "=", formId)});
            Object pk = null;
            if (entityObject == null) {
                pk = 0l;
            } else {
                pk = entityObject.getPkValue();
            }

            ListShowParameter bizTypeF7Param = (ListShowParameter) event.getFormShowParameter();
            // The same link condition goes on both the tree and the list filters so the left-hand
            // tree and the record list agree.
            bizTypeF7Param.getTreeFilterParameter().getQFilters().add(new QFilter("relbill.fbasedataid_id", "=", pk));
            bizTypeF7Param.getListFilterParameter().getQFilters().add(new QFilter("relbill.fbasedataid_id", "=", pk));

        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry's new value is read, and only the cost company case uses it.
        Object propValue = valueSet[0].getNewValue();

        switch (propName){
            case "projecttype":
                //费用报销单
                DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
                // Expense-entry forms are checked first, so a form that has both entries only has
                // its expense rows processed.
                if (props.containsKey("expenseentryentity")) {
                    int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("expenseitem", i);
                        DynamicObject projecttype = (DynamicObject) this.getModel().getValue("projecttype");
                        // Each row's expense item is tested against the header project type; a
                        // failing row loses its item, and a failing row that had an item also gets
                        // its tax rate set to 0.
                        boolean boo = ContractUtil.checkExpenseItemByProjecttype(projecttype, expenseitem);
                        if (!boo) {
                            this.getModel().setValue("expenseitem", null, i);
                        }
                        if ((expenseitem != null) && !boo) {
                            this.getModel().setValue("taxrate", Integer.valueOf(0), i);
                        }
                    }
                } else if(props.containsKey("tripentry")){
                    if(!props.containsKey("projecttype")){
                        return;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("tripentry");
                    for (int i = 0; i < entryRowCount; i++) {
                        DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("tripexpenseitem", i);
                        DynamicObject projecttype = (DynamicObject) this.getModel().getValue("projecttype");
                        boolean boo = ContractUtil.checkExpenseItemByProjecttype(projecttype, expenseitem);
                        // Trip rows only lose the expense item; no tax rate is touched here.
                        if (!boo) {
                            this.getModel().setValue("tripexpenseitem", null, i);
                        }
                    }
                }
                break;
            case "costcompany":
                DynamicObject projecttype = (DynamicObject) this.getModel().getValue("projecttype");
                DynamicObject newObj = (DynamicObject) propValue;
                // Both the current project type and the new cost company must be set, so clearing
                // the cost company keeps the project type.
                if(projecttype != null & newObj!=null){//费用承担公司变更
                    //验证存在性
                    DynamicObject number = this.checkProjectTypeByCostompny((Long)newObj.getPkValue(), projecttype.getString("number"));
                    if(number==null){
                        //不存在项目类型
                        this.getModel().setValue("projecttype", null);
                    }
                }
                break;
            default:
                break;
        }
    }

    //验证存在性
    public DynamicObject checkProjectTypeByCostompny(Long costCompany, String projectTypeNumber) {
        // ANDs three conditions: the er_projecttype base data range for the given company, the
        // project type number, and a link to this bill type's record. It returns the first cached
        // match or null, and the caller treats null as not found.
        QFilter rangFilter = BaseDataServiceHelper.getBaseDataFilter("er_projecttype", costCompany);
        rangFilter.and(new QFilter("number", "=", projectTypeNumber));

        // 获取单据类型 Id
        String formId = this.getView().getEntityId();
        DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "id", new QFilter[]{new QFilter("number", "=", formId)});
        rangFilter.and(new QFilter("relbill.fbasedataid_id", "=", ErCommonUtils.getPk(entityObject)));
        return BusinessDataServiceHelper.loadSingleFromCache("er_projecttype", "id,entryentity.expenseitem,enable", new QFilter[]{rangFilter});
    }

}

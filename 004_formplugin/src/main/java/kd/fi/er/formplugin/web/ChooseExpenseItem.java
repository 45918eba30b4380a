/*
 * Fills a picker form with the enabled trip expense items visible to a company and returns the
 * clicked item to the caller. createNewData builds the data entity from the form's custom
 * parameters before display. initialize hooks row clicks on the entry grid, and entryRowClick
 * sends the chosen row's item id and tax flag to the parent and closes the form.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class ChooseExpenseItem extends AbstractBasePlugIn implements RowClickEventListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering here routes single clicks on the entry grid to entryRowClick.
        AbstractGrid entryentity = this.<AbstractGrid>getControl("entryentity");
        entryentity.addRowClickListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        String formId = (String) customParams.get("formid");
        // Without a formid parameter no data entity is set, so the form opens with its default
        // data.
        if (formId == null)
            return;
        QFilter qC = new QFilter("enable", "=", Boolean.TRUE);
        QFilter bdFilter = null;
        // The company id may arrive as Integer or Long, and either one narrows the items to those
        // the company may use. A null id is logged, and null or any other type leaves bdFilter
        // null in the filter array.
        Object companyId = customParams.get("companyid");
        if (companyId == null) {
            LogFactory.getLog(ChooseExpenseItem.class).info(ResManager.loadKDString("未获取到公司ID。", "ChooseExpenseItem_0", "fi-er-formplugin", new Object[0]));
        } else {
            if (companyId instanceof Integer) {
                Integer compId = (Integer) companyId;
                bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", compId.longValue());
            } else if (companyId instanceof Long) {
                bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", (Long) companyId);
            }

        }

        QFilter[] qFilters = new QFilter[]{qC, bdFilter};
        String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax";
        Map<Object, DynamicObject> tripExpenseitem = BusinessDataServiceHelper.loadFromCache("er_tripexpenseitem", selectExpensePros, qFilters);
        Set<Map.Entry<Object, DynamicObject>> tripExpenseitemEntries = tripExpenseitem.entrySet();
        DynamicObject chooseExpenseitem = BusinessDataServiceHelper.newDynamicObject("er_chooseexpenseitem");
        DynamicObjectCollection entry = chooseExpenseitem.getDynamicObjectCollection("entryentity");
        // Builds one entry row per loaded item, in the map's iteration order, storing both the
        // item object and its id.
        for (Map.Entry<Object, DynamicObject> tripExpenseitemEntrie : tripExpenseitemEntries) {
            DynamicObject tripExpenseitemObj = tripExpenseitemEntrie.getValue();
            DynamicObject entryObj = entry.addNew();
            entryObj.set("expenseitem", tripExpenseitemObj);
            entryObj.set("expenseitem_id", tripExpenseitemObj.get("id"));
            String expenseitemicon = (String) tripExpenseitemObj.get("expenseitemicon");
            // An icon given as a root-relative path is prefixed with the client context path minus
            // its last character, e.g. "ctx/" and "/a.png" give "ctx/a.png"; other icon values
            // pass through unchanged.
            if (StringUtils.isNotBlank(expenseitemicon) && expenseitemicon.startsWith("/")) {
                String server = RequestContext.get().getClientFullContextPath();
                server = server.substring(0, server.length() - 1);
                expenseitemicon = server + expenseitemicon;
            }
            entryObj.set("expenseitempic", expenseitemicon);
        }
        e.setDataEntity(chooseExpenseitem);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void entryRowClick(RowClickEvent rowClickEvent) {

        int rowIndex = rowClickEvent.getRow();
        // A negative row index is ignored.
        if (rowIndex < 0)
            return;
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        DynamicObject entryRow = entry.get(rowIndex);
        Long expenseItemId = entryRow.getLong("expenseitem_id");
        Boolean isvactax = entryRow.getBoolean("isvactax");
        // Returns tripexpenseId and isvactax to the parent and closes at once, so one click
        // completes the choice.
        Map<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("tripexpenseId", expenseItemId);
        returnMap.put("isvactax", isvactax);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();

    }

    /**
     * Double clicks on a row do nothing.
     */
    public void entryRowDoubleClick(RowClickEvent rowClickEvent) {

    }
}

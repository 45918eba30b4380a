/*
 * Backs the trip expense item edit form: two icon fields open a picker on click, and
 * closedCallBack writes the returned icon back into the model. Choosing "attribute" sets the tax
 * rate and the offset, VAT and no-invoice flags, and longnumber is copied into number. Before save
 * or submit-and-new, an empty icon gets a default full URL. After loading, preset items get a
 * create org, and stored icon paths are turned into full client URLs. Each picker is matched to
 * its callback by the action id: "er_expenseitempic" for the PC icon and the mobile key for the
 * picture selector.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class TripExpenseItemEdit extends AbstractBasePlugIn {

    /**
     * Used as the mobile icon control key, the model field name and the close callback action id,
     * so one change moves all three.
     */
    private static final String KEY_EXPENSEITEMICONMOB = "expenseitemiconmob";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("tbmain");
        this.addClickListeners("expenseitemicon");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The mobile icon listener is registered here, while the PC icon is registered in
        // initialize; both clicks reach click().
        this.addClickListeners(KEY_EXPENSEITEMICONMOB);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> paramMap = new HashMap<>();
        // Any other clicked key matches no case and does nothing.
        switch (key) {
            case "expenseitemicon":
                paramMap.put("formId", "er_expenseitempic");
                paramMap.put("formName", ResManager.loadKDString("差旅项目图标", "TripExpenseItemEdit_0", "fi-er-formplugin", new Object[0]));
                paramMap.put("showType", ShowType.Modal);
                paramMap.put("needCallBack", true);
                paramMap.put("formType", "7");
                ShowPageUtils.showPage(paramMap, this);
                break;
            case KEY_EXPENSEITEMICONMOB:
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_pictureselector");
                // This action id is the one closedCallBack compares against to route the picker's
                // result.
                parameter.setCloseCallBack(new CloseCallBack(this, KEY_EXPENSEITEMICONMOB));
                getView().showForm(parameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if ("er_expenseitempic".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            IDataModel model = this.getModel();
            // A null return, for example when the picker is closed without choosing, leaves the
            // current icon unchanged.
            String iconField = (String) closedCallBackEvent.getReturnData();
            if (iconField != null) {
                model.setValue("expenseitemicon", iconField);
            }
        } else if (StringUtils.equals(KEY_EXPENSEITEMICONMOB, closedCallBackEvent.getActionId())) {
            // The picture selector returns a map, and the chosen path is under "value".
            Map<String, Object> imgData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (imgData == null) {
                return;
            }
            // A missing "value" becomes an empty string, which is still written and so clears the
            // field.
            String val = imgData.get("value") == null ? "" : imgData.get("value").toString();
            // Strips a leading slash, so "/img/a.png" is stored as "img/a.png". afterLoadData
            // later prefixes the client context path to any stored value that does not already
            // start with it.
            if (val.startsWith("/")) {
                this.getModel().setValue(KEY_EXPENSEITEMICONMOB, val.substring(1));
            } else {
                this.getModel().setValue(KEY_EXPENSEITEMICONMOB, val);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        if ("longnumber".equalsIgnoreCase(propName)) {
            String longNumber = model.getValue(propName).toString();
            this.getModel().setValue("number", longNumber);
        } else if (StringUtils.equals("attribute", propName)) {
            String attribute = (String) model.getValue("attribute");
            // Tax rate by attribute: "2" or "4" gives 9, "3" gives 3, anything else gives 0. The
            // "7" check below then overrides this. For example, "7" ends with taxrate 3, isdefault
            // 0, isoffset 1, isvactax 1 and noinvoice 0.
            if (Arrays.asList("2", "4").contains(attribute)) {
                model.setValue("taxrate", 9);
            } else if (StringUtils.equals(attribute, "3")) {
                model.setValue("taxrate", 3);
            } else {
                model.setValue("taxrate", 0);
            }
            if (StringUtils.equals(attribute, "7")) {
                model.setValue("taxrate", 3);
                model.setValue("isdefault", 0);
            }
            // Only "1" turns offset and VAT off and marks the item as needing no invoice; every
            // other value, including null, sets the opposite flags.
            if (StringUtils.equals(attribute, "1")) {
                model.setValue("isoffset", 0);
                model.setValue("isvactax", 0);
                model.setValue("noinvoice", 1);
            } else {
                model.setValue("isoffset", 1);
                model.setValue("isvactax", 1);
                model.setValue("noinvoice", 0);
            }

        } else if (StringUtils.equals("isvactax", propName)) {
            Boolean isvactax = (Boolean) model.getValue("isvactax");
            // Unchecking VAT forces the tax rate to 0; checking it again leaves the rate as it is.
            if (!isvactax) {
                model.setValue("taxrate", 0);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        IDataModel model = this.getModel();
        // The icon is read before the base handler runs, so the check below uses the value as it
        // was when the operation started.
        String iconUrl = (String) model.getValue("expenseitemicon");
        super.beforeDoOperation(beforeDoOperationEventArgs);
        // Stays empty for operations other than Save and SubmitAndNew, so the default icon is only
        // applied for the "save" and "submitandnew" keys.
        String operationKey = "";
        Object opt = beforeDoOperationEventArgs.getSource();
        if (opt instanceof Save) {
            Save saveOpt = (Save) opt;
            operationKey = saveOpt.getOperateKey();
        }
        if (opt instanceof SubmitAndNew) {
            SubmitAndNew submitOpt = (SubmitAndNew) opt;
            operationKey = submitOpt.getOperateKey();
        }
        if (operationKey.equals("submitandnew") || operationKey.equals("save")) {
            // Only null or a single space counts as missing; an empty string is kept as it is.
            if (iconUrl == null || iconUrl.equals(" ")) {
                String server = RequestContext.get().getClientFullContextPath();
                // The default is stored as a full URL built on the client context path, followed
                // by a ",#fffff" suffix in the same field.
                model.setValue("expenseitemicon", server + "icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff");
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();

        if ("1".equals(model.getValue("isinit")) && model.getValue("createorg") == null) { // 系统预置的项目，补充创建组织
            model.setValue("createorg", getFirstUpdateOrg());
        }

        // 服务器相对路径处理为完整路径
        String expenseitemicon = (String) model.getValue("expenseitemicon");
        if (StringUtils.isNotBlank(expenseitemicon) && expenseitemicon.startsWith("/")) {
            String server = RequestContext.get().getClientFullContextPath();
            server = server.substring(0, server.length() - 1);
            expenseitemicon = server + expenseitemicon;
            model.setValue("expenseitemicon", expenseitemicon);
        }

        String expenseitemiconmob = (String) model.getValue("expenseitemiconmob");
        // The prefix check stops a reload from prefixing twice. Unlike the PC icon, the context
        // path is used untrimmed, matching the slash-stripped values that closedCallBack stores.
        if (StringUtils.isNotBlank(expenseitemiconmob)
                && !expenseitemiconmob.startsWith(RequestContext.get().getClientFullContextPath())) {
            String server = RequestContext.get().getClientFullContextPath();
            expenseitemicon = server + expenseitemiconmob;
            model.setValue("expenseitemiconmob", expenseitemicon);
        }
    }

    /**
     * The root org id is fetched first as the fallback. The company of the current org is returned
     * when both it and its "id" are present.
     */
    private Object getFirstUpdateOrg() {
        // 如果获取不到当前登陆组织，则默认行政组织的一个最上级
        Object defaultOrg = OrgUnitServiceHelper.getRootOrgId();
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(RequestContext.get().getOrgId());
        if (null != company) {
            Object orgid = company.get("id");
            if (orgid != null) {
                return orgid;
            }
        }
        return defaultOrg;
    }
}

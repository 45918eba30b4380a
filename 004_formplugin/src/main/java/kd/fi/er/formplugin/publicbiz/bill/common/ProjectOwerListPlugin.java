/*
 * Adds two list-toolbar operations that edit the project owner entry on expense bills, and widens
 * list visibility to those owners. An operation with no server-side work opens the platform user
 * list, and the picker's close callback carries the chosen users back. closedCallBack then either
 * replaces the owners of the current bill or appends users to every checked bill, and writes an
 * operation log. The action ids set in afterDoOperation must match the ones closedCallBack tests,
 * since that id is the only link between the two steps.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ProjectOwerListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(ProjectOwerListPlugin.class);

    private static final String TOOLBARAP = "toolbarap";
    private static final String CHANGEDPROJECTOWER = "changedprojectower";
    private static final String BATCH_ADDPROJECT_OWER = "batchaddprojectower";
    private static final String PROJECTOWER = "projectower";

    /**
     * For full apps and the "dhc" app, bills on which the current user is a project owner are
     * OR-ed into the special data-permission filter, which widens what the list shows. When no
     * special filter is supplied, nothing is added.
     */
    public void setFilter(SetFilterEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        if (this.isFullApp(appId) || "dhc".equals(appId)) {
            if (e.getSpecialDataPermQFilter() != null) {
                QFilter qf = new QFilter("projectower.fbasedataid_id", "=", userId);
                e.getSpecialDataPermQFilter().or(qf);
            }
        }
    }

    /**
     * A subclass can override this to change which apps get the owner visibility rule.
     */
    protected boolean isFullApp(String appId) {
        return CommonServiceHelper.isFullApp(appId);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on the toolbar control and on both owner buttons, whose keys match the operation
        // keys handled in afterDoOperation.
        this.addItemClickListeners(new String[]{"toolbarap", "changedprojectower", "batchaddprojectower"});
    }

    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Object source = evt.getSource();
        // Only Donothing operations reach the picker, and the operation key then chooses between
        // change and append. Both open a multi-select user list limited to enabled users, and
        // neither opens on the mobile list view.
        if (source instanceof Donothing) {
            String operateKey = evt.getOperateKey();
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
            listShowParameter.setShowUsed(true);
            listShowParameter.setShowApproved(true);
            listShowParameter.setShowQuickFilter(true);
            listShowParameter.setShowFilter(true);
            ListFilterParameter lfp = new ListFilterParameter();
            lfp.setFilter(new QFilter("enable", "=", Boolean.TRUE));
            listShowParameter.setListFilterParameter(lfp);
            BillList billList;
            ListSelectedRowCollection selectedRows;
            Object[] primaryKeyValues;
            ListView view;
            if (StringUtils.equalsIgnoreCase("changedprojectower", operateKey) && !(this.getView() instanceof MobileListView)) {
                billList = (BillList) this.getControl("billlistap");
                selectedRows = billList.getSelectedRows();
                primaryKeyValues = selectedRows.getPrimaryKeyValues();
                view = (ListView) this.getView();
                // Changing owners works on exactly one bill; with zero or several rows checked, a
                // tip is shown and no picker opens.
                if (primaryKeyValues.length != 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一行数据进行变更干系人操作。", "ProjectOwerListPlugin_1", "fi-er-formplugin", new Object[0]));
                    return;
                }

                listShowParameter.setCaption(ResManager.loadKDString("变更干系人", "ProjectOwerListPlugin_0", "fi-er-formplugin", new Object[0]));
                // Pre-selects the bill's current owners so the user edits the existing set rather
                // than starting from nothing.
                listShowParameter.setSelectedRows(this.getUserInSelectedBillsProjectOwer().keySet().toArray());
                // Action id "projectower" routes the close to the replace branch of
                // closedCallBack.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "projectower"));
                view.showForm(listShowParameter);
            } else if (StringUtils.equalsIgnoreCase("batchaddprojectower", operateKey) && !(this.getView() instanceof MobileListView)) {
                view = (ListView) this.getView();
                listShowParameter.setCaption(ResManager.loadKDString("追加干系人", "ProjectOwerListPlugin_2", "fi-er-formplugin", new Object[0]));
                // Append works on all checked rows, so no row count is enforced; the selection is
                // read again when the picker closes.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "batchaddprojectower"));
                view.showForm(listShowParameter);
            }
        }

    }

    /**
     * Each call loads the current row's bill again, so a call made after a save sees the saved
     * owners.
     */
    private DynamicObject getSelectBillProjectOwer() {
        ListView view = (ListView) this.getView();
        Long pkId = (Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return BusinessDataServiceHelper.loadSingle(pkId, view.getEntityTypeId());
    }

    private Map<Long, DynamicObject> getUserInSelectedBillsProjectOwer() {
        // Maps user id to user object from the owner entry rows; Collectors.toMap throws if two
        // rows carry the same user id.
        return (Map) this.getSelectBillProjectOwer().getDynamicObjectCollection("projectower").stream().collect(Collectors.toMap((k) -> {
            return k.getLong("FBASEDATAID_id");
        }, (k) -> {
            return k.getDynamicObject("fbasedataid");
        }));
    }

    private void setUsersToSelectedBillProjectOwer(Set<Long> ids) {
        DynamicObject selectBill = this.getSelectBillProjectOwer();
        DynamicObjectCollection projectowers = selectBill.getDynamicObjectCollection("projectower");
        // 借助一条新行取得分录的数据类型
        if (projectowers.size() == 0) {
            projectowers.addNew();
        }

        // The row type is kept before clearing because new owner rows need it once the collection
        // is empty.
        DynamicObjectType projectOwersType = projectowers.get(0).getDataEntityType();
        projectowers.clear();
        selectBill.set("projectower", projectowers);

        try {
            TXHandle txHandle = TX.required();
            Throwable primaryException = null;

            try {
                try {
                    // The bill is first saved with an empty owner entry, then refilled from ids
                    // and saved again. Both saves run in one transaction, so a failure in either
                    // is rolled back.
                    SaveServiceHelper.save(new DynamicObject[]{selectBill});
                    Iterator idIterator = ids.iterator();

                    while (idIterator.hasNext()) {
                        Long userId = (Long) idIterator.next();
                        DynamicObject ownerRow = new DynamicObject(projectOwersType);
                        // Both the base-data reference and its id column are set to the user id.
                        ownerRow.set("fbasedataid", userId);
                        ownerRow.set("FBASEDATAID_id", userId);
                        projectowers.add(ownerRow);
                    }

                    selectBill.set("projectower", projectowers);
                    SaveServiceHelper.save(new DynamicObject[]{selectBill});
                } catch (Exception saveException) {
                    // The failure marks the transaction for rollback and is rethrown, so the
                    // caller never reaches its logging step.
                    txHandle.markRollback();
                    throw new RuntimeException(saveException);
                }
            } catch (Throwable ex) {
                primaryException = ex;
                throw ex;
            } finally {
                // Closes the handle; if closing fails while an earlier exception is propagating,
                // the close error is attached to it as suppressed rather than replacing it.
                if (txHandle != null) {
                    if (primaryException != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }

        } catch (Exception e) {
            // Any failure leaves this method as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private void addUsersToSelectedBillProjectOwer(Set<Long> ids) {
        ListView view = (ListView) this.getView();
        // Loads all checked bills in one call, then updates each bill and saves it with its own
        // call.
        Object[] pkIds = view.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] selectBills = BusinessDataServiceHelper.load(pkIds, view.getListModel().getDataEntityType());
        DynamicObject[] bills = selectBills;
        int billCount = selectBills.length;

        for (int i = 0; i < billCount; ++i) {
            DynamicObject selectBill = bills[i];
            DynamicObjectCollection projectowers = selectBill.getDynamicObjectCollection("projectower");
            // Existing owner ids are collected so that a picked user who is already an owner is
            // not added again; users are only added, never removed.
            Set<Long> existids = new HashSet();
            projectowers.stream().forEach((v) -> {
                existids.add((Long) v.get("FBASEDATAID_id"));
            });
            DynamicObjectType projectOwersType;
            // An empty entry gets the same temporary row as the replace path, so its row type can
            // be read.
            if (projectowers.size() == 0) {
                projectowers.addNew();
                projectOwersType = projectowers.get(0).getDataEntityType();
                projectowers.clear();
            } else {
                projectOwersType = projectowers.get(0).getDataEntityType();
            }

            Iterator idIterator = ids.iterator();

            while (idIterator.hasNext()) {
                Long userId = (Long) idIterator.next();
                DynamicObject ownerRow = new DynamicObject(projectOwersType);
                ownerRow.set("fbasedataid", userId);
                ownerRow.set("FBASEDATAID_id", userId);
                if (!existids.contains(userId)) {
                    projectowers.add(ownerRow);
                }
            }

            selectBill.set("projectower", projectowers);
            SaveServiceHelper.save(new DynamicObject[]{selectBill});
        }

    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        List<ListSelectedRow> selectUsers;
        if (StringUtils.equalsIgnoreCase(actionId, "projectower")) {
            selectUsers = (List) evt.getReturnData();
            Set<Long> ids = new HashSet();
            // A null or empty result ends the callback with no change.
            if (selectUsers == null || selectUsers.size() == 0) {
                return;
            }

            selectUsers.stream().forEach((v) -> {
                ids.add((Long) v.getPrimaryKeyValue());
            });
            this.setUsersToSelectedBillProjectOwer(ids);

            // Logging runs after the save, and its errors are only written to the log, so a
            // logging failure never undoes the owner change.
            try {
                ListView view = (ListView) this.getView();
                String billNo = view.getCurrentSelectedRowInfo().getBillNo();
                List<String> names = null;
                // Owners are read back from the database, so the log lists the names actually
                // saved; with no owners, names stays null and prints as null.
                Map<Long, DynamicObject> projectOwer = this.getUserInSelectedBillsProjectOwer();
                if (projectOwer != null && projectOwer.size() > 0) {
                    names = (List) projectOwer.values().stream().map((user) -> {
                        return user.getLocaleString("name").getLocaleValue();
                    }).collect(Collectors.toList());
                }

                MultiLangEnumBridge msg = new MultiLangEnumBridge(String.format("编号%1s，变更干系人成功,变更后的人员姓名为%2s", billNo, names), "ProjectOwerListPlugin_3", "fi-er-formplugin");
                MultiLangEnumBridge opName = new MultiLangEnumBridge("变更干系人", "ProjectOwerListPlugin_0", "fi-er-formplugin");
                this.saveOperationLog(billNo, msg, "projectower", opName);
            } catch (Exception e) {
                log.error("变更干系人保存上机操作日志报错", e);
            }
        } else if (StringUtils.equalsIgnoreCase(actionId, "batchaddprojectower")) {
            selectUsers = (List) evt.getReturnData();
            Set<Long> ids = new HashSet();
            if (selectUsers == null || selectUsers.size() == 0) {
                return;
            }

            selectUsers.stream().forEach((v) -> {
                ids.add((Long) v.getPrimaryKeyValue());
            });
            this.addUsersToSelectedBillProjectOwer(ids);

            try {
                // Names come from the picker rows, not the bills, so they include users a bill
                // already had.
                ArrayList<String> names = new ArrayList();
                selectUsers.forEach((v) -> {
                    names.add(v.getName());
                });
                ListView view = (ListView) this.getView();
                // Bill numbers are collected into a set and later joined with commas to form the
                // log's bill number field.
                Set<String> billNos = (Set) view.getSelectedRows().stream().map(ListSelectedRow::getBillNo).collect(Collectors.toSet());
                MultiLangEnumBridge msg = new MultiLangEnumBridge(String.format("编号%1s，追加干系人成功,追加的人员姓名为%2s", billNos, names), "ProjectOwerListPlugin_4", "fi-er-formplugin");
                MultiLangEnumBridge opName = new MultiLangEnumBridge("追加干系人", "ProjectOwerListPlugin_2", "fi-er-formplugin");
                this.saveOperationLog(StringUtils.join(billNos, ","), msg, "batchaddprojectower", opName);
            } catch (Exception e) {
                log.error("追加干系人保存上机操作日志报错", e);
            }
        }

    }

    private void saveOperationLog(String billno, MultiLangEnumBridge msg, String key, MultiLangEnumBridge opName) {
        // The log is written against the organization from the request context and the current
        // view.
        OperationLogUtil.saveLogInfo(billno, msg, RequestContext.get().getOrgId(), "", opName, this.getView());
    }
}

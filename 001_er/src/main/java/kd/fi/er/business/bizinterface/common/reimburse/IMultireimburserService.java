/*
 * Handles the list returned when several reimbursers are picked, spreading the chosen users over
 * the expense entry rows. The first selected user overwrites the reimburser and cost department of
 * the current row of "expenseentryentity". Each further user gets a newly created row. The
 * reimburser field is "pubreimburser" on public reimburse bills and "reimburser" on all others.
 * The cost department comes from the user's posting record in "entryentity".
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public interface IMultireimburserService   {
    //报销人负责人--选择报销人返回的处理逻辑
    default void multireimClosedCallBackLogic(IFormView view, ClosedCallBackEvent e, String actionId) {
        // Callbacks for other actions are ignored, so a form plugin can pass every close callback
        // here along with its own action id.
        if(!StringUtils.equals(e.getActionId(), actionId)) {
            return;
        }
        IDataModel model = view.getModel();
        if(null == e.getReturnData()) {
            return;
        }

        // The cast assumes the closed list returned a selected-row collection.
        ListSelectedRowCollection returnData = ( ListSelectedRowCollection ) e.getReturnData();
        if(returnData.size() < 1)  {
            return;
        }
        int rowindex;
        for(int i = 0; i < returnData.size(); i++) {
            ListSelectedRow selectedRow = returnData.get(i);
            // The row's primary key is the user id; the entry key is set only when a particular
            // posting of a user with several postings was picked.
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            Long entryPkValue = (Long) selectedRow.getEntryPrimaryKeyValue();
            DynamicObject user = CommonServiceHelper.getUser(userId);
            DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
            DynamicObject deptEntry = null;
            //多任职时，entryPkValue有值，此时根据分录id过滤出正确的用户部门
            if(entryPkValue == null) {
                // With no entry key, any posting not flagged as part-time is taken; when none
                // qualifies, deptEntry stays null.
                deptEntry = deptEntrys.stream().filter(deptE -> !deptE.getBoolean("ispartjob")).findAny().orElse(null);
            } else {
                deptEntry = deptEntrys.stream().filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue())).findAny().orElse(null);
            }
            // Example: picking users A, B and C while row 2 is current writes A into row 2 and
            // puts B and C into two new rows.
            if(i == 0) {
                //第一位报销人时，写入当前行
                rowindex = model.getEntryCurrentRowIndex("expenseentryentity");
                // An index of -1 means no current row, and then the first user is not written
                // anywhere.
                if(rowindex != -1 && rowindex < model.getEntryRowCount("expenseentryentity")) {
                    if(!ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
                        model.setValue("reimburser", userId, rowindex);
                    } else {
                        model.setValue("pubreimburser", userId, rowindex);
                    }

                    rowindex = model.getEntryCurrentRowIndex("expenseentryentity");
                    if(rowindex != -1 && rowindex < model.getEntryRowCount("expenseentryentity")) {
                        // On this row the department is cleared when no posting was found, so the
                        // previous reimburser's department does not stay.
                        if(deptEntry != null) {
                            model.setValue("entrycostdept", ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt")), rowindex);
                        } else {
                            model.setValue("entrycostdept",null, rowindex);
                        }
                    }
                }
            } else {
                //多位报销人时，新增行
                int index = model.createNewEntryRow("expenseentryentity");
                if(!ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
                    model.setValue("reimburser", userId, index);
                } else {
                    model.setValue("pubreimburser", userId, index);
                }
                // Unlike the first row, an added row keeps no department when the user has no
                // matching posting.
                if(deptEntry != null) {
                    if(index != -1 && index < model.getEntryRowCount("expenseentryentity")) {
                        model.setValue("entrycostdept", ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt")), index);
                    }
                }
            }
        }
    }
}

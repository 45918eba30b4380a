/*
 * Base for filling a bill's account entry with one payee row per person, using each person's first
 * default receiving account. Subclasses set the static ACC_ENTRY_NAME and applier before calling
 * the shared helpers, because clearAccountEntry and buildAccountEntryView write to whatever entry
 * name is stored there. buildAccountEntryView returns the ids it could not fill, and showConfirm
 * turns those ids into one message naming the users.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;

public abstract class MultiAccountEntryHandler {
    /**
     * Both fields are static, so their values are shared by every handler instance and subclass.
     * The last generateAccountEntry call decides which entry all the helpers touch.
     */
    public static String ACC_ENTRY_NAME;
    public static DynamicObject applier;

    /**
     * 生成账户分录
     * @param view
     */
    public abstract void generateAccountEntry(IFormView view);

    /**
     * 删除账户分录
     * @param model
     */
    public void clearAccountEntry(IDataModel model) {
        model.deleteEntryData(ACC_ENTRY_NAME);
    }

    /**
     * 未生成账户分录时给出提示
     * @param reimburseIds
     * @param view
     */
    protected void showConfirm(Set<Long> reimburseIds, IFormView view) {
        if (!reimburseIds.isEmpty()){
            // Names are read from the cached bos_user data. Ids with no user record are left out
            // of the message.
            Map<Object, DynamicObject> usersById = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name",new QFilter[]{new QFilter("id", "in", reimburseIds)});
            if (usersById != null && usersById.size() > 0){
                List<String> userNameList = new ArrayList<>(usersById.size());
                for (Map.Entry<Object, DynamicObject> entry : usersById.entrySet()) {
                    DynamicObject dynamicObject = entry.getValue();
                    userNameList.add(dynamicObject.getLocaleString("name").getLocaleValue());
                }
                // The list is inserted through List.toString, so two users appear as "[A, B]"
                // inside the message.
                view.showConfirm(String.format(ResManager.loadKDString("%s没有自动产生收款信息，请手工添加。","MultiAccountEntryHandler_0","fi-er-business",new Object[0]), userNameList),
                        MessageBoxOptions.OK);
            }
        }
    }

    protected Set<Long> buildAccountEntryView(Map<Long, BigDecimal> applierAmountMap, IFormView view) {
        Set<Long> failedIds = new HashSet<>(applierAmountMap.size());
        // Example: with {1001=100.00, 1002=50.00}, where 1002 has no default account, one row is
        // added for 1001 and {1002} is returned.
        applierAmountMap.forEach((reimburserId, approveCurrAmount) -> {
            //生成账户分录
            IDataModel model = view.getModel();
            // Only the first account in the returned list is used. A null list, an empty list or a
            // null first element all count as a failure.
            List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId, null,false);
            if (defaultAccounts != null && !defaultAccounts.isEmpty()) {
                DynamicObject defaultAccount = defaultAccounts.get(0);
                if (null == defaultAccount) {
                    //如果无默认收款账户
                    failedIds.add(reimburserId);
                    return;
                }
                int rowIndex = model.createNewEntryRow(ACC_ENTRY_NAME);
                CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);

                Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
                // The approved amount is in the bill's currency. The original-currency amount is
                // derived from it using the row's currency, exchange rate and quote type, and both
                // the receive fields and the unpaid fields start at the full amount.
                BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(approveCurrAmount, currencyMap, (String) model.getValue("accquotetype", rowIndex));
                model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
                model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
                model.setValue("receiveamount", approveCurrAmount, rowIndex);
                model.setValue("orireceiveamount", approveOriAmount, rowIndex);
                model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
                model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
            } else {
                failedIds.add(reimburserId);
            }
        });
        return failedIds;
    }
}

/*
 * Rebuilds the account entry of a trip request from its travellers: each distinct traveller on any
 * trip row gets one row with their first default receiving account and zero amounts.
 * generateAccountEntry sets the shared static fields, clears the old rows and then calls
 * createAccountEntry, so existing rows never survive a rebuild. Travellers who get no row are
 * listed in one confirm dialog at the end.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripReqMultiAccountEntryMobHandler extends MultiAccountEntryHandler {

    @Override
    public void generateAccountEntry(IFormView view) {
        ACC_ENTRY_NAME = "accountentry";
        // applier is stored in the shared static field for helpers that read it;
        // createAccountEntry itself does not use it.
        applier = (DynamicObject) view.getModel().getValue("applier");
        clearAccountEntry(view.getModel());
        createAccountEntry(view);
    }

    /**
     * 根据行程人数分录生成账户分录
     * @param view
     */
    protected void createAccountEntry(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
        // This is a set, so a traveller who appears on several trip rows still gets only one
        // account row.
        Set<Long> idSet = new HashSet<>();
        Set<Long> errIdSet = new HashSet<>();
        for (DynamicObject entry : tripEntry) {
            DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
            for (DynamicObject traveler : travelers) {
                idSet.add(ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid")));
            }
        }
        // Travellers whose base data yields a null key are dropped here instead of being looked
        // up.
        idSet.remove(null);

        for (Long travelerId : idSet) {
            List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(travelerId, null, false);
            if (defaultAccounts != null && !defaultAccounts.isEmpty()) {
                DynamicObject defaultAccount = defaultAccounts.get(0);
                if (null == defaultAccount) {
                    // 如果无默认收款账户
                    errIdSet.add(travelerId);
                    continue;
                }

                int rowIndex = model.createNewEntryRow("accountentry");
                CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);

                Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, travelerId);

                model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
                model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
                // Amounts start at zero here; unlike buildAccountEntryView, no per-person amount
                // is assigned.
                model.setValue("receiveamount", BigDecimal.ZERO, rowIndex);
                model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
                model.setValue("accnotpayamount", BigDecimal.ZERO, rowIndex);
                model.setValue("oriaccnotpayamount", BigDecimal.ZERO, rowIndex);
            } else {
                errIdSet.add(travelerId);
            }
        }
        // The amount field is re-written only when there is exactly one account row. With zero
        // rows or several rows, the row amounts stay at zero.
        int entryRowCount = model.getEntryRowCount("accountentry");
        if (entryRowCount == 1) {
            // 强制触发金额变更事件
            Object value = model.getValue("amount");
            // The zero is written inside beginInit/endInit, which suppresses change events, so
            // only the final write of the saved value reaches the model's amount change handling.
            model.beginInit();
            model.setValue("amount", BigDecimal.ZERO);
            model.endInit();
            model.setValue("amount", value);
        }
        showErrorConfirm(errIdSet, view);
    }

    /**
     * 未生成账户分录时给出提示
     * @param reimburseIds
     * @param view
     */
    protected void showErrorConfirm(Set<Long> reimburseIds, IFormView view) {
        if (!reimburseIds.isEmpty()) {
            Map<Object, DynamicObject> usersById = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name",
                    new QFilter[] { new QFilter("id", "in", reimburseIds) });

            // The map is non-empty here, so at least one separator is appended and the
            // deleteCharAt below always finds one.
            if (usersById != null && !usersById.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                Iterator<Map.Entry<Object, DynamicObject>> iterator = usersById.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, DynamicObject> next = iterator.next();
                    DynamicObject dynamicObject = next.getValue();
                    builder.append(dynamicObject.getLocaleString("name").getLocaleValue()).append('，');
                }
                // Removes the trailing full-width comma: names A and B build "A，B，" and end as
                // "A，B".
                builder.deleteCharAt(builder.lastIndexOf("，"));
                view.showConfirm(String.format(ResManager.loadKDString("%s未自动产生收款信息，请手工添加。", "MultiTripReimburserPlugin_0", "fi-er-formplugin", new Object[0]), builder),
                        MessageBoxOptions.OK);
            }
        }
    }
}

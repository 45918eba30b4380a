/*
 * Finds the trip reimbursement bills generated from a trip request through the bill tracker and
 * opens the first one whose status is not H, in edit or view mode, with show parameters chosen by
 * whether the calling view is mobile or desktop. The opening path is always the same: query the
 * tracked targets, pick a status from the first row, build a show parameter, then call showForm on
 * the caller's view. Other helpers fill a target bill while it is being built: one writes the
 * default payee account and pay mode into the first account row, and others copy multi-basedata
 * field rows from source trip entries into target trip entries by row index. Several public
 * methods are kept as stubs that return empty collections or do nothing. No state is shared
 * between methods.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@KSObject
public class BillRelateUtils {


    /**
     * 是否存在非废弃状态的报销单，存在时打开第一张
     *
     * @param tripreqbillInfo
     * @param view
     * @return
     */
    @SdkDeprecated
    public static boolean existReimburse(DynamicObject tripreqbillInfo, IFormView view) {
        // A loan request skips the lookup entirely and yields false. For any other request the
        // result is true only when at least one matching bill was found and the first was opened.
        boolean isloan = tripreqbillInfo.getBoolean("isloan");
        if (!isloan) {//不是借款申请
            //查询并打开存在的报销单
            int existReimburseCount = showExistTripReimburseBills(view, (Long) tripreqbillInfo.getPkValue());
            if (existReimburseCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取存在的报销单
     * @param sourceBillId 申请单id
     * @return
     */
    public static DynamicObjectCollection getExistReimburseBills(Long sourceBillId) {
        // The tracker result is keyed by target form id. Only the ids under the trip reimbursement
        // form feed the query, and bills of other target forms are ignored.
        Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", new Long[]{sourceBillId});
        QFilter qFilter = new QFilter("id", "in",targetBillGroup.get("er_tripreimbursebill"));
        // Bills with status H are excluded, so both the count and the bill that gets opened cover
        // other statuses only.
        qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
        return QueryServiceHelper.query("er_tripreimbursebill", "id,billstatus", new QFilter[]{qFilter});
    }

    /**
     * Same query as getExistReimburseBills, but it also selects billkind, which
     * showExistTripReimburseBills needs to choose between the grid and the standard form.
     */
    private static DynamicObjectCollection getExistTripReimburseBills(Long tripReqId) {
        Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", new Long[]{tripReqId});
        QFilter qFilter = new QFilter("id", "in",targetBillGroup.get("er_tripreimbursebill"));
        qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
        return QueryServiceHelper.query("er_tripreimbursebill", "id,billstatus,billkind", new QFilter[]{qFilter});
    }

    /**
     * 查询并且打开存在的单据
     * @param view 申请单view
     * @param targetFormId 打开的单据界面标识
     * @param sourceBillId 申请单id
     * @return 存在的报销单数
     */
    @KSMethod
    public static int showExistReimburseBills(IFormView view, String targetFormId, Long sourceBillId) {
        DynamicObjectCollection existReimburseBills = getExistReimburseBills(sourceBillId);
        // The count is returned even when it is zero. Callers read a value above zero as "a bill
        // exists and was opened".
        int existReimburseCount = existReimburseBills.size();
        if (existReimburseCount > 0) {
            // Only the first row is opened. The query passes no sort order, so which bill counts
            // as first depends on the order the query returns.
            DynamicObject existReimburseBill = existReimburseBills.get(0);
            String existBillStatus = existReimburseBill.getString("billstatus");
            OperationStatus status = null;
            // Status A or D, in any letter case, opens in edit mode. Every other value opens
            // read-only, including null, because "A".equalsIgnoreCase(null) is false.
            if ("A".equalsIgnoreCase(existBillStatus)
                    || "D".equalsIgnoreCase(existBillStatus)) {
                status = OperationStatus.EDIT;
            } else {
                status = OperationStatus.VIEW;
            }

            Long existReimburseId = existReimburseBill.getLong("id");
            // On a mobile view getShowParameter appends "_mob" to targetFormId. For example,
            // er_tripreimbursebill becomes er_tripreimbursebill_mob.
            BillShowParameter billShowParameter = getShowParameter(targetFormId, view, existReimburseId, status);
            view.showForm(billShowParameter);
        }
        return existReimburseCount;
    }

    /**
     * Follows the same flow as showExistReimburseBills, but builds the show parameter inline. This
     * lets it pick the form from billkind and take the caption from that form's metadata.
     */
    @SuppressWarnings("deprecation")
    private static int showExistTripReimburseBills(IFormView view, Long tripReqId) {
        DynamicObjectCollection existReimburseBills = getExistTripReimburseBills(tripReqId);
        int existReimburseCount = existReimburseBills.size();
        if (existReimburseCount > 0) {
            DynamicObject existReimburseBill = existReimburseBills.get(0);
            String existBillStatus = existReimburseBill.getString("billstatus");
            OperationStatus status = null;
            if ("A".equalsIgnoreCase(existBillStatus)
                    || "D".equalsIgnoreCase(existBillStatus)) {
                status = OperationStatus.EDIT;
            } else {
                status = OperationStatus.VIEW;
            }

            Long existReimburseId = existReimburseBill.getLong("id");
            BillShowParameter billShowPrameter = new BillShowParameter();
            // A billkind of "1" selects the grid form. Any other value, null included, selects the
            // standard form, so a mobile view with billkind "1" opens er_tripreim_grid_mb.
            String billKind = existReimburseBill.getString("billkind");
            String formId = "";
            ShowType showType;
            // A mobile view replaces the parameter with a mobile one and always floats. A desktop
            // view reuses the show type from the calling form's configuration.
            if (view instanceof IMobileListView || view instanceof IMobileView) {
                billShowPrameter = new MobileBillShowParameter();
                showType = ShowType.Floating;
                formId = StringUtils.equals(billKind, "1") ? "er_tripreim_grid_mb" : "er_tripreimbursebill_mob";
            } else {
                showType = view.getFormShowParameter().getFormConfig().getShowType();
                formId = StringUtils.equals(billKind, "1") ? "er_tripreimbill_grid" : "er_tripreimbursebill";
            }

            // The parent form id is copied from the caller's own show parameter, so the opened
            // bill sits under the same parent.
            billShowPrameter.setParentFormId(view.getFormShowParameter().getParentFormId());
            billShowPrameter.getOpenStyle().setShowType(showType);
            billShowPrameter.setFormId(formId);
            billShowPrameter.setStatus(status);
            billShowPrameter.setPkId(existReimburseId);
            // The caption is read from the metadata of whichever form id was chosen above, so it
            // matches the grid or standard form actually opened.
            billShowPrameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
            view.showForm(billShowPrameter);
        }
        return existReimburseCount;
    }

    /**
     * Builds the parameter for an arbitrary form id. On mobile it swaps in a mobile parameter,
     * floats it and appends "_mob" to the id. On desktop it keeps the caller's show type and sets
     * a fixed localized caption only for er_tripreimbursebill; any other id is left without a
     * caption here.
     */
    private static BillShowParameter getShowParameter(String entityId, IFormView view, Long billid, OperationStatus operationStatus) {
        BillShowParameter billShowPrameter = new BillShowParameter();
        ShowType showType;
        if (view instanceof IMobileListView || view instanceof IMobileView) {
            billShowPrameter = new MobileBillShowParameter();
            showType = ShowType.Floating;
            entityId = entityId + "_mob";
        } else {
            showType = view.getFormShowParameter().getFormConfig().getShowType();
            if(entityId.equals("er_tripreimbursebill")) {
                billShowPrameter.setCaption(ResManager.loadKDString("差旅报销单", "BillRelateUtils_0", "fi-er-business", new Object[0]));
            }
        }
        // These setters run after the mobile swap, so they apply to whichever parameter object is
        // in use. The desktop caption survives because the object is not replaced on that path.
        billShowPrameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        billShowPrameter.getOpenStyle().setShowType(showType);
        billShowPrameter.setFormId(entityId);
        billShowPrameter.setStatus(operationStatus);
        billShowPrameter.setPkId(billid);
        return billShowPrameter;
    }


    /**
     * 取消F7多选选项
     */
    @KSMethod
    public static void cancelF7MulSelect(AbstractFormPlugin formPlugin) {
        // The control keyed "payer" must be a BasedataEdit for this cast to hold. Rather than
        // changing the field once, the listener forces single selection each time its selection
        // list is about to open.
        BasedataEdit payerF7 = (BasedataEdit) formPlugin.getView().getControl("payer");
        payerF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The cast assumes the selection form opened for this field is a list form.
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(false);
        });
    }

    /**
     * 已废弃，返回空集合。
     *
     * @param targetTripEntry
     * @return
     */
    @Deprecated
    public static Set<Long> getTargetTravelerIdSet(DynamicObject targetTripEntry) {
        // Always returns a new empty set; the argument is not read.
        return new HashSet<>();
    }

    /**
     * 取默认账户和默认结算方式设置到收款信息分录
     *
     * @param userId
     * @param targetBill
     * @param billDataEntity
     */
    public static void setDefaultAccount(Long userId, DynamicObject targetBill, ExtendedDataEntity billDataEntity) {
        // The default account depends on the user, while the default pay mode is fetched without
        // any argument.
        DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);
        DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();

        DynamicObjectCollection accounts = targetBill.getDynamicObjectCollection("accountentry");
        // Only the first account row is filled; a row is added when the collection is empty. With
        // three existing rows, rows 1 and 2 keep their values.
        DynamicObject account = accounts.size() > 0 ? accounts.get(0) : accounts.addNew();
        // When the user has no default account, the payer fields keep their previous values, but
        // the pay mode below is still set.
        if (defaultAccount != null) {
            account.set("payeraccount02", defaultAccount.getString("payeraccount02"));
            account.set("payeraccount", defaultAccount.getString("payeraccount"));
            account.set("payeraccount01", defaultAccount.getString("payeraccount01"));
            account.set("payer", defaultAccount);
            account.set("payerbank_id",defaultAccount.getLong("payerbank_id"));
            account.set("payername", defaultAccount.getString("outpayer"));

            // 当有启用多币种，币种取默认账户的币种，如果默认账户没有币种则不设置币种
            boolean isCurrency = targetBill.getBoolean("iscurrency");
            // The account currency is copied only when the bill has iscurrency on and the default
            // account carries a CURRENCY value. Otherwise accountcurrency stays as it was.
            if (isCurrency) {
                DynamicObject currency = defaultAccount.getDynamicObject("CURRENCY");
                if (currency != null) {
                    account.set("accountcurrency", currency.getPkValue());
                }
            }
        }

        account.set("paymode", payMode);

        // The whole account collection is written back through the extended data entity, not just
        // the changed row.
        billDataEntity.setValue("accountentry", accounts);
    }

    /**
     * Builds a collection holding a single multi-basedata row that points at baseData, typed from
     * the entry or sub-entry property named propName.
     */
    @SdkDeprecated
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, DynamicObject subEntity, String propName, DynamicObject baseData) {

        // entity is expected to be an entry row: its type's parent gives the bill form id, and its
        // own type name gives the entry key in that form.
        String formID = entity.getDataEntityType().getParent().getName();
        String entityName = entity.getDataEntityType().getName();
        IDataEntityProperty currentProperty;
        // subEntity is only tested for null. When present, the property is looked up in the
        // sub-entry keyed "entryentity" under the entry; otherwise it is looked up in the entry
        // row type itself.
        if (subEntity != null) {
            IDataEntityProperty subEntry = ((EntryProp) EntityMetadataCache.getDataEntityType(formID).getProperties().get(entityName)).getDynamicCollectionItemPropertyType()
                    .getProperties().get("entryentity");
            currentProperty = ((SubEntryProp) subEntry).getDynamicCollectionItemPropertyType().getProperties().get(propName);

        } else {
            currentProperty = ((EntryProp) EntityMetadataCache.getDataEntityType(formID).getProperties().get(entityName)).getDynamicCollectionItemPropertyType()
                    .getProperties().get(propName);
        }


        // The cast requires propName to name a multi-basedata property.
        DynamicObjectType currentProType = ((MulBasedataProp) currentProperty).getDynamicCollectionItemPropertyType();

        // The map only ever holds the one row built from baseData, so the returned collection
        // always has exactly one element.
        Map<Object, DynamicObject> rowsByBaseDataId = new HashMap<>();
        DynamicObject newObj = new DynamicObject(currentProType);
        newObj.set("fbasedataid", baseData);
        newObj.set("fbasedataid_id", baseData.getPkValue());
        rowsByBaseDataId.put(baseData.getPkValue(), newObj);

        // The collection is created with entity as its parent.
        DynamicObjectCollection collection = new DynamicObjectCollection(currentProType, entity);
        for (Map.Entry<Object, DynamicObject> entry : rowsByBaseDataId.entrySet()) {
            collection.add(entry.getValue());
        }

        return collection;
    }

    /**
     * Copies the multi-basedata field mulFieldKey from each source trip entry into the target trip
     * entry at the same index, looking the property up by the same key on both bill types.
     */
    public static void getTargetTripentryMulFieldKeyInfo(String mulFieldKey, DynamicObject sourceBillObject, BillEntityType srcMainType,
                                                         BillEntityType tgtMainType, DynamicObject targetBill) {
        MulBasedataProp targetFieldProp = (MulBasedataProp) tgtMainType.findProperty(mulFieldKey);
        MulBasedataProp sourceFieldProp = (MulBasedataProp) srcMainType.findProperty(mulFieldKey);
        DynamicObjectCollection sourceBillTripentrys = sourceBillObject.getDynamicObjectCollection("tripentry");
        DynamicObjectCollection targetBillTripentrys = targetBill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < sourceBillTripentrys.size(); i++) {
            // Source row i maps to target row i. When the target has fewer rows, the surplus
            // source rows all map to the last target row, which is cleared on each pass and so
            // ends up holding the last source row's values. For example, with 3 source rows and 2
            // target rows the mapping is 0→0, 1→1, 2→1, and row 1 keeps source row 2. Target rows
            // beyond the source count are left untouched.
            int j = (i < targetBillTripentrys.size()) ? i : (targetBillTripentrys.size() - 1);
            DynamicObject targetBillTripentry = targetBillTripentrys.get(j);
            DynamicObjectCollection targetFieldRows = targetBillTripentry.getDynamicObjectCollection(mulFieldKey);
            targetFieldRows.clear();  //清空预设行数据
            DynamicObject sourceBillTripentry = sourceBillTripentrys.get(i);
            DynamicObjectCollection sourceFieldRows = sourceBillTripentry.getDynamicObjectCollection(mulFieldKey);
            for (DynamicObject srcFieldRow : sourceFieldRows) {
                DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
                // Only the referenced id is copied, into a new row of the target property's item
                // type, not the source row object itself.
                targetFieldProp.getRefIdProp().setValue(targetFieldRow, sourceFieldProp.getRefIdProp().getValue(srcFieldRow));
                targetFieldRows.add(targetFieldRow);
            }
        }
    }


    /**
     * 已废弃，返回空列表。
     */
    @Deprecated
    public static List<Map<String, Object>> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, Set<Long> travelerIdSet, Map<String, List<DynamicObject>> tripExpenseItemMap, List<Map<String, Object>> tripOrders, Map<String, Object> montrhEntryMap, boolean isShowInvoiceEntry) {
        // Always returns a new empty list; none of the arguments are read.
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * Multi-source version of the copy above: trip entries of all source bills are pooled before
     * rows are mapped by index.
     */
    @SdkDeprecated
    public static void getTargetTripentryMulFieldKeyInfoMutiBOTP(String mulFieldKey, DynamicObject[] sourceBillObject, BillEntityType srcMainType,
                                                                 BillEntityType tgtMainType, DynamicObject targetBill) {
        MulBasedataProp targetFieldProp = (MulBasedataProp) tgtMainType.findProperty(mulFieldKey);
        MulBasedataProp sourceFieldProp = (MulBasedataProp) srcMainType.findProperty(mulFieldKey);
        // Entries are concatenated in array order, so the index runs across bills. For example,
        // bill A with 2 rows and bill B with 1 row give indices 0 and 1 from A and index 2 from B.
        List<DynamicObject> sourceTripEntry = Arrays.stream(sourceBillObject).flatMap(l -> l.getDynamicObjectCollection("tripentry").stream()).collect(Collectors.toList());
        DynamicObjectCollection targetBillTripentrys = targetBill.getDynamicObjectCollection("tripentry");
        // The target entries go through this helper before any index is mapped, so the mapping
        // works on the collection as that call leaves it.
        TripReimburseServiceHelper.adjuestTripEntrys(targetBillTripentrys);
        for (int i = 0; i < sourceTripEntry.size(); i++) {
            // 用申请单行数据覆盖预设行的数据，预设行不够时用最后一个预设行
            int j = (i < targetBillTripentrys.size()) ? i : (targetBillTripentrys.size() - 1);
            DynamicObject targetBillTripentry = targetBillTripentrys.get(j);
            DynamicObjectCollection targetFieldRows = targetBillTripentry.getDynamicObjectCollection(mulFieldKey);
            targetFieldRows.clear();  //清空预设行数据

            // Source and target rows are paired by position only; no key of the trip entry is
            // compared.
            DynamicObject sourceBillTripentry = sourceTripEntry.get(i);
            DynamicObjectCollection sourceFieldRows = sourceBillTripentry.getDynamicObjectCollection(mulFieldKey);
            for (DynamicObject srcFieldRow : sourceFieldRows) {
                DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
                targetFieldProp.getRefIdProp().setValue(targetFieldRow, sourceFieldProp.getRefIdProp().getValue(srcFieldRow));
                targetFieldRows.add(targetFieldRow);
            }
        }
    }

    /**
     * 已废弃，返回空列表。
     *
     * @param companyId 公司
     * @param str
     * @return
     */
    @Deprecated
    public static List<DynamicObject> getDefaultExpenseItems(Long companyId, String str) {
        // Returns an empty, modifiable list sized for one element; both arguments are ignored.
        return Lists.newArrayListWithExpectedSize(1);
    }

    /**
     * 已废弃，不做任何处理。
     *
     * @param dyns
     * @param dyn
     * @param number
     * @param i
     */
    @Deprecated
    public static void initDefaultTargetEntryData(List<DynamicObject> dyns, DynamicObject dyn, String number, int i) {

    }

}

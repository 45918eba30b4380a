/*
 * Builds one supplier checking (reconciliation) bill from a header model and its detail-line
 * models, then marks each line as reconciled or not against the matching order. Callers must call
 * addExistDataFilter before generateData, because it stores the CheckingBillExistDataModel that
 * generateData and autoBalanceAccount read. addExistDataFilter first copies shared values from the
 * first detail onto the header, then lets the header and every detail register their lookup keys.
 * generateData builds the header, stamps its bill number on each detail, and may override the
 * header's settlement entity from the stored detail rows. It then runs autoBalanceAccount, which
 * compares each checking row with its order and sets the header's overall result.
 */
package kd.fi.er.business.trip.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.validate.Validate;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripVerifyComparator;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

public class CheckingBillModel implements IDataModel {
    private static final Log logger = LogFactory.getLog(CheckingBillModel.class);
    private CheckingBillHeaderModel checkingBillHeaderModel;
    private List<AbstractCheckingBillDetailModel> checkingBillDetailModels;
    private CheckingBillExistDataModel existData;
    /**
     * Each inner array names one property for the shared comparator, so two records match only
     * when ordernum, totalamount, server and operationtype all agree.
     */
    private static final String[][] compareProps = new String[][]{{"ordernum"}, {"totalamount"}, {"server"}, {"operationtype"}};
    private static final TripVerifyComparator verifyComparator = new TripVerifyComparator(compareProps);

    public CheckingBillModel() {
    }

    public CheckingBillHeaderModel getCheckingBillHeaderModel() {
        return this.checkingBillHeaderModel;
    }

    public void setCheckingBillHeaderModel(CheckingBillHeaderModel checkingBillHeaderModel) {
        this.checkingBillHeaderModel = checkingBillHeaderModel;
    }

    public List<AbstractCheckingBillDetailModel> getCheckingBillDetailModels() {
        return this.checkingBillDetailModels;
    }

    public void setCheckingBillDetailModels(List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
        this.checkingBillDetailModels = checkingBillDetailModels;
    }

    /**
     * setHeaderValue runs first so the header already carries the form id and operation type when
     * it registers its own filters; the cast means existData must be a CheckingBillExistDataModel
     * or this throws ClassCastException.
     */
    public void addExistDataFilter(ExistDataModel existData) {
        this.setHeaderValue();
        this.existData = (CheckingBillExistDataModel)existData;
        this.checkingBillHeaderModel.addExistDataFilter(existData);
        if (CollectionUtils.isNotEmpty(this.checkingBillDetailModels)) {
            Iterator iterator = this.checkingBillDetailModels.iterator();

            while(iterator.hasNext()) {
                AbstractCheckingBillDetailModel model = (AbstractCheckingBillDetailModel)iterator.next();
                model.addExistDataFilter(existData);
            }
        }

    }

    /**
     * The first detail stands for all of them: its operation type and the name in its KDTripEntity
     * annotation become the header's, so a list is assumed to hold one detail type. Nothing
     * happens when the header is null or the list is null or empty.
     */
    private void setHeaderValue() {
        if (this.checkingBillHeaderModel != null && this.checkingBillDetailModels != null && this.checkingBillDetailModels.size() > 0) {
            AbstractCheckingBillDetailModel model = this.checkingBillDetailModels.get(0);
            this.checkingBillHeaderModel.setOperationType(model.getOperationType());
            KDTripEntity entity = model.getClass().getAnnotation(KDTripEntity.class);
            this.checkingBillHeaderModel.setFormId(entity.name());
            // Only for the CHAILVYIHAO supplier is the header's settlemain taken from the first
            // detail.
            if (Supplier.CHAILVYIHAO.name().equals(this.checkingBillHeaderModel.getServer())) {
                this.checkingBillHeaderModel.setSettlemain(model.getSettlemain());
            }
        }

    }

    /**
     * The header is generated first because its bill number is stamped onto every detail before
     * that detail generates its own data.
     */
    public void generateData() throws TripException {
        //生成头部信息
        this.checkingBillHeaderModel.generateData();
        if (CollectionUtils.isNotEmpty(this.checkingBillDetailModels)) {
            Iterator iterator = this.checkingBillDetailModels.iterator();
            //生成细单信息
            while(iterator.hasNext()) {
                AbstractCheckingBillDetailModel model = (AbstractCheckingBillDetailModel)iterator.next();
                model.setCheckingbillnum(this.checkingBillHeaderModel.getBillNo());
                model.generateData();
            }
        }
        // The settlement override runs only when there are details and the stored detail mapping
        // has at least one value.
        if (this.checkingBillDetailModels != null && this.checkingBillDetailModels.size() > 0 && this.checkingBillHeaderModel != null && null != this.existData.getCheckingbillDetailMapping() && this.existData.getCheckingbillDetailMapping().values().stream().findFirst().isPresent()) {
            // Keeps only stored detail rows that belong to this header, matched by checkingbillnum
            // equal to the header bill number.
            List<DynamicObject> collect = (List)this.existData.getCheckingbillDetailMapping().values().stream().filter(dynamicObject ->
                    dynamicObject.get("checkingbillnum").equals(this.checkingBillHeaderModel.getBillNo())

            ).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                //获取携程账单分摊规则
                int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1, Arrays.asList(1, 2, 3));
                //获取租户参数
                int companyValue = TripSyncConfigUtil.getIntValue("Ctrip_company_display", 1, Arrays.asList(0, 1));
                // companyValue chooses the source field: 0 reads company and 1 reads settlemain,
                // taken from the first kept row where that field is not null.
                DynamicObject checking = this.getFirstNotNull(collect, companyValue);
                //根据分摊规则标题取出字段值赋给对账单
                if (checking != null && paramValue != 1 && Supplier.XIECHENG.name().equalsIgnoreCase(checking.getString("server"))) {
                    //对账单头部
                    DynamicObject dynamicObject = this.existData.checkingbill.get(this.checkingBillHeaderModel.getBillNo());
                    // If companyValue is neither 0 nor 1, propKey stays empty and none of the type
                    // checks below match.
                    String propKey = "";
                    if (companyValue == 0) {
                        propKey = "company";
                    } else if (companyValue == 1) {
                        propKey = "settlemain";
                    }

                    if (dynamicObject != null) {
                        // The field may hold a raw id, a base-data object or a text id, so each
                        // form is turned into a Long and written to both settlemain and
                        // settlemain_id.
                        if (checking.get(propKey) instanceof Long) {
                            dynamicObject.set("settlemain", checking.getLong(propKey));
                            dynamicObject.set("settlemain_id", checking.getLong(propKey));
                        }

                        String prop;
                        if (checking.get(propKey) instanceof DynamicObject) {
                            DynamicObject company = checking.getDynamicObject(propKey);
                            // A null base-data object is written as 0; otherwise its primary key
                            // is used.
                            dynamicObject.set("settlemain", company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company));
                            dynamicObject.set("settlemain_id", company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company));
                        }

                        if (checking.get(propKey) instanceof String) {
                            prop = checking.getString(propKey);
                            // Example: "1001" becomes 1001L, and an empty string becomes 0; text
                            // that is not a number makes parseLong throw NumberFormatException.
                            dynamicObject.set("settlemain", StringUtils.isEmpty(prop) ? 0L : Long.parseLong(prop));
                            dynamicObject.set("settlemain_id", StringUtils.isEmpty(prop) ? 0L : Long.parseLong(prop));
                        }
                    }
                }
            }
        }

        // Reconciliation always runs last, after the header and details have been generated and
        // any settlement override applied.
        this.autoBalanceAccount();
    }

    /**
     * Despite its name, paramValue is the company-display setting here: 0 looks for a non-null
     * company, 1 for a non-null settlemain, and any other value returns null. It also returns null
     * when no row has the field.
     */
    private DynamicObject getFirstNotNull(List<DynamicObject> collect, int paramValue) {
        DynamicObject org = null;
        boolean isExist;
        if (paramValue == 0) {
            isExist = collect.stream().anyMatch((dynamicObject) -> {
                return dynamicObject.get("company") != null;
            });
            if (isExist) {
                org = collect.stream().filter((dynamicObject) -> {
                    return dynamicObject.get("company") != null;
                }).findFirst().get();
            }
        } else if (paramValue == 1) {
            isExist = collect.stream().anyMatch((dynamicObject) -> {
                return dynamicObject.get("settlemain") != null;
            });
            if (isExist) {
                org = collect.stream().filter((dynamicObject) -> {
                    return dynamicObject.get("settlemain") != null;
                }).findFirst().get();
            }
        }

        return org;
    }

    /**
     * Walks every stored checking row by order number and, where a detail, an order detail and an
     * order all exist, compares checking row and order. It sets isreconciliation and isbalance
     * ("1" matched, "2" not) on the rows, and then the header result: "1" if no line failed, "2"
     * otherwise.
     */
    private void autoBalanceAccount() {
        Map<String, DynamicObject> allCheckingbills = this.existData.allCheckingBillDynamicMapping;
        Map<String, DynamicObject> allOrders = this.existData.allOrderBillMapping;
        Set<String> mismatchFlags = new HashSet();
        logger.info(String.format("allCheckingbills.size:%s;allOrders.size:%s", allCheckingbills.size(), allOrders.size()));
        // isReverseCost starts true and is cleared when any service-info record for this supplier
        // has setcostorg "1". Matched lines can later change it, and because it is shared across
        // the loop, a change made on one line carries into later lines.
        AtomicBoolean isReverseCost = new AtomicBoolean(true);
        Set<String> serverSet = new HashSet();
        serverSet.add(this.checkingBillHeaderModel.getServer());
        Map<Object, DynamicObject> setCostMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);
        setCostMap.forEach((id, dynamicObject) -> {
            String param = dynamicObject.getString("setcostorg");
            if (param != null && StringUtils.isNotBlank(param) && "1".equalsIgnoreCase(param)) {
                isReverseCost.set(false);
            }

        });
        // Rows without a stored checking detail are skipped and leave the header result untouched.
        allCheckingbills.forEach((orderNum, allCheckingbill) -> {
            //构建对账单内容
            DynamicObject checkingDetail = this.existData.checkingbillDetailMapping.get(orderNum);
            if (checkingDetail != null) {
                String type = checkingDetail.getString("billstatus");
                // Detail rows whose billstatus is C are left unchanged and do not count as
                // mismatches.
                if (!"C".equalsIgnoreCase(type)) {
                    // A missing or empty isbalance defaults to "2" (not balanced) before any
                    // comparison.
                    if (null == checkingDetail.get("isbalance") || "".equals(checkingDetail.getString("isbalance"))) {
                        checkingDetail.set("isbalance", "2");
                    }

                    if (null == allCheckingbill.get("isbalance") || "".equals(allCheckingbill.getString("isbalance"))) {
                        allCheckingbill.set("isbalance", "2");
                    }

                    // Without both the order and its detail there is nothing to compare, so the
                    // line goes to the else branch and counts as a mismatch.
                    DynamicObject orderDetail = this.existData.orderDetailMapping.get(orderNum);
                    DynamicObject allOrder = allOrders.get(orderNum);
                    if (allOrder != null && orderDetail != null) {
                        // The order link is written before the skip test below, so skipped lines
                        // still carry allorderbase_id.
                        checkingDetail.set("allorderbase_id", allOrder.getPkValue());
                        allCheckingbill.set("allorderbase_id", allOrder.getPkValue());
                        DynamicObjectType dynamicObjectType = checkingDetail.getDynamicObjectType();
                        String formID = dynamicObjectType.getName();
                        //用车、酒店、火车、机票对账单中 producttype 与 servicefeepaytype 均为 2 的不参与对账
                        if ("er_vehiclecheckingbill".equalsIgnoreCase(formID) || "er_hotelcheckingbill".equalsIgnoreCase(formID) || "er_traincheckingbill".equalsIgnoreCase(formID) || "er_planecheckingbill".equalsIgnoreCase(formID)) {
                            // Returning here skips only the current entry of the forEach: the line
                            // gets no reconciliation flag and is not counted as a mismatch.
                            if ("2".equalsIgnoreCase(checkingDetail.getString("producttype")) && "2".equalsIgnoreCase(checkingDetail.getString("servicefeepaytype"))) {
                                return;
                            }
                        }

                        // Spaces are removed from the order's server so that whitespace alone does
                        // not make the server comparison fail.
                        allOrder.set("server", allOrder.getString("server") == null ? null : allOrder.getString("server").replace(" ", ""));
                        // A non-zero result means at least one of the four compared properties
                        // differs; all four records are then flagged as not reconciled.
                        if (CheckingBillModel.verifyComparator.compare(allCheckingbill, allOrder) != 0) {
                            checkingDetail.set("isreconciliation", Boolean.FALSE);
                            checkingDetail.set("isbalance", "2");
                            allCheckingbill.set("isreconciliation", Boolean.FALSE);
                            allCheckingbill.set("isbalance", "2");
                            orderDetail.set("isreconciliation", Boolean.FALSE);
                            allOrder.set("isreconciliation", Boolean.FALSE);
                            mismatchFlags.add("0");
                        } else {
                            checkingDetail.set("isreconciliation", Boolean.TRUE);
                            checkingDetail.set("isbalance", "1");
                            // trip_org_writeback_order overrides the direction: 0 forces false, 1
                            // or 2 force true, and any other value keeps the current flag.
                            int orgwritebackorder = TripSyncConfigUtil.getIntValue("trip_org_writeback_order", 1);
                            if (orgwritebackorder == 0) {
                                isReverseCost.set(false);
                            }

                            if (orgwritebackorder == 1 || orgwritebackorder == 2) {
                                isReverseCost.set(true);
                            }

                            // When true, the checking detail takes the order's expense company and
                            // department. When false and the setting is not 0, the detail's
                            // non-null settlemain and settledept are written back to both order
                            // records. With setting 0, neither direction is copied.
                            if (isReverseCost.get()) {
                                checkingDetail.set("settlemain", allOrder.get("expcommitcomnum"));
                                checkingDetail.set("settledept", allOrder.get("expcommitdepnum"));
                            } else if (orgwritebackorder != 0) {
                                if (checkingDetail.get("settlemain") != null) {
                                    orderDetail.set("expcommitcomnum", checkingDetail.get("settlemain"));
                                    allOrder.set("expcommitcomnum", checkingDetail.get("settlemain"));
                                }

                                if (checkingDetail.get("settledept") != null) {
                                    orderDetail.set("expcommitdepnum", checkingDetail.get("settledept"));
                                    allOrder.set("expcommitdepnum", checkingDetail.get("settledept"));
                                }
                            }

                            allCheckingbill.set("isreconciliation", Boolean.TRUE);
                            allCheckingbill.set("isbalance", "1");
                            allOrder.set("isreconciliation", Boolean.TRUE);
                            orderDetail.set("isreconciliation", Boolean.TRUE);
                        }
                    } else {
                        // This branch is reached when the order or its order detail is missing, so
                        // only the two checking rows can be flagged.
                        checkingDetail.set("isreconciliation", Boolean.FALSE);
                        checkingDetail.set("isbalance", "2");
                        allCheckingbill.set("isreconciliation", Boolean.FALSE);
                        allCheckingbill.set("isbalance", "2");
                        mismatchFlags.add("0");
                    }
                }
            }

        });
        // mismatchFlags only ever holds "0", so a non-empty set means at least one failed line. The
        // header bill must be present in checkingbill.
        if (mismatchFlags.size() > 0) {
            this.existData.checkingbill.get(this.checkingBillHeaderModel.getBillNo()).set("result", "2");
        } else {
            this.existData.checkingbill.get(this.checkingBillHeaderModel.getBillNo()).set("result", "1");
        }

        logger.info("autoBalanceAccount end");
    }

    /**
     * Collects failures instead of stopping at the first, appending each failing message from the
     * header and then from every detail in list order. Details are not checked when the header is
     * null.
     */
    public Validate validate() {
        Validate result = new Validate();
        Validate headVaildate = null;
        if (this.checkingBillHeaderModel != null) {
            headVaildate = this.checkingBillHeaderModel.validate();
            if (!headVaildate.result.success) {
                result.result.success = false;
                result.result.message.append(headVaildate.result.message);
            }

            if (this.checkingBillDetailModels != null) {
                Iterator iterator = this.checkingBillDetailModels.iterator();

                while(iterator.hasNext()) {
                    AbstractCheckingBillDetailModel model = (AbstractCheckingBillDetailModel)iterator.next();
                    Validate detail = model.validate();
                    if (!detail.result.success) {
                        result.result.success = false;
                        result.result.message.append(detail.result.message);
                    }
                }
            }
        } else {
            // A missing header is itself a failure and returns a localized message.
            result.result.success = false;
            result.result.message.append(ResManager.loadKDString("对账单头不存在，请确认。", "CheckingBillModel_0", "fi-er-business", new Object[0]));
        }

        return result;
    }
}

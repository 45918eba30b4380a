/*
 * Checks each expense bill against travel-standard rules and records errors on the bill. validate
 * first decides for each bill whether control is on: it starts from a company parameter, which can
 * be replaced by an extension service result and turned off by extension plugins. It then reads
 * the company's general and transport control levels and passes the trip entries to
 * tripStdValidator for trip reimbursement bills, or to StdValidator for other bill types. Both
 * validators walk every trip and its detail rows. strictControl, descControl and vehicleAttible
 * decide which of the two control levels applies to a row, and checkMustInputIsFill reports empty
 * required fields. checkNull and buildMsg form a separate check of the travel dimension fields
 * that a business item marks as required.
 */
package kd.fi.er.validator;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripStandardCheckUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.TripControlCategoryEnum;
import kd.fi.er.common.utils.CharUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 差标校验
 */
public class TripStandardValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(TripStandardValidator.class);

    private static String EXPENSE_ITEM_ACCOMMODATION = "5";    // 住宿费
    private static String EXPENSE_ITEM_SUBSIDY = "1";    // 补贴

    /**
     * Expense item attribute codes treated as transport. A row whose item carries one of these
     * codes is judged by the transport control level, must have a seat grade when its amount is
     * non-zero, and is named by its seat grade in over-standard messages.
     */
    private static final String[] VEHIC_ATTRIBUTE = {"2", "4",
            "7"
    };

    /**
     * Name of the expense item property that holds the attribute code compared against the code
     * arrays.
     */
    protected static final String TRIPEXP_ATTRIBUTE = "attribute";

    /**
     * Attribute codes whose over-standard message names the reimbursed amount rather than the seat
     * grade or the item name; see getDetailName.
     */
    protected static final String[] ACCD_ALLOWANCE_ATTRIBUTE = {"5", "1",// 住宿费,补贴
    };

    @Override
    public void validate() {


        ExtendedDataEntity[] dataEntities = getDataEntities();


        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // The company is read from the bill head; the cast and toString need the company field
            // to be filled, or a NullPointerException is thrown.
            Long companyId = Long
                    .valueOf(
                            ((DynamicObject) dataEntity.getValue("company")).getPkValue()
                                    .toString());
            // 是否已启用差标[单据累加]

            Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.enableTripStandCtrl",
                    "enableTripStandCtrl", new Object[]{dynamicObject}, new Class[]{DynamicObject.class});

            // The company parameter is the default. The extension service result replaces it
            // unless the service returned the string "-1", which leaves the parameter value in
            // force.
            Boolean isControl = SystemParamterUtil.isEnableTripStandard(companyId);// 是否开启差标校验

            if(!"-1".equals(invokeExtService)){
        		isControl = (Boolean) invokeExtService;
        	}


            //根据单据和单据上是否启用差标来动态判断是否开启差标
            List<Object> result = ErExtHelper
                    .invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_TRIPSTANDARDCTL, new Object[]{dynamicObject});

            // Any plugin result equal to Boolean.FALSE turns control off, while TRUE or other
            // results never turn it on. So one FALSE among several plugins wins: with results
            // [TRUE, FALSE], isControl ends false.
            for (Object item : result) {
                if (Objects.equals(Boolean.FALSE, item)) {
                    isControl = (Boolean) item;
                }
            }

            // When control is off, the bill gets no travel-standard check of any kind.
            if (isControl) {// 开启差标

                // 比较规则
                String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();

                // 交通工具比较规则
                String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();

                logger.info(String.format("是否开启控制：%s,交通工具控制方式：%s,差旅标准控制方式：%s", isControl, vehicleConType, tripStandardControlMethod));

                // Trip entries; each trip holds its own detail rows in entryentity, which both
                // validators iterate row by row.
                DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");

                // Trip reimbursement bills get the full over-standard check. Other bill types only
                // get the seat grade check done in StdValidator.
                if (ErEntityTypeUtils.isTripReimburseBill(dynamicObject.getDynamicObjectType().getName())) {//行程明细控制
                    tripStdValidator(dataEntity, tripStandardControlMethod, vehicleConType, tripEntrys);
                } else {
                    if (ControlMethodEnum.NO_CONTROL.getValue().equals(vehicleConType) && !ControlMethodEnum.NO_CONTROL.getValue().equals(tripStandardControlMethod)) {
                    }

                    StdValidator(dataEntity, tripStandardControlMethod, vehicleConType, tripEntrys);
                }
            }
        }
    }


    /**
     * 单据级校验
     *
     * @param dataEntity
     * @param tripStandardControlMethod
     * @param vehicleConType
     * @param tripEntrys
     */
    private void tripStdValidator(ExtendedDataEntity dataEntity, String tripStandardControlMethod,
                                  String vehicleConType, DynamicObjectCollection tripEntrys) {
        // Walks every detail row of every trip. Rows can receive a seat grade error, a fatal
        // over-standard error, a missing-explanation error or a missing trip area error.
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {

            DynamicObjectCollection entrys = tripEntrys.get(tripIndex)
                    .getDynamicObjectCollection("entryentity");
            for (int detailIndex = 0; detailIndex < entrys.size(); detailIndex++) {

                DynamicObject entry = entrys.get(detailIndex);
                // Rows without an expense item are skipped entirely, because the item's attribute
                // decides every check below.
                DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                if (expenseItem == null) {
                    continue;
                }

                String attribute = expenseItem.getString(TRIPEXP_ATTRIBUTE);
                String noticeCoordinate;
                // New-style trip reimbursements report a row by its detail number only, so detail
                // index 2 shows as row 3. Older ones report both numbers, so trip index 1 and
                // detail index 2 become trip 2, detail 3, and CharUtil then adjusts the text's
                // trailing punctuation.
                if (DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
                    noticeCoordinate = ResManager.loadKDString("第%s行明细", "TripStandardValidator_13", "fi-er-opplugin",
                            detailIndex + 1);
                } else {
                    noticeCoordinate = ResManager.loadKDString("行程%s，第%d行明细。", "TripStandardValidator_20",
                            "fi-er-opplugin", tripIndex + 1, detailIndex + 1);
                    noticeCoordinate = CharUtil.replaceLastPunctuationConcise(noticeCoordinate);
                }

                // The seat grade check applies only to transport rows, and only while the
                // transport level is not no-control. A row with a null or zero original amount is
                // exempt. A missing seat grade adds an error and skips the over-standard checks
                // for that row, so one row never gets both messages.
                if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)
                        && !ControlMethodEnum.NO_CONTROL.getValue().equals(vehicleConType)) {
                    // 交通工具  通一校验座位等级
                    BigDecimal amount = entry.getBigDecimal("orientryamount");

                    if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0 && !checkMustInputIsFill(dataEntity,
                            entry, noticeCoordinate, "mulseatgrade")) {
                        continue;
                    }
                }

                // Only rows whose isover value is the string "1" reach the strict or descriptive
                // checks. The flag is read from the row, not computed here.
                if (!"1".equals(entry.get("isover"))) {
                    continue;
                }

                // Strict control blocks submission, while descriptive control only requires an
                // over-standard explanation, so a row with a non-blank overdesc passes. In both
                // branches, when TripStandardCheckUtil.checkTripArea holds, a missing trip area is
                // reported in place of the over-standard message.
                if (strictControl(expenseItem, vehicleConType, tripStandardControlMethod)) {
                    if (TripStandardCheckUtil.checkTripArea(entry)) {
                        // 向单据头添加错误消息
                        addErrorMessage(dataEntity, noticeCoordinate + String.format(
                                ResManager.loadKDString("出差地域为空。", "TripStandardValidator_17", "fi-er-opplugin")));

                    } else {
                        // A fatal error, unlike the plain errors used elsewhere, so this row
                        // prevents the bill from being submitted.
                        addFatalErrorMessage(dataEntity, noticeCoordinate + getDetailName(expenseItem, attribute)
                                + String.format(ResManager.loadKDString("已超标，不允许提交。", "TripStandardValidator_12",
                                "fi-er-opplugin")));
                    }
                } else if (descControl(expenseItem, vehicleConType, tripStandardControlMethod)
                        && StringUtils.isBlank(entry.getString("overdesc"))) {
                    if (TripStandardCheckUtil.checkTripArea(entry)) {
                        // 向单据头添加错误消息
                        addErrorMessage(dataEntity, noticeCoordinate + String.format(
                                ResManager.loadKDString("出差地域为空。", "TripStandardValidator_17", "fi-er-opplugin")));

                    } else {
                        addErrorMessage(dataEntity, noticeCoordinate + getDetailName(expenseItem, attribute)
                                + String.format(ResManager.loadKDString("已超标，请填写超标说明。",
                                "TripStandardValidator_16", "fi-er-opplugin")));
                    }

                }
            }
        }
    }

    /**
     * 获取错误信息的明细名称
     *
     * @param expenseItem
     * @param attribute
     * @return
     */
    private String getDetailName(DynamicObject expenseItem, String attribute) {

        // Picks the field named in the over-standard message. Transport rows name the seat grade,
        // accommodation and allowance rows name the reimbursed amount, and any other row uses the
        // expense item's localized name.
        if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)) {
            return ResManager.loadKDString("座位等级", "AbstractTripStdCtrlForGridStylePlugin_2", "fi-er-formplugin");
        }

        if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
            return ResManager.loadKDString("报销金额", "AbstractTripStdCtrlForGridStylePlugin_1", "fi-er-formplugin");
        }

        return expenseItem.getLocaleString("name").getLocaleValue();
    }

    /**
     * 是否描述性控制
     *
     * @param expenseItem               费用项目
     * @param vehicleConType            交通工具控制方式
     * @param tripStandardControlMethod 差旅准控制方式
     * @return
     */
    private boolean descControl(DynamicObject expenseItem, String vehicleConType, String tripStandardControlMethod) {

        // A transport item follows the transport level, and every other item follows the general
        // travel-standard level. The method returns false when the chosen level holds any method
        // other than descriptive control.
        if (vehicleAttible(expenseItem)) {
            return ControlMethodEnum.DESC_CONTROL.getValue().equals(vehicleConType);
        } else {
            return ControlMethodEnum.DESC_CONTROL.getValue().equals(tripStandardControlMethod);
        }
    }

    /**
     * 是否强控
     *
     * @param expenseItem
     * @param vehicleConType
     * @param tripStandardControlMethod
     * @return
     */
    private boolean strictControl(DynamicObject expenseItem, String vehicleConType, String tripStandardControlMethod) {
        // Chooses the level the same way as descControl but tests for strict control. A level
        // holds one value, so at most one of the two methods is true for a row.
        if (vehicleAttible(expenseItem)) {
            return ControlMethodEnum.STRICT_CONTROL.getValue().equals(vehicleConType);
        } else {
            return ControlMethodEnum.STRICT_CONTROL.getValue().equals(tripStandardControlMethod);
        }
    }

    /**
     * 校验是否适用于交通工具
     *
     * @param expenseItem 费用项目
     */
    private boolean vehicleAttible(DynamicObject expenseItem) {
        // A null or unknown attribute is not in the list, so that item counts as non-transport.
        return Arrays.asList(VEHIC_ATTRIBUTE).contains(expenseItem.getString(TRIPEXP_ATTRIBUTE));
    }

    /**
     * 单据级
     *
     * @param dataEntity
     * @param tripStandardControlMethod
     * @param vehicleConType
     * @param tripEntrys
     */
    private void StdValidator(ExtendedDataEntity dataEntity, String tripStandardControlMethod, String vehicleConType,
                              DynamicObjectCollection tripEntrys) {

        // For bills that are not trip reimbursements, only the seat grade is enforced. A row
        // counts as transport when the er_vehicle record whose number equals the item's attribute
        // has vehicle control as its trip control category.
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {

            DynamicObject trip = tripEntrys.get(tripIndex);

            DynamicObjectCollection entrys = trip.getDynamicObjectCollection("entryentity");

            for (int detailIndex = 0; detailIndex < entrys.size(); detailIndex++) {

                DynamicObject entry = entrys.get(detailIndex);
                DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                if (expenseItem == null) {
                    continue;
                }
                String attribute = expenseItem.getString(TRIPEXP_ATTRIBUTE);

                String noticeCoordinate = ResManager.loadKDString("行程%s，第%d行明细。", "TripStandardValidator_20",
                        "fi-er-opplugin", tripIndex + 1, detailIndex + 1);

                noticeCoordinate = CharUtil.replaceLastPunctuationConcise(noticeCoordinate);

                // The query is rebuilt for each detail row. It keeps only er_vehicle records whose
                // trip control category is not no-control and maps each vehicle number to that
                // category.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_vehicle", "number,tripcontrol",
                        new QFilter[]{
                                new QFilter("tripcontrol", "!=", TripControlCategoryEnum.NO_CONTROL.getValue())});
                Map<String, String> map = Maps.newHashMapWithExpectedSize(dynamicObjects.size());
                dynamicObjects.stream().forEach(v -> map.put(v.getString("number"), v.getString("tripcontrol")));
                // An attribute with no matching vehicle gives null from map.get, so that row is
                // not treated as transport and gets no check.
                if (TripControlCategoryEnum.VEHICLE_CONTROL.getValue().equals(map.get(attribute)) && !ControlMethodEnum.NO_CONTROL
                        .getValue().equals(vehicleConType)) {
                    // 交通工具  通一校验座位等级
                    BigDecimal amount = entry.getBigDecimal("orientryamount");

                    if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0 && !checkMustInputIsFill(dataEntity,
                            entry, noticeCoordinate, "mulseatgrade")) {
                        continue;
                    }

                }

            }
        }
    }

    /**
     * 校验业务事项差旅维度是否必填
     *
     * @param dataEntity
     * @param tripStandardControlMethod
     * @param vehicleConType
     * @return
     */
    private boolean checkNull(ExtendedDataEntity dataEntity, String tripStandardControlMethod, String vehicleConType) {
        // Returns true when no business item is set. Otherwise it returns false if any required
        // dimension field is empty, after adding an error for every empty field it finds.
        boolean check = true;
        DynamicObject bill = dataEntity.getDataEntity();
        MainEntityType mainEntityType = (MainEntityType) dataEntity.getDataEntity().getDataEntityType();

        Map<String, IDataEntityProperty> propertyMap = mainEntityType.getAllFields();
        DynamicObject bizitem = (DynamicObject) dataEntity.getDataEntity().get("bizitem");
        if (bizitem == null) {
            return true;
        }

        DynamicObjectCollection tripDimensionEntity = bizitem.getDynamicObjectCollection("tripdimensionentity");

        // Maps each attribute code to the set of required field numbers from the business item's
        // dimension rows. Rows sharing an attribute are merged: two rows for attribute A with
        // fields {x} and {y} give A -> {x, y}.
        Map<String, Set> dimensionMap = Maps.newHashMapWithExpectedSize(12);
        for (DynamicObject entry : tripDimensionEntity) {
            String key = entry.getString("tripattribute");
            DynamicObjectCollection collection = entry.getDynamicObjectCollection("tripentrydim");

            Set<String> set = collection.stream().map(m -> m.getDynamicObject("fbasedataid").getString("number"))
                    .collect(Collectors.toSet());

            Set oldSet = dimensionMap.get(key);
            if (oldSet != null) {
                set.addAll(oldSet);
            }
            dimensionMap.put(key, set);
        }

        // Vehicle records grouped by trip control category. They are used to drop the dimensions
        // whose control level is switched off.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_vehicle",
                "number,tripcontrol",
                new QFilter[]{new QFilter("tripcontrol", "!=", TripControlCategoryEnum.NO_CONTROL.getValue())});
        Map<String, List<DynamicObject>> vehicles = map.values()
                .stream()
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("tripcontrol")));

        // With transport control off, the dimension sets keyed by vehicle-controlled numbers are
        // removed. With the general level off, those keyed by accommodation-controlled numbers are
        // removed, so their fields are not demanded.
        if (ControlMethodEnum.NO_CONTROL.getValue().equals(vehicleConType)) {
            List<DynamicObject> list = vehicles.get(TripControlCategoryEnum.VEHICLE_CONTROL.getValue());
            for (DynamicObject d : list) {
                dimensionMap.remove(d.get("number"));
            }
        }
        if (ControlMethodEnum.NO_CONTROL.getValue().equals(tripStandardControlMethod)) {
            List<DynamicObject> list = vehicles.get(TripControlCategoryEnum.ACCOMMODATION_CONTROL.getValue());
            for (DynamicObject d : list) {
                dimensionMap.remove(d.get("number"));
            }
        }

        // Each required field is looked for first on the detail row, then on the trip, then on the
        // bill head. Once found at one level, it is removed from the set being iterated.
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {

            DynamicObject trip = trips.get(i);

            Set<String> tripDimensions = new HashSet<>(16);

            DynamicObjectCollection entrys = trip.getDynamicObjectCollection("entryentity");
            for (int j = 0; j < entrys.size(); j++) {
                DynamicObject entry = entrys.get(j);
                DynamicObject expense = (DynamicObject) entry.get("expenseitem");
                if (expense == null) {
                    continue;
                }

                Set<String> dimensions = dimensionMap.get(expense.getString("attribute"));
                if (CollectionUtils.isEmpty(dimensions)) {
                    continue;
                }
                // trip2travelers is added to the required set of every attribute that has
                // dimensions.
                dimensions.add("trip2travelers");
                DataEntityPropertyCollection entryPros = entry.getDynamicObjectType().getProperties();

                Iterator<String> iterator = dimensions.iterator();
                while (iterator.hasNext()) {
                    String expensePro = iterator.next();
                    if (entryPros.containsKey(expensePro)) {
                        // An empty value adds an error naming the field with trip i and detail j.
                        // The field is removed whether or not it was empty.
                        if (checkNull(entry.get(expensePro))) {
                            addErrorMessage(dataEntity, buildMsg(entryPros.get(expensePro), j, i));
                            check = false;
                        }
                        iterator.remove();
                    }
                }

                // Fields not found on the detail row are carried up to be looked for on the trip.
                tripDimensions.addAll(dimensions);
            }

            DataEntityPropertyCollection tripPros = trip.getDynamicObjectType().getProperties();
            Iterator<String> iterator = tripDimensions.iterator();

            while (iterator.hasNext()) {

                String tripPro = iterator.next();

                if (tripPros.containsKey(tripPro)) {

                    if (checkNull(trip.get(tripPro))) {
                        // A row index of -1 selects the trip-level message.
                        addErrorMessage(dataEntity, buildMsg(tripPros.get(tripPro), -1, i));
                        check = false;
                    }
                    iterator.remove();
                }
            }

        }

        // Whatever remains in the dimension sets is checked against the bill head's own
        // properties.
        for (Map.Entry<String, Set> entry : dimensionMap.entrySet()) {
            Set entrySet = entry.getValue();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext(); ) {
                String pro = ((String) iterator.next());

                if (mainEntityType.getProperties().containsKey(pro) && checkNull(bill.get(pro))) {
                    // -1 for both indexes selects the bill-head message.
                    addErrorMessage(dataEntity, buildMsg(propertyMap.get(pro), -1, -1));
                    check = false;
                }
            }
        }
        return check;
    }

    /**
     * Treats null, a reference whose primary key equals Long 0, an empty string and an empty
     * collection as empty. Any other value, including a numeric zero, counts as filled.
     */
    private boolean checkNull(Object obj) {

        if (obj == null) {
            return true;
        }

        if (obj instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) obj).getPkValue(), 0L);
        }

        if (obj instanceof String) {
            return StringUtils.isEmpty((String) obj);
        }

        if (obj instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) obj).size() == 0;
        }

        return false;
    }

    /**
     * -1 marks which level the message is for: both indexes -1 means the bill head, only rowIndex
     * -1 means a trip, and neither means a detail row. rowIndex set with tripIndex -1 matches no
     * branch and returns the empty string. Every template gets the same three arguments and uses
     * them by position.
     */
    private String buildMsg(IDataEntityProperty pro, int rowIndex, int tripIndex) {
        String msg = "";

        if (rowIndex == -1 && tripIndex == -1) {
            // 不允许为空。
            msg = String.format(
                    ResManager.loadKDString("%1$s不允许为空。", "TripCardGridStandardValidator_1", "fi-er-opplugin"),
                    tripIndex + 1, rowIndex + 1, pro.getDisplayName().getLocaleValue());
        } else if (rowIndex == -1 && tripIndex != -1) {
            // 第%1$s行程，%2$s不允许为空。
            msg = String.format(
                    ResManager.loadKDString("第%1$s行程，%2$s不允许为空。", "TripCardGridStandardValidator_2", "fi-er-opplugin"),
                    tripIndex + 1, rowIndex + 1, pro.getDisplayName().getLocaleValue());
        } else if (rowIndex != -1 && tripIndex != -1) {
            // 第%1$s行程，第%2$s行明细，%3$s不允许为空。
            msg = String.format(
                    ResManager.loadKDString("第%1$s行程，第%2$s行明细，%3$s不允许为空。", "TripCardGridStandardValidator_3",
                            "fi-er-opplugin"), tripIndex + 1, rowIndex + 1, pro.getDisplayName().getLocaleValue());
        }

        return msg;
    }


    /**
     * 刷卡单校验差标
     *
     * @param conService
     */
    @Deprecated
    protected void cardTripReimValidator(IErTripStdControlService conService, ExtendedDataEntity dataEntity,
                                         Long companyId, Boolean isControl, Long userId, String trippartneraccstdtype, String tripStandardControlMethod,
                                         String vehicleConType, DynamicObjectCollection tripEntrys) {
    }

    /**
     * Checks every listed property and adds an error for each empty one, so all missing fields are
     * reported in one pass. Null, an empty collection or an empty string counts as empty, and
     * other types count as filled. Returns false if any property was empty.
     */
    private boolean checkMustInputIsFill(ExtendedDataEntity dataEntity, DynamicObject entryEntity,
                                         String noticeCoordinate, String... propers) {

        boolean isFill = true;
        for (String pro : propers) {
            Object value = entryEntity.get(pro);
            boolean isNull = false;
            if (value == null) {

                isNull = true;
            } else if (Collection.class.isAssignableFrom(value.getClass())) {
                isNull = ((Collection) value).size() == 0;
            } else if (String.class.isAssignableFrom(value.getClass())) {
                isNull = StringUtils.isEmpty((String) value);
            }

            if (isNull) {
                // The field's display name in the current locale follows the row position text in
                // the message.
                String localName = entryEntity.getDynamicObjectType().getProperty(pro).getDisplayName()
                        .getLocaleValue();
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("%1$s%2$s不能为空。", "TripStandardValidator_15", "fi-er-opplugin"),
                                noticeCoordinate, localName));
            }
            // 幂等一次性
            if (isFill) {
                // Once false, isFill stays false, so a later filled field cannot clear an earlier
                // empty one.
                isFill = isFill && !isNull;
            }
        }

        return isFill;
    }
}

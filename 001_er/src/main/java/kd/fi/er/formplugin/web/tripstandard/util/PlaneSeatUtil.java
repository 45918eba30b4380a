/*
 * Finds enabled seat-grade records in er_seatgradestd for a transport attribute and a set of
 * names, and refreshes a trip detail row's multi-select mulseatgrade when its trip expense item
 * changes. When the row has no seat grades, refreshSeatGradeByTripExpItemChange collects the
 * seat-grade names on the invoices linked to that trip item in the parent reimbursement bill. It
 * then resolves them through findSeatByAttribute and writes the matching ids into the row. The
 * refresh reads the parent view's data, so it needs a child view opened from a parent page.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PlaneSeatUtil {

    private static final Log log = LogFactory.getLog(PlaneSeatUtil.class);

    // 交通工具属性：2-飞机 4-火车 7-汽车
    private static final String[] VEHIC_ATTRIBUTE = { "2", "4", "7" };

    /**
     * Null or empty names return an empty array without querying. For attributes "2" and "4",
     * every enabled grade of that attribute is loaded and matched in memory. A grade with no
     * outattribute matches on its exact name. Otherwise it matches if any comma-separated
     * outattribute part equals a trimmed input name. For example, names {" B "} become {"B"}, so
     * outattribute "A,B" matches and "A, B" does not, because the parts are not trimmed.
     */
    public static DynamicObject[] findSeatByAttribute(String attribute, Set<String> names) {
        if (CollectionUtils.isEmpty(names)) {
            return new DynamicObject[0];
        }
        QFilter qf = new QFilter("attribute", "=", attribute);
        qf.and(new QFilter("enable", "=", "1"));
        boolean isPlaneOrTrain = StringUtils.equalsAny(attribute, "2", "4");

        // isPlaneOrTrain:true 按飞机/火车时需要后续通过外部属性或名称匹配出行等级
        if (!isPlaneOrTrain) {
            // For other attributes, such as "7", matching is an exact name match done in the
            // query, with untrimmed input names.
            qf.and(new QFilter("name", "in", names));
        }
        DynamicObject[] seatGradeArr = BusinessDataServiceHelper.load("er_seatgradestd", "id,name,attribute,number,outattribute",
                new QFilter[] { qf });
        if (isPlaneOrTrain) {
            Set<String> planeNames = names.stream().map(e -> e.trim()).collect(Collectors.toSet());
            seatGradeArr = Arrays.stream(seatGradeArr).filter(e -> {
                String outattribute = e.getString("outattribute");
                if (StringUtils.isEmpty(outattribute)) {
                    if (e.get("name") == null) {
                        return false;
                    }
                    return planeNames.contains(e.get("name").toString());
                } else {
                    // Copies the split parts into a new set, so retainAll only changes this copy;
                    // any overlap with the trimmed names keeps the grade.
                    Set<String> list = new HashSet<>(Arrays.asList(outattribute.split(",")));
                    list.retainAll(planeNames);
                    return list.size() > 0;
                }
            }).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        }
        // The result may be empty but is never null.
        log.info("seatGradeArr:" + Arrays.toString(seatGradeArr));
        return seatGradeArr;
    }

    /**
     * oldValue and newValue are cast to DynamicObject trip items compared by their "attribute";
     * index is the entry row passed to setValue on the child model. The method clears stale grades
     * first, then fills empty grades from invoices only on trip reimbursement bills.
     */
    public static void refreshSeatGradeByTripExpItemChange(IFormView childView, Object oldValue, Object newValue, int index) {

        IDataModel model = childView.getModel();
        DynamicObject detailEntry = null;

        // 行程明细id
        Long tripItemEntryId = 0L;

        // 取得父页面
        String parentPageId = childView.getFormShowParameter().getParentPageId();
        IFormView parentView = childView.getViewNoPlugin(parentPageId);
        // parentView is fetched before this check, but it is only used after it.
        if (parentPageId == null) { // 无父页面
            return;
        }
        // 父页面单据数据
        DynamicObject dataEntity = parentView.getModel().getDataEntity(true);

        // 行程明细编辑页从父页面tripentry下的行程明细取id
        if ("er_tripitem_edit_mb".equals(childView.getEntityId())) {
            // In the er_tripitem_edit_mb page, the detail is the child's first entryentity row.
            // Its trip item id is the primary key of the row at custom param "index" inside the
            // first tripentry row of the parent. A missing row or an out-of-range index ends the
            // method.
            DynamicObjectCollection collection = childView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            Integer detailIndex = (Integer)childView.getFormShowParameter().getCustomParams().get("index");
            if (collection.size() == 0 || detailIndex < 0) {
                return;
            }

            detailEntry = collection.get(0);
            collection = dataEntity.getDynamicObjectCollection("tripentry");
            if (collection.size() == 0) {
                return;
            }
            collection = collection.get(0).getDynamicObjectCollection("entryentity");
            if (detailIndex >= collection.size()) {
                return;
            }

            tripItemEntryId = (Long)collection.get(detailIndex).getPkValue();

        } else {
            // Other pages treat the child's whole data entity as the detail and read the trip item
            // id from its "enpenseid" field.
            detailEntry = childView.getModel().getDataEntity(true);
            tripItemEntryId = (Long)detailEntry.getLong("enpenseid");
        }

        if (detailEntry == null) {
            return;
        }

        DynamicObjectCollection detailSeatGrade = detailEntry.getDynamicObjectCollection("mulseatgrade");

        // Existing grades are cleared when either value is null or the attribute changes. For
        // example, switching from an item with attribute "2" to one with "4" clears them, while
        // "2" to "2" keeps them.
        if (newValue == null || oldValue == null || !((DynamicObject)oldValue).getString("attribute").equals(
            ((DynamicObject)newValue).getString("attribute"))) {
            if ((detailSeatGrade != null) && (detailSeatGrade.size() > 0)) {
                model.setValue("mulseatgrade", null, index);
            }
        }
        if (newValue == null) {
            return;
        }

        DynamicObject tripItem = (DynamicObject)newValue;
        String attribute = tripItem.getString("attribute");

        // Re-read after the possible clear; grades that survive (same attribute) are treated as
        // manually entered and left untouched.
        DynamicObjectCollection expItemSeatGrade = detailEntry.getDynamicObjectCollection("mulseatgrade");

        // 手工填写
        if (!expItemSeatGrade.isEmpty()) {
            return;
        }
        // 来源:交通行程或者费用行程
        String itemFrom = detailEntry.getString("itemfrom");

        // 交通工具为飞机/火车/汽车，行程来源是费用行程
        if (Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute) && (StringUtils.equals("1", itemFrom) || StringUtils.equals("3", itemFrom))
            // 当前报销单
            && ErEntityTypeUtils.isTripReimburseBill(parentView.getEntityId())) {

            // A copy is made because the lambda below needs an effectively final variable.
            Long finalTripItemEntryId = tripItemEntryId;
            // Invoice links whose itementryid equals this trip item give the invoice head ids.
            // Invoice rows with those primary keys and a non-blank seatgrade then supply the
            // names, with duplicates removed by the set.
            Set<Long> invoiceHeadIds = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                // 当前行程
                .filter(invoiceItemEntry -> Objects.equals(finalTripItemEntryId, invoiceItemEntry.getLong("itementryid")))
                .map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());

            Set<String> invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                .filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue()))
                .filter(invoiceEntry -> org.apache.commons.lang.StringUtils.isNotBlank(invoiceEntry.getString("seatgrade")))
                .map(invoiceEntry -> invoiceEntry.getString("seatgrade")).collect(Collectors.toSet());

            // With no invoice seat grades the field is left as it is (empty). With names but no
            // matching grade it is explicitly set to null.
            if (!invoiceList.isEmpty()) {

                // 根据出行等级名称查询等级信息
                DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attribute, invoiceList);
                if (seatGradeArr != null && seatGradeArr.length > 0) {
                    Object[] seats = Arrays.stream(seatGradeArr).map(seat -> seat.get("id")).toArray();
                    model.setValue("mulseatgrade", seats, index);
                } else {
                    // 赋值为空
                    model.setValue("mulseatgrade", null, index);
                }
            }
        }

    }
}

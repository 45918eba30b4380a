package kd.fi.er.opplugin.amount.control;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * 费用标准维度：按费用明细行的币别、费用项目与各维度取值组成维度键，同键的明细行属同一维度；
 * 并给出费用标准控制次数所查的同公司、同业务事项、同申请人、控制期间内的单据条件。
 */
public class DimensionMonster {

    /**
     * Built once in the constructor. Rows with equal keys count as the same dimension when
     * FeeStandControlOp groups them.
     */
    private final String totolDimensionKey;
    private final DynamicObject company;
    private final DynamicObject bizItem;
    /**
     * The row's fee standard, which can be null; FeeStandControlOp reads it through getFeeStand
     * and checks it for null before calling getBillFilter.
     */
    private final DynamicObject feeStand;
    /**
     * May be null, in which case the applier condition compares against null.
     */
    private final DynamicObject applier;
    private final Date bizdate;

    public DimensionMonster(DynamicObject entry, List<String> dimensions, DynamicObject company, DynamicObject bizItem,
                            DynamicObject feeStand, DynamicObject applier, Date bizdate) {
        this.company = company;
        this.bizItem = bizItem;
        this.feeStand = feeStand;
        this.applier = applier;
        this.bizdate = bizdate;
        // Reads only the row and the dimension list, not the fields set above.
        this.totolDimensionKey = buildDimensionKey(entry, dimensions);
    }

    public String getTotolDimensionKey() {
        return totolDimensionKey;
    }

    public DynamicObject getFeeStand() {
        return feeStand;
    }

    /**
     * 同公司、同业务事项、同申请人，业务日期在费用标准控制期间内的单据
     */
    public QFilter[] getBillFilter() {
        // Start and end of the control period that contains bizdate; both bounds are inclusive in
        // the filter below.
        Date[] period = FeeStandardHelper.getPeriodDate(feeStand.getString("ctlperiod"), bizdate);
        // Conditions compare primary keys, so they match the stored references whatever else the
        // loaded objects carry.
        return new QFilter[]{new QFilter("company", "=", company.getPkValue()),
                new QFilter("bizitem", "=", bizItem.getPkValue()),
                new QFilter("applier", "=", applier == null ? null : applier.getPkValue()),
                new QFilter("bizdate", ">=", period[0]),
                new QFilter("bizdate", "<=", period[1])};
    }

    /**
     * Example: currency pk 1, expense item 7 and dimensions a=5 with b empty give
     * "cur:1,tim:7,dim:5;b:nl;".
     */
    private String buildDimensionKey(DynamicObject entry, List<String> dimensions) {
        // 币别与超标比较的币别一致：按本位币控制时取标准币别，否则取明细币别
        Object currency = toStr(entry.get(FeeStandardHelper.headCurrencyControl() ? "feestandcurrency" : "entrycurrency"));
        StringBuilder dimensionVal = new StringBuilder();
        for (String field : dimensions) {
            // The value is taken from the row when the row has the field, otherwise from the bill
            // header.
            Object value = FeeStandControlOp.getEntryField(entry, field);
            // A missing value is written as the field name plus ":nl", so the key still records
            // which dimension was empty.
            dimensionVal.append(value == null ? field + ":nl" : toStr(value)).append(';');
        }
        return String.format("cur:%1s,tim:%2s,dim:%3s", currency, toStr(entry.get("expenseitem")), dimensionVal);
    }

    /**
     * 基础资料取主键
     */
    private Object toStr(Object value) {
        // Other values pass through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}

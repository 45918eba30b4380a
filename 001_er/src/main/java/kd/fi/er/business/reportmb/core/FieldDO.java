/*
 * Pairs an entity field name with its result alias and cannot change after construction; shared
 * constants cover the business date, applier and bill number, each with an alias equal to its
 * field name.
 */
package kd.fi.er.business.reportmb.core;

/**
 * 报表查询的一个字段：实体上的字段名与结果中的别名
 */
public class FieldDO {

    /** 业务日期 */
    public static final FieldDO dateField = new FieldDO("bizdate", "bizdate");
    /** 申请人 */
    public static final FieldDO applierField = new FieldDO("applier", "applier");
    /** 单据编号 */
    public static final FieldDO billnoField = new FieldDO("billno", "billno");

    private final String field;
    private final String alias;

    public FieldDO(String field, String alias) {
        this.field = field;
        this.alias = alias;
    }

    public String getField() {
        return field;
    }

    public String getAlias() {
        return alias;
    }
}

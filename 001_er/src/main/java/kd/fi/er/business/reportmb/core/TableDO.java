/*
 * Describes one table of a report query: the entity name plus field, sum-field and filter lists
 * that the getters hand out for callers to fill. The field list drives both the select string and
 * the alias lookup, so its order sets the column order of the result rows.
 */
package kd.fi.er.business.reportmb.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 报表查询的一张单据表：实体、查询字段（结果按此顺序）、汇总字段与过滤条件
 */
public class TableDO {

    private final String tableName;
    private final List<FieldDO> fields = new ArrayList<>();
    private final List<FieldDO> sumField = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public TableDO(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<FieldDO> getFields() {
        return fields;
    }

    public List<FieldDO> getSumField() {
        return sumField;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * 查询字段："字段 别名"，逗号分隔
     */
    public String getSelectSQL() {
        StringBuilder sb = new StringBuilder();
        for (FieldDO fieldDO : fields) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Example: fields (bizdate, bizdate) and (applier, a) give "bizdate bizdate,applier
            // a"; with no fields the result is an empty string.
            sb.append(fieldDO.getField()).append(' ').append(fieldDO.getAlias());
        }
        return sb.toString();
    }

    /**
     * 别名在查询结果中的位置，没有时为null
     */
    public Integer getFieldIndex(String alias) {
        for (int i = 0; i < fields.size(); i++) {
            // When two fields share an alias, the first one's position is returned.
            if (fields.get(i).getAlias().equals(alias)) {
                return i;
            }
        }
        return null;
    }
}

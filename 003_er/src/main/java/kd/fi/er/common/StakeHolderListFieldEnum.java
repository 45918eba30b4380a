/*
 * Holds comma-separated select-field strings for bill list queries, one per list source, and
 * resolves one by enum name. Lookup ignores case and falls back to DEFAULT for blank or unmatched
 * names.
 */
package kd.fi.er.common;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据列表的取数字段
 *  示例：String fields = StakeHolderListFieldEnum.DEFAULT.getFields();
 *  示例：String fields = StakeHolderListFieldEnum.getFieldsByNameIgnoreCase("ER_BILLINGPOOL");
 */
public enum StakeHolderListFieldEnum {
    /**
     * Aliases billcreatetime and usage to bizdate and description, so its result columns carry
     * DEFAULT's names; projectower is selected twice, once plain and once as projectname.
     */
    ER_BILLINGPOOL("id,billno,billcreatetime as bizdate,usage as description,projectower,applier,projectower as projectname"),
    DEFAULT("id,billno,bizdate,description,projectower,applier,projectower as projectname");

    private final String fields;

    StakeHolderListFieldEnum(String fields) {
        this.fields = fields;
    }

    public String getFields() {
        return fields;
    }

    /**
     * 获取字段信息
     * @param name 枚举中的name
     * @return 对应的字段，找不到时返回DEFAULT的字段
     */
    public static String getFieldsByNameIgnoreCase(String name) {
        // Null, empty and whitespace-only names return DEFAULT before any enum constant is
        // compared.
        if (StringUtils.isBlank(name)) {
            return DEFAULT.fields;
        }
        // A case-insensitive name match, so "er_billingpool" yields ER_BILLINGPOOL's fields and
        // "nosuch" yields DEFAULT's.
        return Stream.of(values())
                .filter(format -> format.name().equalsIgnoreCase(name))
                .findFirst()
                .map(format -> format.fields)
                .orElse(DEFAULT.fields);
    }
}

/*
 * Map key that pairs a group key string with a rule's script condition. Equality and hash use both
 * fields, and null is allowed through Objects. The fields are package-private and mutable, so
 * changing one after the key is inserted in a hash map breaks lookup.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.Objects;

/**
 * 按相等字段拼接的分组键加上合并规则的自定义条件（js），作为合并发票明细的分组键
 */
class EqualKeyAndJs {

    String key;

    String js;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EqualKeyAndJs that = (EqualKeyAndJs) o;
        return Objects.equals(key, that.key) && Objects.equals(js, that.js);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, js);
    }
}

/*
 * Write-back step run against a pool record. The default helpers rebuild the record's redundant
 * fields from its relation rows. relbill becomes the comma-joined bill numbers, cut to 200
 * characters. relbilltype becomes, for each locale, the comma-joined display names of the distinct
 * entity types found.
 */
package kd.fi.er.business.billingpool.writeback;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang.StringUtils;

public interface IBillingWriteBack {
    public void doWriteBack();

    default void calcRelBills(DynamicObject dataEntity, DynamicObjectCollection voucherentity) {
        List<String> relBills = Lists.newArrayListWithExpectedSize(voucherentity.size());
        Set<LocaleString> entityTypes = Sets.newHashSetWithExpectedSize(voucherentity.size());
        for (int i = 0; i < voucherentity.size(); i++) {
            relBills.add(voucherentity.get(i).getString("relbills"));
            // An entity id with no metadata returns null and adds no type name. Its bill number is
            // still joined.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(voucherentity.get(i).getString("entityid"));
            if (entityType != null) {
                entityTypes.add(entityType.getDisplayName());
            }
        }
        // The join of empty rows is an empty string. substring keeps the first 200 characters and
        // drops the rest.
        dataEntity.set("relbill", StringUtils.substring(StringUtils.join(relBills, ","), 0, 200));
        dataEntity.set("relbilltype", joinLocaleString(entityTypes));
    }

    /**
     * For each locale key, the first value found is stored. A later non-blank value that differs
     * from the stored string is appended after a comma. Example: display names {en: A} and {en: B}
     * give en "A,B". The source is a HashSet, so the order of the names is not fixed.
     */
    default Object joinLocaleString(Set<LocaleString> entityTypes) {
        LocaleString joinLocaleString = new LocaleString();
        for (LocaleString entityType : entityTypes) {
            Set<Map.Entry<String, String>> entries = entityType.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String localeString = joinLocaleString.get(entry.getKey());
                if (localeString == null) {
                    joinLocaleString.put(entry.getKey(), entry.getValue());
                    continue;
                }
                if (!localeString.equals(entry.getValue()) && StringUtils.isNotBlank(entry.getValue())) {
                    joinLocaleString.put(entry.getKey(), String.format("%s,%s", localeString, entry.getValue()));
                }
            }
        }

        return joinLocaleString;
    }
}

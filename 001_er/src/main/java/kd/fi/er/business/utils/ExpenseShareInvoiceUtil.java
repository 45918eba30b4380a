/*
 * Collects the invoice serial numbers attached to the documents that a bill's pending expense
 * entries were drawn from. getAllSerialNos reads the expenseentryentity_wait rows and groups their
 * source ids by source entity type. It loads each group in one batch call, then gathers serial
 * numbers from each loaded document's invoiceentry rows and, where the type has it, its
 * invoicemerge rows. Blank numbers are dropped, and duplicates collapse in the returned set.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ExpenseShareInvoiceUtil {
    public static Set<String> getAllSerialNos(DynamicObject bill){
        DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity_wait");
        // 每个东西的来源单据
        Map<String,Set<String>> sourceBillMap = new HashMap<>();
        // Rows with no source type are ignored. Grouping by type is needed because each load call
        // takes a single entity type. Example: rows (A,1), (A,1), (B,7) give A→{1} and B→{7}, so
        // two loads run.
        waitEntrys.stream().filter(m-> StringUtils.isNotEmpty(m.getString("srcbilltype")))
                .forEach(v->{
                    String srcBillType = v.getString("srcbilltype");
                    Set<String> sourceBills = sourceBillMap.get(srcBillType);
                    if(sourceBills == null){
                        sourceBills = new HashSet<>();
                        sourceBillMap.put(srcBillType,sourceBills);
                    }
                    sourceBills.add(v.getString("sourcebillid"));
                });
        // 所有的来源单据
        List<DynamicObject> allSourceBills = new ArrayList<>();
        sourceBillMap.forEach((k,v)->{
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(k);
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load(v.toArray(),dataEntityType);
            allSourceBills.addAll(Arrays.asList(sourceBills));
        });
        Set<String> serialNos = Sets.newHashSet();
        allSourceBills.forEach(dataEntity -> {
            DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            serialNos.addAll(invoiceHeadEntryDOs.stream().map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toSet()));

            // Starts as an empty collection so the stream below yields nothing for source types
            // that have no invoicemerge property, instead of failing on an unknown property.
            DynamicObjectCollection invoiceMergeEntryDOs =new DynamicObjectCollection();
            boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
            if (hasInvoiceMergeEntry) {
                invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
            }
            Set<String> serialNosFromOldTable = invoiceMergeEntryDOs.stream().map(invoiceMergeDO -> invoiceMergeDO.getString("serialno_merge")).collect(Collectors.toSet());
            serialNos.addAll(serialNosFromOldTable);
        });
        // Serial numbers that are null, empty or whitespace are removed here, after both entry
        // sources have been merged.
        return serialNos.stream().filter(serial -> StringUtils.isNotBlank(serial)).collect(Collectors.toSet());
    }
}

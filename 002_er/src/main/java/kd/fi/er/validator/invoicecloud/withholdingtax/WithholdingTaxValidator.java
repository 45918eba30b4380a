/*
 * Blocks a prepayment bill whose withholding-tax-bearing flag differs from other prepayment bills
 * pushed from the same upstream bill. For each entity it first collects upstream bill ids, grouped
 * by upstream entity key. A saved bill takes them from its stored link-up nodes. An unsaved bill
 * takes them from the source columns on its expense rows. It then walks the downstream links of
 * those upstream bills to collect every bill in the current entity's main table. It drops the
 * current bill, queries the others' stored flags, and reports all mismatching bill numbers in one
 * error on the entity.
 */
package kd.fi.er.validator.invoicecloud.withholdingtax;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class WithholdingTaxValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            String entityId = dataEntity.getDataEntityType().getName();

            EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(entityId);

            //仅校验带代扣税承担字段的预付单
            if (EntityTypeEnum.PREPAYBILL == entityType && dataEntity.containsProperty("whtaxbear")) {

                // Keys are upstream entity keys and values are distinct bill ids, so two rows
                // pointing at the same upstream bill fold into one entry. For example, two expense
                // rows from bill 100 give {key: [100]}.
                Map<String, Set<Long>> billMap = new HashMap<>();
                //已保存单据：通过关联关系查找上游合同/立项单
                if (dataEntity.getDataEntityState().getFromDatabase()) {
                    // Only this bill's pk is passed, so the returned map is looked up by that same
                    // pk just below.
                    Map<Long, BFRowLinkUpNode> bFRowLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityId, new Long[]{(Long) dataEntity.getPkValue()}, true);
                    if (MapUtils.isNotEmpty(bFRowLinkUpNodeMap)) {
                        BFRowLinkUpNode bfRowLinkUpNode = bFRowLinkUpNodeMap.get(dataEntity.getPkValue());
                        // Source nodes give the upstream row ids; each row's main table id is
                        // resolved through the table definition to the upstream entity key.
                        Map<BFRowId, BFRowLinkUpNode> sNodes = bfRowLinkUpNode.getSNodes();
                        for (Map.Entry<BFRowId, BFRowLinkUpNode> bfNodeEntry : sNodes.entrySet()) {
                            BFRowLinkUpNode value = bfNodeEntry.getValue();
                            BFRowId rowId = value.getRowId();
                            if (rowId != null) {
                                Long mainTableId = rowId.getMainTableId();
                                TableDefine tableDefine = EntityMetadataCache.loadTableDefine(mainTableId);
                                String billType = tableDefine.getEntityKey();
                                Long billId = rowId.getBillId();
                                // On saved bills only contract and project-approval upstream bills
                                // are kept; links to other upstream types are ignored.
                                if (billId != null && (ErEntityTypeUtils.isContractBill(billType) || ErEntityTypeUtils.isApplyProjectBill(billType))) {
                                    Set<Long> entryBillId = billMap.getOrDefault(billType, new HashSet<>());
                                    entryBillId.add(billId);
                                    billMap.put(billType, entryBillId);
                                }
                            }
                        }
                    }
                } else {
                    // 新单据：从费用明细的来源单据取上游单据
                    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                    // This branch applies no type filter: any row with a non-empty source type is
                    // recorded, and the downstream lookup below decides which prepayment bills
                    // turn up.
                    for (DynamicObject entity : entryEntity) {
                        String srcBillType = entity.getString("wbsrcbilltype");
                        Long srcBillId = entity.getLong("wbsrcbillid");
                        if (StringUtils.isNotEmpty(srcBillType) && srcBillId != null) {
                            Set<Long> entryBillId = billMap.getOrDefault(srcBillType, new HashSet<>());
                            entryBillId.add(srcBillId);
                            billMap.put(srcBillType, entryBillId);
                        }
                    }
                }
                // With no upstream bill there is nothing to compare against, so the entity passes.
                if (MapUtils.isEmpty(billMap)) {
                    continue;
                }
                // 查找同一上游单据下推的其它预付单
                Set<Long> prepayBillIds = new HashSet<>();
                for (Map.Entry<String, Set<Long>> entryBills : billMap.entrySet()) {
                    String entryKey = entryBills.getKey();
                    Set<Long> billIds = entryBills.getValue();
                    // All ids of one upstream type are resolved in a single call, one call per
                    // type.
                    Map<Long, BFRowLinkDownNode> bFRowLinkDownNodeMap = BFTrackerServiceHelper.loadBillLinkDownNodes(entryKey, billIds.toArray(new Long[0]), true);
                    if (MapUtils.isNotEmpty(bFRowLinkDownNodeMap)) {
                        for (BFRowLinkDownNode value : bFRowLinkDownNodeMap.values()) {
                            // The target table is the current entity's main table, so
                            // findTargetNodes returns only downstream nodes of the same bill type
                            // as the one being validated.
                            TableDefine mainTableDefine = EntityMetadataCache.loadMainTableDefine(dataEntity.getDataEntityType().getName());
                            Long tableId = mainTableDefine.getTableId();
                            List<BFRowLinkDownNode> prepayBillNodes = value.findTargetNodes(tableId);
                            if (CollectionUtils.isNotEmpty(prepayBillNodes)) {
                                // Several target rows of one prepayment bill map to the same bill
                                // id, and the set keeps it once.
                                Set<Long> prepayCollectIds = prepayBillNodes.stream().map(node -> node.getRowId().getBillId()).collect(Collectors.toSet());
                                prepayBillIds.addAll(prepayCollectIds);
                            }
                        }
                    }
                }
                // 排除当前单据
                prepayBillIds.remove(dataEntity.getPkValue());
                // 比较其它预付单与当前单据的代扣税承担是否一致
                if (CollectionUtils.isNotEmpty(prepayBillIds)) {
                    // The current bill's flag is read from the in-memory entity, while the other
                    // bills' flags come from the database query below.
                    boolean curBillTaxBear = dataEntity.getBoolean("whtaxbear");
                    Set<String> notSameBillNo = new HashSet<>();
                    QFilter filter = new QFilter("id", "in", prepayBillIds.toArray());
                    DynamicObjectCollection prepayBill = QueryServiceHelper.query("er_prepaybill", "id,billno,whtaxbear", new QFilter[]{filter});
                    if (prepayBill != null && prepayBill.size() > 0) {
                        for (DynamicObject dynamicObject : prepayBill) {
                            boolean taxBear = dynamicObject.getBoolean("whtaxbear");
                            String billNo = dynamicObject.getString("billno");
                            // Example: if the current flag is true and the stored bills are
                            // P1=false and P2=true, only P1's number is collected.
                            if (taxBear != curBillTaxBear) {
                                notSameBillNo.add(billNo);
                            }
                        }
                    }
                    if (CollectionUtils.isNotEmpty(notSameBillNo)) {
                        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
                        String billName = dynamicObjectType.getDisplayName().getLocaleValue();
                        DynamicProperty property = dynamicObjectType.getProperty("whtaxbear");
                        String fieldName = property.getDisplayName().getLocaleValue();
                        // Numbers are joined with a full-width comma. Set iteration order is not
                        // fixed, so the order in the message can vary.
                        String billNos = notSameBillNo.stream().collect(Collectors.joining("，"));
                        String msg = ResManager.loadKDString("与上游单据关联的其它%1$s（%2$s）的“%3$s”不一致，不允许提交。", "EM-D-566420", "fi-er-opplugin");
                        // Placeholders are, in order: the bill's display name, the joined numbers
                        // and the field's display name. One error is added per entity, however
                        // many bills mismatch.
                        addErrorMessage(extendedDataEntity, String.format(msg, billName, billNos, fieldName));
                    }
                }
            }
        }
    }
}

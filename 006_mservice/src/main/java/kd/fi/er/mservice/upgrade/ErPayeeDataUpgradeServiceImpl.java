/*
 * Repairs payee records whose creating org is zero by assigning each one a company derived from
 * its people. It loads those records, collects the distinct creator and payer user ids, and
 * resolves each user's company once into a map. It then picks a company per record and saves all
 * records in one call, adding progress messages to the upgrade result.
 */
package kd.fi.er.mservice.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 收款信息数据组织修复
 */
public class ErPayeeDataUpgradeServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("开始更新收款信息与组织信息。", "ErPayeeDataUpgradeServiceImpl_0", "fi-er-mservice", new Object[0]));

        QFilter createOrgFilter = new QFilter("createorg", "=", 0L);
        DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer", "isemployee, payer, payer.id, createorg, createorg.id, createorg.name, creator, creator.id", createOrgFilter.toArray());

        result.setLog(String.format(ResManager.loadKDString("收款信息数据升级: 待修复组织数据数量: %s。", "ErPayeeDataUpgradeServiceImpl_1", "fi-er-mservice", new Object[0]), payeers.length));

        // 获取待修复数据中创建人和支付人
        List<Long> userIds = Stream.of(payeers).filter(e -> e != null && e.getDynamicObject("creator") != null).map(e -> e.getDynamicObject("creator").getLong("id")).collect(Collectors.toSet()).stream().collect(Collectors.toList());
        // After ids already among the creators are removed, the payer ids are appended, so userIds
        // holds each creator or payer id once.
        List<Long> payerIds = Stream.of(payeers).filter(e -> e != null && e.getDynamicObject("payer") != null).map(e -> e.getDynamicObject("payer").getLong("id")).collect(Collectors.toSet()).stream().collect(Collectors.toList());
        payerIds.removeAll(userIds);
        userIds.addAll(payerIds);

        // 获取待修复数据中人员的组织信息
        Map<Long, Long> userOrgMap = userIds.stream().filter(e -> e != null).collect(Collectors.toMap(e -> e, e -> CommonServiceHelper.getCompanyIdByUserId(e) == null ? 100000L : CommonServiceHelper.getCompanyIdByUserId(e)));
        result.setLog(String.format(ResManager.loadKDString("收款信息数据升级: 人员公司映射: %s", "ErPayeeDataUpgradeServiceImpl_2", "fi-er-mservice", new Object[0]), JSON.toJSONString(userOrgMap)));

        for (DynamicObject payeer: payeers) {
            DynamicObject creator = payeer.getDynamicObject("creator");
            Long createOrgId = null;
            boolean isemployee = payeer.getBoolean("isemployee");
            // Employee payees take the payer's company first; non-employees, and payers without a
            // map entry, fall through to the creator branch.
            if (isemployee) {
                DynamicObject payer = payeer.getDynamicObject("payer");
                if (payer != null) {
                    Long payerId = (Long) payer.getPkValue();
                    // The payer's primary key is cast to Long to match the map keys built from
                    // getLong ids.
                    createOrgId = userOrgMap.get(payerId);
                }
            }

            // Fallback order is the creator's company, else 100000L. Example: a non-employee
            // record whose creator maps to 7 gets 7; one with no creator gets 100000L.
            if (createOrgId == null) {
                createOrgId = 100000L;
                if (creator != null) {
                    Long creatorId = (Long) creator.getPkValue();
                    if (userOrgMap.get(creatorId) != null) {
                        createOrgId = userOrgMap.get(creatorId);
                    }
                }
            }
            payeer.set("createorg", createOrgId);
        }

        // Saving is skipped when no record matched the zero-org filter.
        if (payeers.length > 0) SaveServiceHelper.save(payeers);
        result.setLog(ResManager.loadKDString("收款信息数据已更新。", "ErPayeeDataUpgradeServiceImpl_3", "fi-er-mservice", new Object[0]));

        return result;
    }
}

/*
 * Holds the invoice-cloud and one-click reimbursement queries used by quick-reimburse screens.
 * queryInvoice builds an invoice-detail request from the invoice-cloud config and calls the
 * invoice API. getQuickConfigs chooses one bill setting per group and business item, joins it with
 * the default mobile process services, and turns each row into a QuickConfigBo. getSortConfigs
 * reorders those configs by how often the current user used each business item in recent
 * reimbursement bills. Failures and empty results are reported on the given view when a message is
 * wanted, and the method returns an empty list.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.OperationConfigBo;
import kd.fi.er.common.model.invoice.QuickConfigBo;

import org.apache.commons.lang3.StringUtils;

public class QuickReimUtil {
    private static final Log log = LogFactory.getLog(QuickReimUtil.class);


    /**
     * 功能描述 根据流水、纳税号等查询发票结果
     *
     * @param serialNosStr
     * @param config
     * @return
     */
    public static final List<InvoiceVO> queryInvoice(String serialNosStr, InvoiceCloudCfgBO config,IFormView view) {
        QueryInvoiceDetailBO queryInvoiceDetailBO;
        // In a dev environment the serial number "test" is sent instead of the caller's serial
        // numbers.
        if (ErStdConfig.isDev()) {
            queryInvoiceDetailBO = buildQueryInvoiceDetailBO("test", config,view);
        } else {
            // The request is built before the try block, so an exception from building it, for
            // example a null invoice org id, reaches the caller instead of the notification.
            queryInvoiceDetailBO = buildQueryInvoiceDetailBO(serialNosStr, config,view);
        }
        try {
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
            invoiceVOs.forEach(vo -> log.info("【Invoice folder】query original invoice data："+vo));
            return invoiceVOs;
        } catch (Exception e) {
            log.error(e);
            view.showErrorNotification(e.getMessage());
            // API failures become an error notification plus an empty list, so callers cannot tell
            // a failure apart from "no invoices".
            return Collections.EMPTY_LIST;
        }

    }

    private static final QueryInvoiceDetailBO buildQueryInvoiceDetailBO(String serialNosStr, InvoiceCloudCfgBO config,IFormView view) {
        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
        queryInvoiceDetailBO.setSerialNo(serialNosStr);
        queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
        queryInvoiceDetailBO.setCompanyName(config.getFirmname());
        queryInvoiceDetailBO.setCostCompany(config.getInvoiceOrgId().toString());
        queryInvoiceDetailBO.setBxdKey("no");
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    /**
     * 功能描述 查询当前组织可用的一键报销配置
     *
     * @param companyId
     * @param needMeg
     * @param view
     * @param otherFilter
     * @return java.util.List<kd.fi.er.common.model.invoice.QuickConfigBo>
     */
    public static final List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMeg, IFormView view, QFilter otherFilter) {
        // Starts from the base-data visibility filter for er_bill_setting under companyId, then
        // narrows it to enabled, fast-reimburse settings that have a business item and whose group
        // is not controlled by reimbursetype.
        QFilter settingFilter = BaseDataServiceHelper.getBaseDataFilter("er_bill_setting", companyId);
        settingFilter.and("fastreimburse", "=", true);
        settingFilter.and("group.controlfield", "!=", "reimbursetype");
        settingFilter.and("bizitem", "!=", 0);
        settingFilter.and("enable", "=", "1");
        if(otherFilter != null){
            settingFilter.and(otherFilter);
        }
        DynamicObjectCollection billSettingCollection = QueryServiceHelper.query("er_bill_setting",
                "id,number,name,reimbursetype,bizitem,formtitle,group,group.number,group.controlfield,fastreimburse,picturefield,createorg,createtime",
                new QFilter[]{settingFilter});
        // The same tip is shown here and after the choosing step, so both kinds of empty result
        // look the same to the user.
        if(billSettingCollection.isEmpty()){
            if(needMeg){
                view.showTipNotification(ResManager.loadKDString(
                        "当前组织业务事项未启用向导式发起，请联系管理员配置。",
                        "QuickReimburseListMob_3",
                        "fi-er-formplugin", new Object[0]));
            }
            return Collections.EMPTY_LIST;
        }
        //一个模板多个业务事项找创建组织是否存在模板
        List<DynamicObject> settingResult = new ArrayList<>();
        // Settings are grouped by group id and then by business item, and exactly one setting is
        // kept per (group, bizitem) pair. The one created by companyId is preferred; otherwise the
        // newest by createtime is kept. Example: for pair (g1, b1), rows created by org 5 and by
        // org 9 with companyId 9 keep org 9's row, whatever the dates.
        Map<Object, List<DynamicObject>> groupCollection = billSettingCollection.stream().collect(Collectors.groupingBy(setting -> setting.getLong("group")));
        groupCollection.forEach((key,value)->{
            Map<Long,List<DynamicObject>> bizItemGroup = value.stream().collect(Collectors.groupingBy(groupSetting->groupSetting.getLong("bizitem")));
            bizItemGroup.forEach((bizItemKey,bizItemGroupValues)->{
                Optional<DynamicObject> currentCompanyValue = bizItemGroupValues.stream().filter(bizItemValue->bizItemValue.getLong("createorg")==companyId).findFirst();
                if(currentCompanyValue.isPresent()){
                    settingResult.add(currentCompanyValue.get());
                }else{
                    // Comparing by createtime needs a date on every row in the pair.
                    Optional<DynamicObject> createTimeValue = bizItemGroupValues.stream().max(Comparator.comparing(a -> a.getDate("createtime")));
                    if(createTimeValue.isPresent()){
                        settingResult.add(createTimeValue.get());
                    }
                }
            });
        });
        List<Long> settingPkList = settingResult.stream().map(setting->setting.getLong("id")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(settingPkList)){
            if(needMeg){
                view.showTipNotification(ResManager.loadKDString(
                        "当前组织业务事项未启用向导式发起，请联系管理员配置。",
                        "QuickReimburseListMob_3",
                        "fi-er-formplugin", new Object[0]));
            }
            return Collections.EMPTY_LIST;
        }
        // The chosen ids are queried again as a DataSet so they can be joined with the
        // process-service table.
        QFilter idsFilter = new QFilter("id","in",settingPkList);
        List<QuickConfigBo> result =  new ArrayList<>();
        //查询报销单模版
        try(DataSet billSetting = QueryServiceHelper.queryDataSet(QuickReimUtil.class.getSimpleName(),
                "er_bill_setting", "id,formtitle,group,group.name as groupname,group.number as groupnumber," +
                "bizitem,reimbursetype,fastreimburse,picturefield,createorg,createtime", new QFilter[]{idsFilter}, null);
            ){
            //查询报销流程服务
            QFilter qFilter = new QFilter("clienttype", "=", "0");
            qFilter.and("enable", "=", "1");
            qFilter.and("isdefault", "=", true);
            try(DataSet pluginInfo = QueryServiceHelper.queryDataSet(QuickReimUtil.class.getSimpleName(),
                    "er_invoicepginfo", "id as pgid,number,name,clienttype,bizitem as pgbizitem,billgroup," +
                            "isdefault,pluginpath,clicksign,enable",
                    new QFilter[]{qFilter}, null);
                ){
                // A left join on both bizitem = pgbizitem and group = billgroup. Every chosen
                // setting gives at least one row, and settings without a matching service keep
                // null process-service columns, which buildConfigModel checks.
                try (DataSet resultDataSet = billSetting.leftJoin(pluginInfo).on("bizitem", "pgbizitem").on("group", "billgroup")
                            .select(new String[]{"id", "pgid", "formtitle", "group", "groupname", "billgroup", "groupnumber", "bizitem",
                                    "pgbizitem", "reimbursetype", "fastreimburse", "clienttype", "picturefield","createorg","createtime","isdefault", "pluginpath", "clicksign"}).finish()
                ){
                    // Each DataSet is closed by try-with-resources after buildConfigModel has read
                    // all its rows.
                    result = buildConfigModel(resultDataSet);
                }
            }
        }
        // Empty here only if the join gave no rows; settings without a process service still give
        // configs, just without an operation filled in.
        if(CollectionUtils.isEmpty(result)){
            if(needMeg){
                view.showTipNotification(ResManager.loadKDString(
                        "未设置一键报销操作，请联系管理员设置一键报销操作配置。",
                        "QuickReimburseListMob_4",
                        "fi-er-formplugin", new Object[0]));
            }
            return Collections.EMPTY_LIST;
        }
        return result;
    }

    /**
     * Same as the four-argument version with no extra filter.
     */
    public static final List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMeg, IFormView formView){
        return getQuickConfigs(companyId,needMeg,formView,null);
    }

    private static final List<QuickConfigBo> buildConfigModel(DataSet billSettingPg){
        List<QuickConfigBo> list = new ArrayList<>();
        if(billSettingPg==null){
           return list;
        }
        // Every joined row gives exactly one QuickConfigBo; several matching default services for
        // one setting therefore give duplicate configs.
        for (Row configDo : billSettingPg) {
            log.info("【一键报销】加载配置项："+configDo);
            Long pgId = configDo.getLong("pgid");
            Long billGroup = configDo.getLong("billgroup");
            Long pgBizItem = configDo.getLong("pgbizitem");
            String pluginPath = configDo.getString("pluginpath");
            String clickSign = configDo.getString("clicksign");

            QuickConfigBo bo = new QuickConfigBo();
            bo.setId(configDo.getLong("id"));
            bo.setBizItem(configDo.getLong("bizitem"));
            // The form title is used as the display name, falling back to the group name when the
            // title is empty.
            bo.setName(StringUtils.isNotEmpty(configDo.getString("formtitle")) ? configDo.getString("formtitle") : configDo.getString("groupname"));
            bo.setReimburseType(configDo.getString("reimbursetype"));
            bo.setFastReimburse(configDo.getBoolean("fastreimburse"));
            bo.setGroup(configDo.getLong("group"));
            bo.setSrcFormId(configDo.getString("groupnumber"));
            bo.setMenuImg(configDo.getString("picturefield"));
            bo.setCreateOrg(configDo.getLong("createorg"));
            bo.setCreateTime(configDo.getDate("createtime"));
            // The operation is left unset only when clickSign is empty and at least one of pgId,
            // billGroup, pgBizItem is null or zero or pluginPath is empty. A non-empty clickSign
            // alone is enough to fill the operation, even when the other fields are missing.
            if ((pgId == null || pgId==0L || billGroup == null || billGroup==0L || pgBizItem == null || pgBizItem==0L || StringUtils.isEmpty(pluginPath)) && StringUtils.isEmpty(clickSign)) {
                //报销流程三个都不能为空
                list.add(bo);
                continue;
            } else {
                // The operation object taken from bo is filled in place, so bo carries the values
                // without another setter.
                OperationConfigBo operation = bo.getOperation();
                bo.setInvoicePlugin(configDo.getLong("pgid"));
                //构建类型
                operation.setId(pgId);
                operation.setBillGroup(billGroup);
                operation.setBizItem(pgBizItem);
                operation.setPluginPath(pluginPath);
                operation.setDefault(configDo.getBoolean("isdefault"));
                operation.setClickSign(clickSign);
                // Hard-coded "0" because the join only let in client type "0" services; the
                // factory routes "0" to its mobile lookup.
                operation.setClientType("0");
            }
            list.add(bo);
        }
        return list;
    }

    /***
     * @Description 重新排序报销模板
     * @Param: 已排好序的报销模板
     * @return: 重新排序报销引导
     */
    public static final List<QuickConfigBo> getSortConfigs(List<QuickConfigBo> input){
        List<Long> bizItemIds = input.stream().map(config->config.getBizItem()).collect(Collectors.toList());

        // Usage is counted only for bills whose applier is the current user.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter = new QFilter("applier", "=", currentUserId);
        filter.and("bizitem", "in", bizItemIds);

        LocalDate now = LocalDate.now();
        // The window starts at midnight, system time zone, on the first day of the month six
        // months back; a call on any day of month M starts at the first of month M-6.
        Date startDate = Date.from(now.plusMonths(-6).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        filter.and("bizdate", ">=", startDate);
        log.info(String.format("【一键报销】排序条件：%s，%s，%s。",currentUserId,bizItemIds,startDate));
        DynamicObjectCollection bizItemCollection = QueryServiceHelper.query("er_reimbursebill_ds",
                "bizitem", new QFilter[]{filter});
        // With no recent bills the input order is returned unchanged, in the same list object.
        if(CollectionUtils.isEmpty(bizItemCollection)){
            return input;
        }
        //根据业务项分组获取
        Map<Long, List<DynamicObject>> bizItem_group = bizItemCollection.stream().filter(bizItem->bizItem.getLong("bizitem")!=0L)
                .collect(Collectors.groupingBy(bizItem -> bizItem.getLong("bizitem")));
        List<Map.Entry<Long, List<DynamicObject>>> bizItemGroups = new ArrayList<>(bizItem_group.entrySet());
        // Sorted by bill count, highest first. The sort is stable, but ties keep the HashMap's
        // iteration order, which is not defined.
        Collections.sort(bizItemGroups, (o1, o2) -> {
            if(o1.getValue().size()>o2.getValue().size()){
                return -1;
            }else if(o1.getValue().size()<o2.getValue().size()){
                return 1;
            } else{
                return 0;
            }
        });
        List<Long> sortBizItemIds = bizItemGroups.stream().map(entry->entry.getKey()).collect(Collectors.toList());

        List<QuickConfigBo> output = new ArrayList<>(sortBizItemIds.size());
        List<QuickConfigBo> noMatch = new ArrayList<>(sortBizItemIds.size());
        //遍历引用实体排序
        for (Long sortBizItemId : sortBizItemIds) {
            List<QuickConfigBo> bizItemCollect = input.stream().filter(config->config.getBizItem().equals(sortBizItemId)).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(bizItemCollect)){
                output.addAll(bizItemCollect);
                continue;
            }
            noMatch.addAll(bizItemCollect);
        }
        //近期未使用的模板排在最后
        input.stream().filter(config->!sortBizItemIds.contains(config.getBizItem())).forEach(noMatch::add);
        output.addAll(noMatch);
        return output;
    }
}

/*
 * Maps short service keys to fully qualified implementation class names and hands out the instance
 * for a key. A static initializer fills the map once, when the class is loaded. Callers pass
 * either a key string or a Class whose simple name is the key. The lookup throws for an unknown
 * key; otherwise the class name goes to the platform's TypesContainer, so callers never name or
 * construct implementation classes directly. No shown method adds, removes or replaces an entry
 * after class loading.
 */
package kd.fi.er.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory { // 服务工厂，根据服务名称，生产服务实现类的实例，实例保持单例

    /**
     * Key is the lookup name that callers pass, value is a fully qualified class name. Entries are
     * written only in the static block below, which runs before any call to getService, so every
     * read sees the complete table. A later put with a key already present would silently replace
     * the earlier class name.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    static {
        //外部调用服务实现类对应关系
        serviceMap.put("IErExtApi", "kd.fi.er.ext.api.impl.ErExtApiImpl"); // 费控外部服务接口
        // Keys are matched exactly and case-sensitively, with no prefix or suffix handling.
        // getService(IErBillService.class) takes the simple name "IErBillService" and resolves to
        // kd.fi.er.mservice.bill.ErBillServiceImpl.
        serviceMap.put("IErBillService", "kd.fi.er.mservice.bill.ErBillServiceImpl"); // 费控单据领域服务
        serviceMap.put("ITripService", "kd.fi.er.mservice.bill.ErTripServiceImpl"); // 差旅单据领域服务

        //botp相关服务类
        serviceMap.put("AgentpayBillSyncService", "kd.fi.er.mservice.botp.AgentpayBillSyncServiceImpl"); // 差旅申请单撤销后，应付申请单同步单据状态服务
        // Values are plain strings checked by nothing at load time. A misspelled class name only
        // surfaces when getService for that key reaches TypesContainer.
        serviceMap.put("CasPayBillSynService", "kd.fi.er.mservice.botp.CasPayBillSynServiceImpl");
        serviceMap.put("RefundRenoteOrCancelService", "kd.fi.er.mservice.botp.RefundRenoteOrCancelServiceImpl"); // 差旅申请单撤销后，退单通知单关闭服务
        // Here the key is the implementation's simple name rather than an interface name. A
        // Class-based lookup therefore only hits this entry when the passed type's simple name is
        // exactly ApPayableBillSynServiceImpl.
        serviceMap.put("ApPayableBillSynServiceImpl", "kd.fi.er.mservice.botp.ap_payable.ApPayableBillSynServiceImpl"); // 应付单同步回写单据状态
        serviceMap.put("ICasBillWriteBackService", "kd.fi.er.mservice.botp.CasBillWriteBackService"); // 报销单生单后回写付款单id

        //DAP回写单据状态服务接口
        serviceMap.put("ICasBillDapWriteBackService", "kd.fi.er.mservice.botp.CasBillDapWriteBackService");

        serviceMap.put("InvoiceService", "kd.fi.er.mservice.invoice.InvoiceServiceImpl"); // 发票服务接口实现类

        // 业务流程校验相关
        serviceMap.put("ErOrgBizCheckerImpl", "kd.fi.er.mservice.orgcheck.ErOrgBizCheckerImpl");

        //升级服务
        serviceMap.put("ExpenseItemUpgradeService", "kd.fi.er.mservice.upgrade.ExpenseItemUpgradeServiceImpl"); // 费用项目的升级
        // Each key gets its own entry even where the comments describe the same kind of upgrade,
        // as with the expense item keys on this and the previous entry.
        serviceMap.put("ExpenseItemRelatedBillService", "kd.fi.er.mservice.upgrade.ExpenseItemRelatedBillServiceImpl"); // 费用项目的升级
        serviceMap.put("RemoveErCacheService", "kd.fi.er.mservice.upgrade.removecache.RemoveErCacheServiceImpl"); // 清除平台缓存的升级
        serviceMap.put("UpgradeErKdInvoiceCloudCfgData", "kd.fi.er.mservice.upgrade.UpgradeErKdInvoiceCloudCfgData"); // 将费控的发票云配置数据升级到平台
        serviceMap.put("UpgradeExpenseItemInitData", "kd.fi.er.mservice.upgrade.UpgradeExpenseItemInitData"); // 费用含税计算方式和费用类型初始化数据
        serviceMap.put("InoviceCloudCfgfromErToSys", "kd.fi.er.mservice.upgrade.InoviceCloudCfgfromErToSys"); // 将费控的发票云配置数据升级到平台
        serviceMap.put("TripExpenseAtributeHistoryDateUp", "kd.fi.er.mservice.upgrade.TripExpenseAtributeHistoryDateUp");
        serviceMap.put("InvoiceInfoHistoryUp", "kd.fi.er.mservice.upgrade.InvoiceInfoHistoryUp");
        serviceMap.put("TrialOrgDataUpdateServiceImpl", "kd.fi.er.mservice.upgrade.TrialOrgDataUpdateServiceImpl");
        serviceMap.put("RelationNameNumberUpgrade", "kd.fi.er.mservice.upgrade.RelationNameNumberUpgrade"); // 将控件的个人名称编码关联到操作员
        serviceMap.put("ErPayeeDataUpgradeServiceImpl", "kd.fi.er.mservice.upgrade.ErPayeeDataUpgradeServiceImpl"); // 员工收款升级服务
        serviceMap.put("UpgradeLongNumber", "kd.fi.er.mservice.upgrade.UpgradeLongNumber"); // 重新生成成本中心长编码
        serviceMap.put("UpgradeKdInvoiceCloudCfgSenInfo", "kd.fi.er.mservice.upgrade.UpgradeKdInvoiceCloudCfgSenInfo"); // 同步销方信息
        serviceMap.put("UpgradeDailyReimExpenseEntryReimDeptField", "kd.fi.er.mservice.upgrade.UpgradeDailyReimExpenseEntryReimDeptField"); // 日常报销单费用明细分录-报销部门字段升级
        serviceMap.put("UpgradeTipsTextToMult", "kd.fi.er.mservice.upgrade.UpgradeTipsTextToMult"); // 多语tips初始化
        serviceMap.put("UpgradeRepayMentHistorytData", "kd.fi.er.mservice.upgrade.UpgradeRepayMentHistorytData"); //升级还款结算历史数据

        // The key is shorter than the implementation's simple name (UpgradeTripStdCtrl versus
        // UpgradeTripStdCtrlDataOfBill). Only the key string, or a type whose simple name is
        // UpgradeTripStdCtrl, reaches this class.
        serviceMap.put("UpgradeTripStdCtrl", "kd.fi.er.mservice.upgrade.UpgradeTripStdCtrlDataOfBill"); // 差旅单据报销标准管控升级数据

        serviceMap.put("UpgradeCostCompany2LoanCheckEntry", "kd.fi.er.mservice.upgrade.UpgradeCostCompany2LoanCheckEntry"); // 升级核销单组织到核销单分录

        serviceMap.put("ErBillAndBaseDataPermissionUpgrade", "kd.fi.er.mservice.upgrade.permission.ErBillAndBaseDataPermissionUpgrade"); // 升级单据权限和基础资料权限

        serviceMap.put("UpgradeFcurpriceHistoryServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeFcurpriceHistoryServiceImpl"); // 升级外币金额相关的历史数据服务

        serviceMap.put("UpgradeTripReimMobWriteApplyAddColumnHistory", "kd.fi.er.mservice.upgrade.UpgradeTripReimMobWriteApplyAddColumnHistory");

        serviceMap.put("InoviceCurrencyUpgrade", "kd.fi.er.mservice.upgrade.InoviceCurrencyUpgrade"); // 升级发票币别/金额相关历史数据服务

        serviceMap.put("UpgradeTripReimExpenseFieldImpl", "kd.fi.er.mservice.upgrade.UpgradeTripReimExpenseFieldImpl");
        serviceMap.put("UpdateInvoiceGoodsNameAndGoodsName", "kd.fi.er.mservice.upgrade.UpdateInvoiceGoodsNameAndGoodsName"); //清理项目明细，稍后列刷新发票内容字段

        serviceMap.put("UpgradeErExpenseDatailData", "kd.fi.er.mservice.upgrade.UpgradeErExpenseDatailData"); // 单据明细上的对公比例和对私比例
        serviceMap.put("UpgradeEntrustReimburseScope", "kd.fi.er.mservice.upgrade.UpgradeEntrustReimburseScope"); // 升级授权报销补充供应商和员工的授权
        serviceMap.put("UpgradeApproveTaxServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeApproveTaxServiceImpl"); // 升级单据上的含税标准、含税单价

        serviceMap.put("UpgradeOnaccountamountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeOnaccountamountServiceImpl");
        serviceMap.put("UpgradeApplypayamountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeApplypayamountServiceImpl"); // 初始化申请金额
        serviceMap.put("UpgradeInvoiceTypeEKServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeInvoiceTypeEKServiceImpl");
        serviceMap.put("UpgradeTripReimburseTripSumImpl", "kd.fi.er.mservice.upgrade.UpgradeTripReimburseTripSumImpl"); // 升级差旅报销外币币别
        serviceMap.put("UpgradeBookeddateImpl", "kd.fi.er.mservice.upgrade.UpgradeBookeddateImpl");
        serviceMap.put("UpgradeReimburseImpl", "kd.fi.er.mservice.upgrade.UpgradeReimburseImpl");
        serviceMap.put("UpgradeTripAreaDateEntryHistoryServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeTripAreaDateEntryHistoryServiceImpl");
        serviceMap.put("UpgradeSysParamData","kd.fi.er.mservice.upgrade.UpgradeSysParamData");
        serviceMap.put("UpgradeTripReimSourseBillIDServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeTripReimSourseBillIDServiceImpl");
        serviceMap.put("UpgradeReimctlEntryHistoryServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeReimctlEntryHistoryServiceImpl");
        serviceMap.put("UpgradeInvoiceOrderServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeInvoiceOrderServiceImpl");
        serviceMap.put("UpgradeExpenseShareBillServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeExpenseShareBillServiceImpl"); // 升级分摊单服务
        // This key starts with a lower-case letter, unlike the class it maps to. Because matching
        // is case-sensitive, "ErGetBizBillInfoImpl" would not find this entry, and a Class-based
        // lookup reaches it only with a type of exactly this simple name.
        serviceMap.put("erGetBizBillInfoImpl", "kd.fi.er.business.aef.ErGetBizBillInfoImpl"); // 业务引擎服务，用于获取估值单信息

        serviceMap.put("DeleteDeprecatedBotpRules", "kd.fi.er.mservice.upgrade.DeleteDeprecatedBotpRules"); // 删除无用的botp单据转换规则
        serviceMap.put("UpgradeBizInfoDataServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeBizInfoDataServiceImpl"); // 样例升级服务
        serviceMap.put("UpgradeReimctlExpenseitemsServiceImpl","kd.fi.er.mservice.upgrade.UpgradeReimctlExpenseitemsServiceImpl"); // 报销单管控升级外币金额
        serviceMap.put("UpgradeProjectUnitData", "kd.fi.er.mservice.upgrade.UpgradeProjectUnitData"); // 初始化补贴配置中的项目类型的单位字段
        serviceMap.put("UpgradeEntrustreimburseData", "kd.fi.er.mservice.upgrade.UpgradeEntrustreimburseData"); // 初始化授权报销的报销业务类型
        serviceMap.put("UpgradeMergeRule", "kd.fi.er.mservice.upgrade.UpgradeMergeRule"); // 合并交通数据和住宿数据到申请/报销
        serviceMap.put("InsertQuickReimConfigUpgradeServiceImpl", "kd.fi.er.mservice.upgrade.InsertQuickReimConfigUpgradeServiceImpl"); // 插入快报单快报配置升级服务
        serviceMap.put("UpgradeInvoiceCurrencyServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeInvoiceCurrencyServiceImpl"); // 差旅报销发票币别字段数据升级
        // The key differs from DeleteDeprecatedBotpRules by its suffix and maps to a separate
        // class. Both entries stay in the map because their keys are distinct.
        serviceMap.put("DeleteDeprecatedBotpRules0909", "kd.fi.er.mservice.upgrade.DeleteDeprecatedBotpRules0909"); // 删除无用的botp单据转换规则
        serviceMap.put("DeleteLoanBillDsRelationUpgradeServiceImpl", "kd.fi.er.mservice.upgrade.DeleteLoanBillDsRelationUpgradeServiceImpl"); // 清理条件流程中借款单与核算维度的旧的关系数据
        serviceMap.put("UpgradeWrioffApplyData", "kd.fi.er.mservice.upgrade.UpgradeWrioffApplyData");
        serviceMap.put("UpgradeIsInvoiceModifyHistoryData", "kd.fi.er.mservice.upgrade.UpgradeIsInvoiceModifyHistoryData");

        serviceMap.put("UpgradeApplyProjectPayAmountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeApplyProjectPayAmountServiceImpl"); // 升级项目经费申请单付款相关字段数据

        serviceMap.put("UpgradeContractbillPartb","kd.fi.er.mservice.upgrade.UpgradeContractbillPartb"); // 升级合同乙方数据
        serviceMap.put("UpgradeWithholdingOwer","kd.fi.er.mservice.upgrade.UpgradeWithholdingOwer"); // 升级代扣单付款人

        serviceMap.put("UpgradePublicreimNonPayAmountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradePublicreimNonPayAmountServiceImpl"); // 升级公务卡还款金额
        serviceMap.put("UpgradeApplyProjectServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeApplyProjectServiceImpl"); // 升级项目经费申请单
        serviceMap.put("UpgradeMappingExpenseItemServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeMappingExpenseItemServiceImpl"); // 升级科目映射中的费用项目

        serviceMap.put("RemoveMobPathCacheServiceImpl", "kd.fi.er.mservice.upgrade.removecache.RemoveMobPathCacheServiceImpl"); // 移动端缓存清除
        serviceMap.put("UpgradeContractServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeContractServiceImpl"); // 升级合同已结算、已发布、已完结、已终止状态的数据
        serviceMap.put("UpgradeContractPayAmountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeContractPayAmountServiceImpl"); //升级合同付款金额
        serviceMap.put("UpgradePubreimContractNonPayAmountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradePubreimContractNonPayAmountServiceImpl"); //升级对公支付未报销的合同金额
        serviceMap.put("UpgradePublicreimburseOwer","kd.fi.er.mservice.upgrade.UpgradePublicreimburseOwer");
        serviceMap.put("UpgradeInvoiceAttachmentV1","kd.fi.er.mservice.upgrade.UpgradeInvoiceAttachmentV1");
        serviceMap.put("UpgradeInvoiceAttachmentV2","kd.fi.er.mservice.upgrade.UpgradeInvoiceAttachmentV2");
        serviceMap.put("UpgradeInvoiceAttachmentFixStartTime","kd.fi.er.mservice.upgrade.UpgradeInvoiceAttachmentFixStartTime");
        serviceMap.put("UpgradeDailyreimburseOwer","kd.fi.er.mservice.upgrade.UpgradeDailyreimburseOwer");
        serviceMap.put("UpgradeTripreimburseOwer","kd.fi.er.mservice.upgrade.UpgradeTripreimburseOwer");
        serviceMap.put("UpgradePubOriContNotPayAmountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradePubOriContNotPayAmountServiceImpl");
        serviceMap.put("UpgradeTripLogDelete", "kd.fi.er.mservice.upgrade.UpgradeTripLogDelete");
        serviceMap.put("UpgradeShareItemInOutAmountServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeShareItemInOutAmountServiceImpl");
        serviceMap.put("UpgradeContractPartanewImpl", "kd.fi.er.mservice.upgrade.UpgradeContractPartanewImpl");
        serviceMap.put("UpgradePublicReimBizitemServiceImpl", "kd.fi.er.mservice.upgrade.UpgradePublicReimBizitemServiceImpl");
        // The map is a HashMap, so the grouping of entries under headings in this block has no
        // effect on lookup. This bill-package service sits among upgrade entries but resolves the
        // same way.
        serviceMap.put("ContactIscServiceImpl", "kd.fi.er.mservice.bill.ContactIscServiceImpl"); // 更新关联单据审批状态与自关联的关系，用于分摊中大量修改单据状态

        serviceMap.put("UpgradeCheckingPayAddPayerAccountName", "kd.fi.er.mservice.upgrade.UpgradeCheckingPayAddPayerAccountName"); // 更新对公快捷报销单中的出纳待支付数据的付款账号开户名
        serviceMap.put("UpgradeContractCostimateamount", "kd.fi.er.mservice.upgrade.UpgradeContractCostimateamount"); //升级历史合同估算成本
        serviceMap.put("FeeStandDataUpgrade", "kd.fi.er.mservice.upgrade.FeeStandDataUpgrade"); //非正式或台账标准数据升级

        // 出纳列表预过滤
        serviceMap.put("CasListFilterServiceImpl", "kd.fi.er.mservice.bill.CasListFilterServiceImpl");
        serviceMap.put("UpgradeCheckingpaybillAmountImpl", "kd.fi.er.mservice.upgrade.UpgradeCheckingpaybillAmountImpl");

        serviceMap.put("ShowInvoiceOrAttachmentServiceImpl", "kd.fi.er.mservice.invoice.ShowInvoiceOrAttachmentServiceImpl");
        serviceMap.put("UpgradeAccountChangeBillPayModeServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeAccountChangeBillPayModeServiceImpl");
        serviceMap.put("UpgradeErBizInfoServiceImpl", "kd.fi.er.mservice.upgrade.UpgradeErBizInfoServiceImpl");// ER_BIZDATA 业务数据信息升级服务
        serviceMap.put("UpgradeContractpartnamesImpl", "kd.fi.er.mservice.upgrade.UpgradeContractpartnamesImpl");// 升级合同乙方相关对公转账合同合作方名称
        serviceMap.put("ErEntityOperatePermissionUpgrade", "kd.fi.er.mservice.upgrade.permission.ErEntityOperatePermissionUpgrade");// ER 基础数据权限升级
        serviceMap.put("UpgradeErVehicleData", "kd.fi.er.mservice.upgrade.UpgradeErVehicleData");// 升级超标信息 差额-》超标金额
        serviceMap.put("ErEntityOrBasedataOperatePermissionUpgrade", "kd.fi.er.mservice.upgrade.permission.ErEntityOrBasedataOperatePermissionUpgrade");// 升级基础数据权限
        serviceMap.put("UpgradeTripareacitys", "kd.fi.er.mservice.upgrade.UpgradeTripareacitys");// 升级补贴标准分录交通工具-》城市类别
        serviceMap.put("UpgradeSeatsAndEntry", "kd.fi.er.mservice.upgrade.UpgradeSeatsAndEntry");// 升级补貼标准主数据下分录中交通工具数据
        // Lookup uses exact match only, so "UpgradeTripLog" and "UpgradeTripLogDelete" are
        // independent entries. This one maps to UpgradeTripLogImpl, whose simple name is not the
        // key.
        serviceMap.put("UpgradeTripLog", "kd.fi.er.mservice.upgrade.UpgradeTripLogImpl");// 补充差旅计算日志补贴标准字段
        serviceMap.put("UpgradeFeeStandardExpenseitems", "kd.fi.er.mservice.upgrade.UpgradeFeeStandardExpenseitems");// 外币标准补充项目从用户带进来
        serviceMap.put("UpgradeInvoiceCurrAmountDaily", "kd.fi.er.mservice.upgrade.UpgradeInvoiceCurrAmountDaily");
        serviceMap.put("UpgradeInvoiceCurrAmountPay", "kd.fi.er.mservice.upgrade.UpgradeInvoiceCurrAmountPay");
        serviceMap.put("UpgradeInvoiceCurrAmountPub", "kd.fi.er.mservice.upgrade.UpgradeInvoiceCurrAmountPub");
        serviceMap.put("UpgradeInvoiceCurrAmountTrip", "kd.fi.er.mservice.upgrade.UpgradeInvoiceCurrAmountTrip");
        // The trailing "2" makes this a key distinct from ErEntityOperatePermissionUpgrade, with
        // its own implementation class.
        serviceMap.put("ErEntityOperatePermissionUpgrade2", "kd.fi.er.mservice.upgrade.permission.ErEntityOperatePermissionUpgrade2");
        serviceMap.put("UpgradeInvoiceTypeComboBoxList", "kd.fi.er.mservice.upgrade.UpgradeInvoiceTypeComboBoxList");
        serviceMap.put("UpgradeTripExpenseItemRemark", "kd.fi.er.mservice.upgrade.UpgradeTripExpenseItemRemarkImpl");
        // Keys keep their mixed letter case exactly as written. A caller must use
        // "UpgradeDIDIOrdernumService" verbatim.
        serviceMap.put("UpgradeDIDIOrdernumService", "kd.fi.er.mservice.upgrade.UpgradeDIDIOrdernumService");

        // ai服务
        serviceMap.put("ErAIGaiService", "kd.fi.er.mservice.ai.ErAIGaiServiceImpl");
    }

    /**
     * 获取服务
     *
     * @param clazz 需要根据类定义服务
     * @param <T> 需要实现的类定义
     * @return 服务实例
     */
    public static <T> T getService(Class<T> clazz) {
        // The key is the simple name, so a nested type Outer.Inner is looked up as "Inner" and an
        // anonymous class's empty simple name finds no entry and throws. A null clazz fails on
        // getSimpleName before any lookup. The cast to T is unchecked under erasure, so a mapped
        // class that does not implement T fails with ClassCastException only where the caller uses
        // the result as T.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 根据服务名称获取服务
     *
     * @param serviceName 服务名称
     * @return 服务实例
     */
    public static Object getService(String serviceName) {
        // HashMap.get returns null both for an unknown key and for a null serviceName, since no
        // null key is ever put. Either case falls into the branch below.
        String className = serviceMap.get(serviceName);
        // Unknown keys fail fast with an exception rather than returning null, so callers may use
        // the result without a null check.
        if (className == null) {
            // The message is loaded through ResManager by resource id ServiceFactory_0 in project
            // fi-er-servicehelper, so its text follows the current language. The requested key is
            // substituted into %s; for example, "Foo" yields the localized form of "no service
            // implementation found for Foo". The exception is unchecked and propagates to the
            // caller.
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到%s对应的服务实现。", "ServiceFactory_0", "fi-er-servicehelper", new Object[0]), serviceName));
        }
        // Instance creation and reuse are left to TypesContainer. Going by its method name, it
        // returns the singleton registered for this class name, registering one first when none
        // exists. Repeated calls with the same key, or with two keys naming the same class,
        // therefore go through the same registration.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}

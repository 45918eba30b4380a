/*
 * Reads expense-control system parameters for a company through ErCommonUtils.getEMParameter and
 * turns each raw value into a boolean, int, string, list or enum, with a default for missing or
 * unexpected values. Most on/off switches go through getBoolParamResult and getBoolResult, where
 * only the string "1" counts as enabled. Several lookups start from a user instead: they go from
 * the user map to its "org" entry and then to the owning company before reading the parameter.
 * Other lookups substitute the request's org id when companyId is null. All methods are static and
 * keep no state apart from the logger, so calls need no particular order.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 费控系统参数工具类
 */
public class SystemParamterUtil {

    /**
     * Used only on fallback paths: the close-delay default and the user-to-company lookups that
     * find no user, org or company.
     */
    private static final Log logger = LogFactory.getLog(SystemParamterUtil.class);

    // 工具类，禁止实例化
    private SystemParamterUtil() {
        // Throwing, instead of leaving the private constructor empty, also blocks construction
        // through reflection. The message is loaded as a localized resource string.
        throw new AssertionError(ResManager.loadKDString("工具类不允许实例化。","SystemParamterUtil_0",
                "fi-er-business", new Object[0]));
    }

    /**
     * 是否启用费用项目管控
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isEnableExpItemFilterByInvoice(Long companyId) {
        // True only when the stored value is the string "1". A missing parameter or any other
        // value gives false, as for every getBoolParamResult wrapper below.
        return getBoolParamResult(companyId, "itemfilterbyinvoice");
    }

    /**
     * 是否启用影像映射 标记功能
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return getBoolParamResult(companyId, "ismapinvoicecloudimage");
    }

    /**
     * 是否启用无纸化
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean isPaperlessReport(Long companyId) {
        return getBoolParamResult(companyId, "ispaperlessreport");
    }

    public static boolean isApplyBillNeedImage(Long companyId) {
        // Same "1"-only rule as the other flag readers. An unset parameter means the apply bill
        // does not require images.
        return getBoolParamResult(companyId, "isapplybillneedimage");
    }


    /**
     * 获取费控币种取值方式,0金蝶币种表取值,1费用币别表取值
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static int getExchangeRateFrom(Long companyId) {
        // Goes through getcheckparamDefaute, so an unset value gives 1, not 0. Non-numeric text
        // makes Integer.parseInt throw.
        return getcheckparamDefaute(companyId, "exchangeratefrom");
    }

    /**
     * 是否启用发票金额超支管控
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean isAmountOverInvoice(Long companyId) {
        return getBoolParamResult(companyId, "isamountoverinvoice");
    }

    /**
     * 是否启用报销额度管控
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        // Company-level switch. The combined check and getReimburseLimitControlType both consult
        // it first.
        return getBoolParamResult(companyId, "isreimburselimitcontrol");
    }

    /**
     * 判断报销额度管控是否管控此费用项目
     */
    private static boolean isEnableReimburseControlByExpenseItem(Long expenseItemId) {
        // Loads only the single field it needs, from the cache, keyed by the expense item id.
        DynamicObject expenseItemDO = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, "er_expenseitemedit", "isreimburseamountctl");
        String remburseAmountType = expenseItemDO.getString("isreimburseamountctl");
        // Only an explicit "0" turns control off for the item. Any other code, and also null when
        // the field is empty, keeps the item under control, because StringUtils.equals(null, "0")
        // is false.
        return !StringUtils.equals(remburseAmountType, "0");
    }

    public static boolean isEnableReimbureControlByCompanyAndExpenseItem(Long companyId, Long expenseItemId) {
        // The && short-circuits, so the expense item is not loaded at all when the company switch
        // is off.
        return isEnableReimburseControlByCompany(companyId) && isEnableReimburseControlByExpenseItem(expenseItemId);
    }

    /**
     * 获取报销控制类型
     */
    public static String getReimburseLimitControlType(Long companyId) {
        // The control type is read only when limit control is enabled. The cast requires the
        // parameter to be stored as text.
        if (isEnableReimburseControlByCompany(companyId)) {
            return (String) ErCommonUtils.getEMParameter(companyId, "reimburselimitcontroltype");
        }
        // "0" is returned when the company switch is off, whatever reimburselimitcontroltype
        // holds.
        return "0";
    }

    /**
     * 明细详情界面是否显示可冲销余额
     */
    @SdkDeprecated
    public static boolean isShowBalanceAmtInExpdetail(Long companyId) {
        return getBoolParamResult(companyId, "isshowbalanceamtinexpdeta");
    }

    /**
     * 报销单费用明细，是否允许发票跨行合并
     */
    public static boolean isAllowMergeSpanInvoice(Long companyId) {
        // Gives false when unset, so invoices may not be merged across rows unless the parameter
        // is explicitly "1".
        return getBoolParamResult(companyId, "allowmultinvoicemerge");
    }

    /**
     * [单据]单据费用承担公司功能是否启用
     */
    public static String enableCostCompanyEdit(Long company) {
       // An unset parameter gives null, which callers read as no restriction.
       Object value = ErCommonUtils.getEMParameter(company, "enablecostcompanyedit");
       // toString turns a non-String value, such as a number, into its text form instead of
       // casting it.
       return value == null ? null : value.toString();
    }

    /**
     * 行程录入多个地点功能是否启用
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getTripEntryMulWayTo(long companyId) {
        // The primitive long is boxed to Long for getBoolParamResult, so companyId can never be
        // null on this path.
        return getBoolParamResult(companyId, "tripentrywayto");
    }

    /**
     * 获取多同行人范围
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static int getMulTravelersRange(long companyId) {
        // Goes through getloancheckparam, so an unconfigured range reads as 0.
        return getloancheckparam(companyId, "multravelersrange");
    }

    /**
     * 是否允许多同行人
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getIsMulTravelers(long companyId) {
        return getBoolParamResult(companyId, "ismultravelers");
    }

    /**
     * 是否显示费用发票录入，启用时走单头发票流程，不启用时走发票转单据 的流程
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getIsShowInvoiceEntry(long companyId) {
        return getBoolParamResult(companyId, "isusedmonthlyinvoiceentry");
    }

    /**
     * 是否显示上级单据的费用项目
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isShowParentbillExpenseitem(long companyId) {
        return getBoolParamResult(companyId, "isshowparentbillexpitem");
    }


    /**
     * 行程录入币种功能是否启用
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getIsCurrencyShowinTripentry(long companyId) {
        return getBoolParamResult(companyId, "iscurrencyshowintripentry");
    }

    /**
     * 获取整数参数，未配置时默认为0
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static int getloancheckparam(long companyId, String key) {
        // Shared integer reader with default 0. For example, a stored "15" returns 15 and null
        // returns 0. Text such as "abc" makes Integer.parseInt throw NumberFormatException, which
        // is not caught here.
        Object value = ErCommonUtils.getEMParameter(companyId, key);
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * 获取整数参数，未配置时默认为1
     */
    @SdkDeprecated
    public static int getcheckparamDefaute(long companyId, String key) {
        // Same parsing as getloancheckparam, but null yields 1. Empty or non-numeric text still
        // throws.
        Object value = ErCommonUtils.getEMParameter(companyId, key);
        if (value == null) {
            return 1;
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * 审核撤回撤销单据 获取单据差旅申请单值
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getIsAuditRevocationBill(long companyId) {
        return getBoolParamResult(companyId, "isauditrevocationbill");
    }

    /**
     * 是否启用小K大管家
     */
    @SdkDeprecated
    public static boolean isUseLittleKApp(Long companyId) {
        return getBoolParamResult(companyId, "isuselittlekap");
    }

    /**
     * 非手工添加冲销明细
     */
    @SdkDeprecated
    public static boolean manuallyaddexpenseoffset(Long companyId) {
        return getBoolParamResult(companyId, "manuallyaddexpenseoffset");
    }

    /**
     * 借款归还期限日承诺时间
     *
     * @param companyId
     *
     * @return
     */
    public static int getExpectedRepaymentDate(long companyId) {
        // Unset means 0 days, through getloancheckparam.
        return getloancheckparam(companyId, "expectedrepaymentdate");
    }

    /**
     * 归还日期的基础算法
     *
     * @param companyId
     *
     * @return
     */
    public static int getRepaymentDateBase(long companyId) {
        // The base for repayment-date calculation is returned as a raw int code, with 0 when
        // unset.
        return getloancheckparam(companyId, "repaymentdatebase");
    }

    /**
     * 申请人选择范围类型
     *
     * @return ApplierSelectRangeEnum
     */
    public static ApplierSelectRangeEnum getApplierSlectRangeType(Long companyId) {
        // No value selects CONSIGNER_PLUS. Any present value is turned into text with
        // String.valueOf and resolved by the enum's own lookup.
        Object value = ErCommonUtils.getEMParameter(companyId, "applierselectrange");
        if (value == null) {
            return ApplierSelectRangeEnum.CONSIGNER_PLUS;
        }
        return ApplierSelectRangeEnum.getSelectRangeByType(String.valueOf(value));

    }

    /**
     * 延迟关单时间参数,默认为30天
     *
     * @param companyId
     *
     * @return
     */
    public static int getBilllCloseDelayDays(Long companyId) {
        // Null is the only case that defaults to 30 and is logged. A present value is parsed, so
        // "45" gives 45 and non-numeric text throws.
        Object value = ErCommonUtils.getEMParameter(companyId, "closedelayday");
        if (value == null) {
            logger.info("参数平台读取缓存为null,导致关单天数参数取默认值30天");
            return 30;
        }
        return Integer.parseInt(String.valueOf(value));
    }

    /**
     * 获取多同行人的住宿标准管控方式:取最大、取最小、取共同
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static String getMultiTravelerStdControlType(long companyId) {
        // "max" stays the result unless the parameter is a String. A null or non-String value
        // keeps "max", while any String, even empty, replaces it.
        String result = "max";
        Object value = ErCommonUtils.getEMParameter(companyId, "trippartneraccstd");
        if (value instanceof String) {
            result = (String) value;
        }
        return result;
    }

    /**
     * 行程标准是否需要与单据汇总标准联合管控
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getTripStdNeedSumCheck(long companyId) {
        String result = "yes";
        String res = "onlytrip";
        Object value = ErCommonUtils.getEMParameter(companyId, "tripstdsummarycheck");
        // equals is called on the literals, so a null or non-String value safely gives false. Both
        // "yes" and "onlytrip" enable the combined check, which makes it true whenever
        // getTripStdNeedOnlySumCheck is true.
        if (result.equals(value) || res.equals(value)) {
            return true;
        }
        return false;
    }


    /**
     * 是否仅按行程做汇总标准管控
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getTripStdNeedOnlySumCheck(long companyId) {
        String res = "onlytrip";
        Object value = ErCommonUtils.getEMParameter(companyId, "tripstdsummarycheck");
        // Only "onlytrip" passes here. "yes" enables the combined check but not the trip-only
        // mode.
        if (res.equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * 获取机票/酒店/火车票标准管控方式:默认不管控
     *
     * @return ControlMethodEnum
     */
    @SdkDeprecated
    public static ControlMethodEnum getTripStandardControlLevel(long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "tripstandcontype");
        // Converts through getControlMethodEnumFromValue, so an unset or unknown value means no
        // control.
        return getControlMethodEnumFromValue(value);
    }

    /**
     * 获取用车标准管控方式:默认不管控
     *
     * @return ControlMethodEnum
     */
    @SdkDeprecated
    public static ControlMethodEnum getVehicleStdControlLevel(long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "vehiclecontype");
        // Same conversion as the trip standard level, with NO_CONTROL as the fallback.
        return getControlMethodEnumFromValue(value);
    }

    private static ControlMethodEnum getControlMethodEnumFromValue(Object controlLevel) {
        // Picks the first enum constant whose getValue() equals the parameter rendered by
        // String.valueOf. A null parameter becomes the text "null", so it matches nothing unless
        // some constant has that value.
        Optional<ControlMethodEnum> optional = Arrays.stream(ControlMethodEnum.values())
                .filter(controlMethodEnum -> controlMethodEnum.getValue().equals(String.valueOf(controlLevel)))
                .findFirst();
        // NO_CONTROL is the default whenever no constant matches, whether the value is null,
        // unknown or a different type whose text does not match.
        return optional.orElseGet(() -> ControlMethodEnum.NO_CONTROL);
    }

    /**
     * 获取补贴天数的计算方式:默认NORMAL_CONTROL
     *
     * @return SubsidiesDayParamEnum
     */
    @SdkDeprecated
    public static SubsidiesDayParamEnum getSubsidiesDaysCalculationType(long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, "subsidiesdays");
        // Both sides go through String.valueOf, so a numeric enum value still matches its stored
        // text form. For example, a constant value 1 matches a stored "1".
        Optional<SubsidiesDayParamEnum> optional = Arrays.stream(SubsidiesDayParamEnum.values())
                .filter(subsidiesDayParamEnum -> String.valueOf(subsidiesDayParamEnum.getValue())
                        .equals(String.valueOf(value)))
                .findFirst();
        // Unset or unmatched values fall back to NORMAL_CONTROL.
        return optional.orElseGet(() -> SubsidiesDayParamEnum.NORMAL_CONTROL);
    }

    /**
     * 是否启用公务卡还款自动下推应付
     *
     * @param companyId
     *
     * @return boolean
     */
    public static boolean isPublicreimToPayable(Long companyId) {
        // Reads the same parameter key as isEnablePushFinapbill, so the two methods always return
        // the same result.
        return getBoolParamResult(companyId, "ispublicreim_to_payable");
    }

    public static boolean isQfilterProjectByUser(Long companyId) {
        // Plain flag reader, "1"-only. The same rule applies to the purchase-bill and isiscxk
        // flags below.
        return getBoolParamResult(companyId, "isqfilterprojectbyuser");
    }

    public static boolean isToPurchasebill(Long companyId) {
        return getBoolParamResult(companyId, "istopurchasebill");
    }

    public static boolean isIscXk(long companyId) {
        return getBoolParamResult(companyId, "isiscxk");
    }

    /**
     * 报销金额是否可以为0
     *
     * @param companyId
     *
     * @return boolean
     */
    public static boolean isReimburseAmountLargerZero(Long companyId) {
        // Returns the raw flag: "1" gives true and anything else, including unset, gives false.
        return getBoolParamResult(companyId, "isamountlarger");
    }

    /**
     * 是否开启借款控制
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isControlMulitLoan(Long companyId) {
        // Unset means loan control is off.
        return getBoolParamResult(companyId, "controlloan");
    }

    /**
     * 是否开启行程标准
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean isEnableTripStandard(Long companyId) {
        return getBoolParamResult(companyId, "tripstandard");
    }

    /**
     * 是否开启旺季行程标准
     *
     * @param companyId
     *
     * @return
     */
    @SdkDeprecated
    public static boolean isEnableHighSeasonTripStandard(Long companyId) {
        return getBoolParamResult(companyId, "highseasontripstd");
    }

    /**
     * 根据权限设置收款账号的开关
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isSelectOtherAcctByAuth(Long companyId) {
        return getBoolParamResult(companyId, "selectotheracctbyauth");
    }


    /**
     * 是否允许修改费用承担信息（参数altercostbear取反）
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isEnableAlterCostOrgInfo(Long companyId) {
        // The result is inverted. A stored "1" forbids changing the cost-bearing info, and an
        // unset or other value allows it.
        return !getBoolParamResult(companyId, "altercostbear");
    }

    /**
     * 是否启用单据明细金额修改开关
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isEnableItemAmountEdit(Long companyId) {
        // The key is passed exactly as written, with the capital letter, to the parameter lookup.
        return getBoolParamResult(companyId, "Itemamountedit");
    }

    /**
     * 是否启用费控启用项目分摊
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isEnableProjectShare(long companyId) {
        return getBoolParamResult(companyId, "iscreateprojectcostshare");
    }

    /**
     * 是否启用报销单推应付付款单
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isEnablePushFinapbill(long companyId) {
        // Reads the same key as isPublicreimToPayable, so enabling one enables the other.
        return getBoolParamResult(companyId, "ispublicreim_to_payable");
    }

    /**
     * 获取参数布尔类型结果
     *
     * @param companyId 参数实际作用的公司主键
     * @param paramName 参数名称
     *
     * @return
     */
    @SdkDeprecated
    public static boolean getBoolParamResult(Long companyId, String paramName) {
        Object isCtl = ErCommonUtils.getEMParameter(companyId, paramName);
        // Central conversion point for single flags. Every boolean wrapper in this class that
        // reads one company ends here, apart from those with their own defaults.
        return getBoolResult(isCtl);
    }

    /**
     * 批量获取参数布尔类型结果
     *
     * @param companyIds 参数实际作用的公司主键
     * @param paramName  参数名称
     *
     * @return
     */
    public static Map<Long, Boolean> getBoolParamResults(List<Long> companyIds, String paramName) {
        // Batch form: one lookup for all companies, returning a map from company id to raw value,
        // which is then converted entry by entry.
        Map<Long, Object> isCtls = ErCommonUtils.getEMParameter(companyIds, paramName);
        return getBoolResults(isCtls);
    }

    private static boolean getBoolResult(Object value) {
        // Only a String equal to "1" counts as true. Boolean.TRUE, the Integer 1, null, "true" and
        // " 1" all give false.
        if (value instanceof String) {
            String isCtlStr = (String) value;
            return StringUtils.equals(isCtlStr, "1");
        }
        return false;
    }

    private static Map<Long, Boolean> getBoolResults(Map<Long, Object> params) {
        // The map is sized to the input so it is not resized. params must be non-null, because
        // size() is called on it.
        Map<Long, Boolean> result = new HashMap<>(params.size());
        // Every input key is kept. A company whose raw value is null or not "1" maps to false
        // rather than being dropped.
        params.forEach((k, v) -> result.put(k, getBoolResult(v)));
        return result;
    }

    /**
     * 是否全部分摊，未配置时默认为是
     *
     * @param companyId
     *
     * @return
     */
    public static boolean isAllShare(Long companyId) {
        Object isCtl = ErCommonUtils.getEMParameter(companyId, "isallshare");
        // Inverts the usual default: null or a value whose text is empty means all-share is on.
        // Otherwise the "1"-only rule applies, so "0" gives false and "1" gives true.
        if (isCtl == null || StringUtils.isEmpty(String.valueOf(isCtl))) {
            return true;
        }

        return getBoolResult(isCtl);
    }

    /**
     * 获取当前币种来源
     *
     * @return 参数值为0时返回company，否则返回costcompany
     */
    public static String getCurrencySource(Object company) {
        // The company argument may be any object that ErCommonUtils.getPk can resolve. When no key
        // results, the answer is "company" without any parameter lookup.
        Long companyId = ErCommonUtils.getPk(company);
        if (companyId == null) {
            return "company";
        }
        String currencySource = (String) ErCommonUtils.getEMParameter(companyId, "currencysource");
        // Only "0" selects "company". An unset parameter falls through to "costcompany", which is
        // the opposite of the missing-company default above.
        if (org.apache.commons.lang.StringUtils.equals("0", currencySource)) {
            return "company";
        }

        return "costcompany";
    }

    /**
     * 获取政策-一般纳税人选择范围
     *
     * @param companyId 公司主键
     *
     * @return 是否允许三种抵扣税方式（true表示允许，false表示只允许选择-抵扣）
     */
    public static boolean getDeductibleOfTaxpayer(Long companyId) {
        Object isCtl = ErCommonUtils.getEMParameter(companyId, "deductibleoftaxpayer");

        // Defaults to true when the value is not a String, including null, which allows all three
        // deduction modes. A String other than "1", such as "0", restricts the choice and returns
        // false.
        if (isCtl instanceof String) {
            String isCtlStr = (String) isCtl;
            return StringUtils.equals(isCtlStr, "1");
        }
        return true;
    }

    /**
     * 获取行程报销类型
     *
     * @param companyId
     *
     * @return 默认card
     */
    public static String getTripReimburseType(Long companyId) {
        String type = (String) ErCommonUtils.getEMParameter(companyId, "tripreimbursetype");
        // isBlank covers null, empty and whitespace-only values, and all of them fall back to
        // "card".
        if (StringUtils.isBlank(type)) {
            return "card";
        }
        return type;
    }

    /**
     * 查询参数 打开行程方式，不干涉原行程报销方式的值
     *
     * @param companyId
     *
     * @return 参数原值
     */
    public static String getTripReimburseOpenTypeHowGetValue(Long companyId) {
        // OpenType
        // 1=Iteration
        // 2=Card
        return (String) ErCommonUtils.getEMParameter(companyId, "opentypehowgetvalue");
    }

    /**
     * 获取行程设置页面的打开行程方式
     *
     * @param CompanyId
     *
     * @return 默认卡片
     */
    public static String getTripReimburseOpenType(Long CompanyId) {
        String type = getTripReimburseOpenTypeHowGetValue(CompanyId);
        // Blank includes null, so an unset parameter yields "2".
        if (StringUtils.isBlank(type)) {
            // 默认为卡片
            type = "2";
        }
        return type;
    }

    /**
     * 获取当前操作人员所在公司的行程报销类型
     *
     * @return 配置的行程报销类型
     */
    @SdkDeprecated
    public static String getTripReimburseTypeByCurrentUser() {
        // Uses the user bound to the current request and delegates to the per-user lookup with its
        // "card" fallbacks.
        Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
        return getTripReimburseTypeByUser(userId);
    }

    /**
     * 获取某人员所在公司的行程报销类型
     *
     * @param userId
     *
     * @return 行程报销类型
     */
    public static String getTripReimburseTypeByUser(Long userId) {
        // Resolves user, then the "org" entry, then the owning company. Each missing step logs and
        // returns "card", the same default getTripReimburseType uses for a blank parameter.
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        if (userMap == null) {
            logger.info("未获取到" + userId + "的个人信息");
            return "card";
        }
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept == null) {
            logger.info("未获取到" + userId + "的主职位信息");
            return "card";
        }

        // Takes the org's primary key and asks for the company that owns it. A null or empty map
        // means no company was found.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept));
        if (company == null || company.isEmpty()) {
            logger.info("未获取到" + dept + "的组织所属公司信息");
            return "card";
        }

        // The company id is read from the "id" entry and cast to Long before the parameter is
        // read.
        return getTripReimburseType((Long) company.get("id"));
    }


    /**
     * 获取费用发票录入币种设置
     *
     * @param companyId
     *
     * @return Long类型的币种id，默认返回1
     */
    @SdkDeprecated
    public static Long getInvoiceEntryCurrency(Long companyId) {
        Object invoiceEntryCurrency = ErCommonUtils.getEMParameter(companyId, "invoiceentrycurrency");
        // An unset value yields currency id 1.
        if (invoiceEntryCurrency == null) {
            return 1L;
        }

        // Only a LinkedHashMap carrying an "id" entry is converted. For example, {"id": 7} gives
        // 7L. Any other shape, or a map without id, falls back to 1L, and an id whose text is not
        // numeric makes parseLong throw.
        if (invoiceEntryCurrency instanceof LinkedHashMap) {
            Object id = ((LinkedHashMap<?, ?>) invoiceEntryCurrency).get("id");
            if (id != null) {
                return Long.parseLong(id.toString());
            }
        }

        return 1L;
    }

    /**
     * 获取个人额度适用于哪些单据
     *
     * @return 0表示全部  1表示借款单  3表示费用申请单
     */
    @SdkDeprecated
    public static List<String> getEmpCltBillList(Long companyId) {
        String value = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
        // Split on commas with no trimming, so "1,3" gives ["1","3"] while "1, 3" gives ["1","
        // 3"]. The returned list is fixed-size, whereas the empty fallback is a growable
        // ArrayList.
        if (StringUtils.isNotEmpty(value)) {
            return Arrays.asList(value.split(","));
        }
        return new ArrayList<String>();
    }

    /**
     * 获取部门额度适用于哪些单据
     *
     * @return 0表示全部  1表示借款单  3表示费用申请单
     */
    @SdkDeprecated
    public static List<String> getDeptCltBillList(Long companyId) {
        String value = (String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
        // Same parsing as the personal quota list, so entries are not trimmed and the empty case
        // returns a new ArrayList.
        if (StringUtils.isNotEmpty(value)) {
            return Arrays.asList(value.split(","));
        }
        return new ArrayList<String>();
    }

    /**
     * 获取个人额度币种来源，0表示取公司，1表示取申请人所在组织的公司
     *
     * @return 0表示公司，1表示人员所属公司
     */
    public static String getPersonCtlCurrency(Long companyId) {
        // A null company is replaced by the org id of the current request before the lookup. The
        // raw text is returned, or null when unset.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
    }

    /**
     * 获取部门额度币种来源，0表示取公司，1表示取申请人所在组织的公司
     *
     * @return 0表示公司，1表示人员所属公司
     */
    public static String getDeptCtlCurrency(Long companyId) {
        // Same org fallback as the personal variant, with raw text returned.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
    }

    /**
     * 获取当前用户所在公司多代报人参数
     *
     * @param userId 目前操作人员userId
     *
     * @return 单据仅可关联 自己/下属/特定 为代报人的费用申请单
     */
    @Deprecated
    public static boolean getScopeOfMultiReimburserByUser(Long userId) {
        // Same user-to-company chain as getTripReimburseTypeByUser, but each missing step returns
        // false.
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        if (userMap == null) {
            logger.info("未获取到" + userId + "的个人信息");
            return false;
        }
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept == null) {
            logger.info("未获取到" + userId + "的主职位信息");
            return false;
        }

        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept));
        if (company == null || company.isEmpty()) {
            logger.info("未获取到" + dept + "的组织所属公司信息");
            return false;
        }

        // Delegates to the two-state reader, so only "1" makes the result true.
        return getScopeOfMultiReimburser((Long) company.get("id"));
    }


    /**
     * 获取当前用户所在公司多代报人参数
     *
     * @param userId 目前操作人员userId
     *
     * @return 单据仅可关联 0：自己 1：下属 2：自己/下属/特定 3：下属+自己 4：特定 为代报人的费用申请单
     */
    public static int getScopeOfMultiReimburserByUserNew(Long userId) {
        // Same chain again, with 0 (self only) as the fallback at each missing step.
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        if (userMap == null) {
            logger.info("未获取到" + userId + "的个人信息");
            return 0;
        }
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept == null) {
            logger.info("未获取到" + userId + "的主职位信息");
            return 0;
        }

        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept));
        if (company == null || company.isEmpty()) {
            logger.info("未获取到" + dept + "的组织所属公司信息");
            return 0;
        }

        // Delegates to the five-state reader, which also maps unknown codes to 0.
        return getScopeOfMultiReimburserNew((Long) company.get("id"));
    }

    /**
     * 获取当前公司多代报人参数
     *
     * @param companyId 目前操作人员companyId
     *
     * @return 是否仅可关联 自己/下属 为代报人的费用申请单
     */
    @Deprecated
    public static boolean getScopeOfMultiReimburser(Long companyId) {
        String value = (String) ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
        // Blank, "0" and any code other than "1" all give false. Only "1" is true.
        if (StringUtils.isBlank(value)) {
            return false;
        }

        //0：自己
        if ("0".equalsIgnoreCase(value)) {
            return false;
        }

        //1：下属
        if ("1".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }


    /**
     * 获取当前公司多代报人参数
     *
     * @param companyId 目前操作人员companyId
     *
     * @return 单据仅可关联 0：自己 1：下属 2：自己/下属/特定 3：下属+自己 4：特定 为代报人的费用申请单
     */
    public static int getScopeOfMultiReimburserNew(Long companyId) {
        String value = (String) ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
        // Maps the codes "0" through "4" to the matching int. For example, "3" gives 3, while
        // blank or an unknown code such as "7" gives 0.
        if (StringUtils.isBlank(value)) {
            return 0;
        }

        //0：自己
        if ("0".equalsIgnoreCase(value)) {
            return 0;
        }

        //1：下属
        if ("1".equalsIgnoreCase(value)) {
            return 1;
        }

        //2：自己/下属/特定
        if ("2".equalsIgnoreCase(value)) {
            return 2;
        }
        //3: 下属+自己
        if ("3".equalsIgnoreCase(value)) {
            return 3;
        }

        //4: 特定
        if ("4".equalsIgnoreCase(value)) {
            return 4;
        }

        return 0;
    }

    /**
     * 获取单据与外部汇总金额账户销账-币别
     *
     * @param companyId 权限主体主键
     *
     * @return 0-报销单币别 1-账户币种
     */
    @SdkDeprecated
    public static String isgetaccountcurrency(Long companyId) {
        // Null company falls back to the request's org id. The code is returned as raw text.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return (String) ErCommonUtils.getEMParameter(companyId, "isgetaccountcurrency");
    }

    /**
     * 获取申请单选择是否开启出差时间控制
     *
     * @param companyId 权限主体主键
     *
     * @return 0-关闭[默认]  1-开启
     */
    @SdkDeprecated
    public static boolean isOpenTripDateControl(Long companyId) {
        // Null company falls back to the request's org id.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String tripDateControl = (String) ErCommonUtils.getEMParameter(companyId, "tripdatecontrol");
        // The literal-first equals makes an unset (null) value read as off.
        return "1".equals(tripDateControl);
    }

    /**
     * 公务卡附件关联范围
     *
     * @return 0-所有单据 1-报销  2-借款申请单
     */
    @SdkDeprecated
    public static String getPublicupbillrange(Long companyId) {
        // Returned raw, or null when unset, with no default applied.
        return (String) ErCommonUtils.getEMParameter(companyId, "publicupbillrange");
    }

    /**
     * 获取预算占用位置的类型
     *
     * @return 1-单据  2-申请行  3-分摊行
     */
    public static String getShowBudgetPosition(Long companyId) {
        // Returned raw, or null when unset. The documented codes are not checked here.
        return (String) ErCommonUtils.getEMParameter(companyId, "showbudgetposition");
    }

    /**
     * 行程预算占用位置
     *
     * @return 1-行程预算 2-申请行  3-报销单  4-借款申请
     */
    public static String getNewTripBudgetDisply(Long companyId) {
        // Returned raw, or null when unset.
        return (String) ErCommonUtils.getEMParameter(companyId, "tripbudgetdisplay");
    }


    /**
     * 公务卡附件关联范围与供应商挂钩功能是否启用-费 0-不启用，1-启用
     *
     * @return
     */
    @SdkDeprecated
    public static Boolean getIsPublicUpFilterBySupplier(Long companyId) {
        // Null company falls back to the request's org id before the lookup.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String value = (String) ErCommonUtils.getEMParameter(companyId, "publicupfilterbysupplier");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        // Only "1" yields true. "0", blank and any other code yield false.
        return "0".equalsIgnoreCase(value) ? false : "1".equalsIgnoreCase(value) ? true : false;
    }

    /**
     * 借款关联范围
     * @return
     */
    @SdkDeprecated
    public static String getLoanDrawRange(Long companyId) {
        // Null company falls back to the request's org id, and the raw value is returned.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return (String) ErCommonUtils.getEMParameter(companyId, "loandrawrange");
    }

    /**
     * 获取往来单位显示方式
     * @return
     */
    public static UnitShowTypeEnum getUnitShowTypes(Long companyId) {
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String value = (String) ErCommonUtils.getEMParameter(companyId, "unitshowtypes");
        // The raw text, possibly null, is handed to UnitShowTypeEnum.get for resolution.
        return UnitShowTypeEnum.get(value);
    }

    /**
     * 合同金额和合同预算占用开关
     * @return
     */
    public static String getRelationContract(Long companyId) {
        // Null company falls back to the request's org id, and the raw switch value is returned.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return (String) ErCommonUtils.getEMParameter(companyId, "relationcontract");
    }


    /**
     * 公务卡关联往来单位
     * @return
     */
    public static String getPublicCurrentUnit(Long companyId) {
        // Null company falls back to the request's org id.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return (String) ErCommonUtils.getEMParameter(companyId, "publiccurrentunit");
    }

    /**
     * 申请单金额是否作为可抵扣税
     * @return
     */
    public static boolean isAmountToDeductibletax(Long companyId) {
        // Null company falls back to the request's org id before the "1"-only flag check.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return getBoolParamResult(companyId, "isamounttodeductibletax");
    }

    /**
     * 还款与收款开关是否开启
     * @return
     */
    public static boolean getRepayRelateReceive(Long companyId) {
        // Null company falls back to the request's org id before the flag check.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return getBoolParamResult(companyId, "repayrelatereceive");
    }

    /**
     * 是否是计算日历时间/归还日期减去行程日期
     * @return
     */
    @SdkDeprecated
    public static boolean isCalDayCountChange(Long companyId) {
        // "1"-only flag, false when unset.
        return getBoolParamResult(companyId, "caldaycountchange");
    }


    /**
     * 获取行程预留控制方式，公司为空或未配置时默认为2
     * @return
     */
    @SdkDeprecated
    public static String getTripReserveControlType(Long companyId) {
        // A null company returns "2" without any lookup. Unlike the methods above, this one does
        // not fall back to the request's org.
        if (companyId == null) {
            return "2";
        }
        String controlType = (String) ErCommonUtils.getEMParameter(companyId, "tripreservecontroltype");
        // Only null is replaced by "2". An empty string is returned as is.
        return controlType == null ? "2" : controlType;
    }


    /**
     * 报销单行程日期选择范围
     */
    @SdkDeprecated
    public static String getTripReimDateSelectRange(Long companyId) {
        String range = (String) ErCommonUtils.getEMParameter(companyId, "reimdateselectrange");
        // Null becomes "0", and an empty string passes through unchanged.
        return range == null ? "0" : range;
    }

    /**
     * 项目负责人来源
     * @param companyId
     * @return
     * 0：来源项目主数据
     * 1：在申请单据维护
     */
    public static String getDefaultProjectOwer(Long companyId) {
        String range = (String) ErCommonUtils.getEMParameter(companyId, "defaultprojectower");
        // Null becomes "0", meaning the owner comes from project master data. Empty text is kept.
        return range == null ? "0" : range;
    }

    public static boolean getMeettingToTrip(Long companyId) {
        // "1"-only flag, like the two readers that follow.
        return getBoolParamResult(companyId, "meettingtotrip");
    }

    public static boolean getExpenseAmountEdit(Long companyId) {
        return getBoolParamResult(companyId, "expenseamountedit");
    }

    public static boolean getTripexpenseitemMustInput(Long companyId) {
        return getBoolParamResult(companyId, "tripexpenseitem");
    }

    public static Boolean getIsTripUpFilterBySupplier(Long companyId) {
        // Null company falls back to the request's org id. Decoding matches
        // getIsPublicUpFilterBySupplier: only "1" is true.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String value = (String) ErCommonUtils.getEMParameter(companyId, "tripupfilterbysupplier");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        return "0".equalsIgnoreCase(value) ? false : "1".equalsIgnoreCase(value) ? true : false;
    }

    public static String getTripUpBillRange(Long companyId) {
        // Returned raw, or null when unset.
        return (String) ErCommonUtils.getEMParameter(companyId, "triploandrawrange");
    }

    /**
     * 获取发票币种校验方式
     * @return
     */
    public static String checkInvoiceCurrencyType(Long companyId) {
        // Returned raw, or null when unset, with no default.
        return (String) ErCommonUtils.getEMParameter(companyId, "checkinvoicecurrencytype");
    }


    public static boolean getAutoDrawLoanBill(Long companyId) {
        // "1"-only flag, false when unset.
        return getBoolParamResult(companyId, "autodrawloanbill");
    }

    /***
     * 是否多报销
     * 0：否
     * 1：多报销1(扣减申请金额)
     * 2：多报销2(扣减预占金额)
     */
    public static String isExcessReim(Long companyId) {
        Object isExcessReim = ErCommonUtils.getEMParameter(companyId, "isexcessreim");
        // Null or blank text becomes "0". Any other value is returned through toString, so a
        // numeric value is accepted as well.
        if(null == isExcessReim || StringUtils.isBlank(isExcessReim.toString())){
            return "0";
        }
        return isExcessReim.toString();
    }

    public static String getTripReqbillInterMode(Long companyId) {
        String val = (String) ErCommonUtils.getEMParameter(companyId, "tripreqbillintermode");
        // isNotEmpty treats null and "" as unset and returns "2". Whitespace-only text is returned
        // unchanged.
        return StringUtils.isNotEmpty(val)?val:"2";
    }

    public static String getIspersonalaccount(Long companyId) {
        String val = (String) ErCommonUtils.getEMParameter(companyId, "ispersonalaccount");
        // Null or empty gives "0", and any other text is returned unchanged.
        return StringUtils.isNotEmpty(val)?val:"0";
    }
}

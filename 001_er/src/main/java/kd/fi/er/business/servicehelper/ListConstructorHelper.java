/*
 * Builds show parameters for bank-account pickers: entry lists over supplier, customer, payer or
 * internal-account entities, or modal free-choice forms. The entry points that take a cost company
 * first look up the payee's internal company and the mode. They then choose a picker by the
 * bankAccountValueControl rule (1 to 4) and, for some rules, by the cost company's
 * internalaccsource value ("1" to "3"). Every list variant goes through
 * createDynamicListShowParameter, which swaps in a single plugin, turns off row merging and sets
 * the app id. Any unmatched rule or source value yields null.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class ListConstructorHelper {
    /**
     * App id set on every dynamic list built here.
     */
    private static final String emAppId = "em";
    /**
     * App id under which the internalaccsource parameter is loaded.
     */
    private static final String BD_BASE_DATA_APP_ID = "0efa1992000000ac";

    private ListConstructorHelper() {
        // Throwing, rather than just hiding the constructor, also stops instantiation via
        // reflection.
        throw new AssertionError("this class can't be instanced! please use static method.");
    }

    /**
     * @param showFields 字段标识
     */
    @SdkDeprecated
    public static ListShowParameter createDynamicListShowParameter(String entity, String entry,
            List<String> showFields) {
        // entity, entry, isEntryMain=true and showFields are passed through as custom params on
        // the list form.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false, 2);
        lsp.setCustomParam("entity", entity);
        lsp.setCustomParam("entry", entry);
        lsp.setCustomParam("isEntryMain", true);
        lsp.setCustomParam("showFields", showFields);
        // When the helper gave no form id, "bos_list" is used. A missing FormConfig is loaded from
        // the metadata cache, because the plugin list is edited next and setMergeRow reads
        // getFormConfig().
        if (lsp.getFormId() == null) {
            lsp.setFormId("bos_list");
        }
        FormConfig formConfig = lsp.getFormConfig();
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(lsp.getFormId());
            lsp.setFormConfig(formConfig);
        }
        List<Plugin> plugins = formConfig.getPlugins();
        // Every existing plugin in the config's list is removed, leaving only the one plugin added
        // below with type 1.
        plugins.clear();
        Plugin p = new Plugin();
        p.setClassName("kingdee.fi.em.mainpage.er_dynamicobjshowlist");
        p.setType(1);
        plugins.add(p);
        // Row merging is switched off; this must follow the FormConfig setup above, because
        // setMergeRow dereferences it.
        setMergeRow(lsp, false);
        lsp.setAppId(ListConstructorHelper.emAppId);
        return lsp;
    }

    /**
     * 构建动态FormShowParameter，用于调出自由配置项窗口
     * @param internalcompanyid 内部户对应的组织
     */
    private static FormShowParameter createCasDynamicShowParameter(Object pk, String payeeType,
            Long internalcompanyid) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bd_freechoice");
        List<QFilter> bankAccountFilters = new ArrayList<>();
        // The first filter accepts accounts whose company is the internal company, OR whose
        // ctrlstrategy is "5", OR whose id appears in the use-org rows for that company. The
        // second adds acctstatus = normal. internalcompanyid is concatenated into the SQL text.
        bankAccountFilters.add(new QFilter("company", "=", internalcompanyid)
                .or(new QFilter("ctrlstrategy", "=", "5"))
                .or(QFilter.sqlExpress("id", "in",
                        " ( select fdataid from  t_bd_accountbanks_u where fuseorgid = " + internalcompanyid
                                + " )")));
        bankAccountFilters.add(new QFilter("acctstatus", "=", "normal"));
        // The filters are passed as serialized strings, in list order, because custom params carry
        // plain values.
        fsp.setCustomParam("bankAccountFilters", bankAccountFilters.stream()
                .map(QFilter::toSerializedString).collect(Collectors.toList()));
        fsp.setCustomParam("payeeId", pk);
        fsp.setCustomParam("payeeType", payeeType);
        fsp.setCustomParam("systemName", "em");
        // callBackType equals the form id, "bd_freechoice" here and "er_freechoice" below.
        fsp.setCustomParam("callBackType", "bd_freechoice");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        return fsp;
    }

    /**
     * 构建动态FormShowParameter，用于调出自由配置项窗口
     */
    private static FormShowParameter createErDynamicShowParameter(Object pk, String payeeType) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("er_freechoice");
        fsp.setCustomParam("payeeId", pk);
        fsp.setCustomParam("payeeType", payeeType);
        fsp.setCustomParam("systemName", "em");
        fsp.setCustomParam("callBackType", "er_freechoice");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        return fsp;
    }

    /**
     * 获取供应商-银行信息详情分录ListShowParameter
     * @param pk 供应商pk
     * @param costCompanyId 费用承担公司
     */
    public static FormShowParameter getSupplierBankInfoShowParameter(Object pk,
            Long costCompanyId) {

        // 内部账户从内部组织获取
        Long internalcompanyid = queryInternalCompanyId(pk, "bd_supplier");

        // Without an internal company, or in Xk mode, the plain supplier bank list is returned
        // without consulting the rule.
        if (null == internalcompanyid || ErCommonUtils.isXkModeType()) {
            return getSupplierBankInfoShowParameter(pk);
        }
        FormShowParameter lsp = null;

        // Rules 1 and 2 defer to the cost company's internalaccsource; rules 3 and 4 give the
        // supplier's own bank list. Any other value leaves the result null.
        switch (bankAccountValueControl()) {
            case 1: // 供应商
            case 2:  // 组织
                lsp = getSupplierBankInfoByCasParam(pk, costCompanyId, internalcompanyid);
                break;
            case 3: // 无值 供应商
            case 4: // 无值 组织
                lsp = getSupplierBankInfoShowParameter(pk);
                break;
            default:
                break;
        }
        return lsp;
    }

    private static FormShowParameter getSupplierBankInfoByCasParam(Object pk, Long costCompanyId,
            Long internalcompanyid) {
        FormShowParameter lsp = null;
        // "1" lists the internal company's accounts; "2" lists the supplier's own bank entry; "3"
        // opens the free-choice form scoped to the internal company. Because getInternalaccsource
        // maps a null cost company to "2", costCompanyId null gives the supplier list.
        switch (getInternalaccsource(costCompanyId)) {
            case "1":
                lsp = getCasOrgBankInfoShowParameter(internalcompanyid);
                break;
            case "2":
                lsp = getSupplierBankInfoShowParameter(pk);
                break;
            case "3":
                lsp = createCasDynamicShowParameter(pk, "bd_supplier", internalcompanyid);
                break;
            default:
                break;
        }
        return lsp;
    }

    /**
     * 获取供应商-银行信息详情分录ListShowParameter
     * @param pk 供应商pk
     */
    @SdkDeprecated
    public static ListShowParameter getSupplierBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("isdefault_bank");
        ListShowParameter lsp = createDynamicListShowParameter("bd_supplier", "entry_bank", showFields);
        lsp.setCustomParam("callBackType", "bd_supplier");
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(ResManager
                .loadKDString("供应商-银行信息", "ListConstructorHelper_0", "fi-er-business", new Object[0]));
        return lsp;
    }

    /**
     * 获取内部公司-银行信息详情分录ListShowParameter
     * @param pk 组织pk
     * @param costCompanyId 费用承担组织
     */
    public static FormShowParameter getCasOrgBankInfoShowParameter(Object pk,
            Long costCompanyId) {
        FormShowParameter lsp = null;
        // No internal-company lookup here, and the pairing is the reverse of the supplier case:
        // rules 1 and 3 consult internalaccsource, while 2 and 4 list the org's accounts directly.
        if (ErCommonUtils.isXkModeType()) {
            lsp = getCasOrgBankInfoShowParameter(pk);
        } else {
            switch (bankAccountValueControl()) {
                case 1: // 供应商
                case 3: // 无值 供应商
                    lsp = getCasOrgBankInfoByCasParam(pk, costCompanyId);
                    break;
                case 2: // 组织
                case 4: // 无值 组织
                    lsp = getCasOrgBankInfoShowParameter(pk);
                    break;
                default:
                    break;
            }
        }
        return lsp;
    }

    private static FormShowParameter getCasOrgBankInfoByCasParam(Object pk, Long costCompanyId) {
        FormShowParameter lsp = null;
        // "2" and "3" both open er_freechoice for the same pk and differ only in payeeType, "2"
        // versus "1"; other values give null.
        switch (getInternalaccsource(costCompanyId)) {
            case "1":
                lsp = getCasOrgBankInfoShowParameter(pk);
                break;
            case "2":
                lsp = createErDynamicShowParameter(pk, "2");
                break;
            case "3":
                lsp = createErDynamicShowParameter(pk, "1");
                break;
            default:
                break;
        }
        return lsp;
    }

    /**
     * 获取内部公司-银行信息详情分录ListShowParameter
     * @param pk 组织pk
     */
    @SdkDeprecated
    public static ListShowParameter getCasOrgBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>(8);
        showFields.add("company.name");
        showFields.add("name");
        showFields.add("acctname");
        showFields.add("bank.name");
        showFields.add("bankaccountnumber");
        showFields.add("isdefaultrec");

        ListShowParameter lsp;
        // In Xk mode the list runs over bd_accountbanks, otherwise over am_accountbank. The entry
        // is null, so rows come from the main entity.
        if (ErCommonUtils.isXkModeType()) {
            lsp = createDynamicListShowParameter("bd_accountbanks", null, showFields);
        } else {
            lsp = createDynamicListShowParameter("am_accountbank", null, showFields);
        }
        lsp.setCustomParam("callBackType", "bos_org");
        ListFilterParameter lfp = new ListFilterParameter();
        // The base filter is: company = pk OR ctrlstrategy "5" OR id in the use-org subquery built
        // by concatenating pk. Enable "1" and acctstatus normal are added as further filters.
        lfp.setFilter(new QFilter("company", "=", pk).or(new QFilter("ctrlstrategy", "=", "5")).or(QFilter.sqlExpress("id", "in", " ( select fdataid from  t_bd_accountbanks_u where fuseorgid = "+ pk +" )")));
        lfp.getQFilters().add(new QFilter("enable", "=", "1"));
        lfp.getQFilters().add(new QFilter("acctstatus", "=", "normal"));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(
                ResManager.loadKDString("内部公司-银行信息", "ListConstructorHelper_1", "fi-er-business", new Object[0]));
        return lsp;
    }

    /**
     * 获取客户-银行信息详情分录ListShowParameter
     * @param pk 客户pk
     * @param costCompanyId 费用承担组织
     */
    public static FormShowParameter getCustomerBankInfoShowParameter(Object pk, Long costCompanyId) {
        // 内部账户从内部组织获取
        Long internalcompanyid = queryInternalCompanyId(pk, "bd_customer");

        // Mirrors the supplier path, using bd_customer for the internal-company lookup.
        if (null == internalcompanyid || ErCommonUtils.isXkModeType()) {
            return getCustomerBankInfoShowParameter(pk);
        }
        FormShowParameter lsp = null;

        // Rules 1 and 2 defer to internalaccsource; rules 3 and 4 give the customer's own bank
        // list; any other value gives null.
        switch (bankAccountValueControl()) {
            case 1: // 供应商
            case 2: // 组织
                lsp = getCustomerBankInfoByCasParam(pk, costCompanyId, internalcompanyid);
                break;
            case 3: // 无值 供应商
            case 4: // 无值 组织
                lsp = getCustomerBankInfoShowParameter(pk);
                break;
            default:
                break;
        }
        return lsp;
    }

    private static FormShowParameter getCustomerBankInfoByCasParam(Object pk, Long costCompanyId,
                                                                   Long internalcompanyid) {
        FormShowParameter lsp = null;
        // Same dispatch as the supplier case, with "bd_customer" as the payee type in the
        // free-choice form.
        switch (getInternalaccsource(costCompanyId)) {
            case "1":
                lsp = getCasOrgBankInfoShowParameter(internalcompanyid);
                break;
            case "2":
                lsp = getCustomerBankInfoShowParameter(pk);
                break;
            case "3":
                lsp = createCasDynamicShowParameter(pk, "bd_customer", internalcompanyid);
                break;
            default:
                break;
        }
        return lsp;
    }

    /**
     * 获取客户-银行信息详情分录ListShowParameter
     * @param pk 客户pk
     */
    @SdkDeprecated
    public static ListShowParameter getCustomerBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>(8);
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("isdefault_bank");
        ListShowParameter lsp = createDynamicListShowParameter("bd_customer", "entry_bank", showFields);
        lsp.setCustomParam("callBackType", "bd_customer");
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(
                ResManager.loadKDString("客户-银行信息", "ListConstructorHelper_2", "fi-er-business", new Object[0]));
        return lsp;
    }

    /**
     * 获取个人-银行信息详情分录ListShowParameter
     * @param pk 个人pk
     */
    public static ListShowParameter getPayerBankInfoShowParameter(Object pk) {
        List<String> showFields = new ArrayList<>(8);
        showFields.add("payerbank.name");
        showFields.add("payeraccount");
        showFields.add("payeraccountname");
        showFields.add("isdefault");
        // The entry is passed as the string "null", not a null reference as in the org list.
        ListShowParameter lsp = createDynamicListShowParameter("er_payeer", "null", showFields);
        lsp.setCustomParam("callBackType", "er_payeer");
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);
        lsp.setCaption(
                ResManager.loadKDString("个人-银行信息", "ListConstructorHelper_3", "fi-er-business", new Object[0]));
        return lsp;
    }

    private static void setMergeRow(ListShowParameter lsp, boolean mergeRow) {
        // Loads the current user's saved list options for this bill form (the user id is parsed as
        // a long), applies the merge flag, and attaches them as the list's user option.
        Map<String, Object> listUserOptions = ParameterHelper.getListOptions(Long
                .parseLong(RequestContext.get().getUserId()), lsp.getBillFormId(), lsp.getFormConfig()
                .getListUserOption(), (String)null);
        ListUserOption listUserOption = new ListUserOption(listUserOptions);
        listUserOption.setMergeRow(mergeRow);
        lsp.setListUserOption(listUserOption);
    }

    /**
     * 查询内部账户 在内部组织中定义 只查询需要的内部公司
     */
    public static Long queryInternalCompanyId(Object pk, String payerType) {

        // Loads only id and internal_company.id through the cache. It returns null when the record
        // is missing or has no internal company, and callers treat null as "use the plain list".
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache(payerType, "id,internal_company.id ", new QFilter[] { new QFilter("id", "=", pk) });
        if (null != dynamicObject) {
            if (null != dynamicObject.getDynamicObject("internal_company")) {
                return dynamicObject.getDynamicObject("internal_company").getLong("id");
            }
        }
        return null;
    }

    /**
     * 查询内部账户取值规则
     */
    public static Integer bankAccountValueControl() {
        // Callers handle the values 1 to 4; anything else makes them return null.
        return ErStdConfig.getBankAccountValueControl();
    }

    /**
     * 查询组织的内部账户来源参数，未配置时为"2"
     */
    public static String getInternalaccsource(Long orgId) {
        if (orgId == null) {
            // A null org skips the parameter load; for example, orgId null, or a parameter holding
            // only spaces, both return "2".
            return "2";
        }
        Object internalaccsource = SystemParamServiceHelper
                .loadAppParameterFromCache(new AppParam(BD_BASE_DATA_APP_ID, "15", orgId, 0L), "internalaccsource");
        if (null == internalaccsource || StringUtils.isBlank(internalaccsource.toString())) {
            return "2";
        }
        return internalaccsource.toString();
    }
}

/*
 * Centralises read access to invoice cloud settings. Environment-dependent URLs and switches come
 * from ErStdConfig, where the invoicecloud.not_prod flag picks between a test key and a production
 * key. Per-company settings are resolved through the InvoiceConfigPattern that
 * getInvoiceConfigPattern returns. The company-level predicates share one shape: a null company or
 * a missing configuration yields a fixed default, and otherwise a single string flag on
 * InvoiceCloudCfgBO is compared. Bill-based lookups go through getConfigValue, where
 * ErStdConfig.getInvoiceConfigFrom chooses between the cloud configuration keyed by cost company
 * and system parameters keyed by company. Lookups by tax registration number instead query the
 * er_bd_kdinvoicecloudcfg entity directly.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class KingdeeInvoiceCloudConfig {

    /**
     * Entity queried directly by the tax-number lookups and by sumExpNull; the company-based
     * lookups go through InvoiceConfigPattern instead.
     */
    public static final String METADATA_NUMBER = "er_bd_kdinvoicecloudcfg";
    
    /**
     * Only static lookups live here, so instances are never created.
     */
    private KingdeeInvoiceCloudConfig(){
        
    }
        
    @SdkDeprecated
    public static String getDomain(){
        // When the switch is true the _test key is read, otherwise the _prod key; each getter in
        // this class that reads a _test/_prod key pair uses the same switch.
        boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
        return not_prod ? ErStdConfig.get("invoicecloud.domain_test") : ErStdConfig.get("invoicecloud.domain_prod");
    }
        
    @Deprecated
    public static String getClientId(String taxRegNum) {
        // getConfig(String) throws KDBizException rather than returning null when no enabled row
        // matches, so these tax-number getters surface an unknown tax number as an exception, not
        // as null.
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        if(config == null) {
            return null;
        }
        return config.getClientId();
    }
    
    @Deprecated
    public static String getClientSecret(String taxRegNum) {
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        if(config == null) {
            return null;
        }
        return config.getClientSecret();
    }
    
    @Deprecated
    public static String getEncryptKey(String taxRegNum) {
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        if(config == null) {
            return null;
        }
        return config.getEncryptKey();
    }
    
    @Deprecated
    public static String getTicketParam(String taxRegNum) {   
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        if(config == null) {
            return null;
        }
        return config.genTicketParam();
    
    }
    
    @Deprecated
    public static boolean reimed_ci(String taxRegNum) {    
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        if(config == null) {
            return false;
        }
        // True means the reimbursement check level is anything other than StrictControl, compared
        // case-insensitively.
        return !config.getReimedCi().equalsIgnoreCase(CheckLevel.StrictControl.getValue());
    }
    
    
    
    /**
     * 报账查验级别，是否非强控
     *
     * @param companyId
     * @return
     */
    public static Boolean reimed_ci(Long companyId) {    
        // Unlike the tax-number overload this returns a boxed Boolean that is null for a null id
        // or a company without configuration, so callers must handle three states before unboxing.
        InvoiceCloudCfgBO config = getConfig(companyId);
        if(config == null) {
            return null;
        }
        return !config.getReimedCi().equalsIgnoreCase(CheckLevel.StrictControl.getValue());
    }
        
    @SdkDeprecated
    public static String getCompanyNameBy(Long companyId){
        // Null when the id is null or the company has no configuration, otherwise the configured
        // firm name.
        InvoiceCloudCfgBO config = getConfig(companyId);
        if(config == null) {
            return null;
        }
        return config.getFirmname();
    }
    
    /**
     * 根据企业纳税号获取发票云配置
     * @param taxRegNum
     * @return
     */
    @Deprecated
    public static InvoiceCloudCfgBO getConfig(String taxRegNum) {
        // Tax number and enable = true must both match, so a disabled configuration for the tax
        // number is reported with the same error as a missing one.
        QFilter[] filters = new QFilter[]{
                new QFilter("taxregnum", "=", taxRegNum),
                new QFilter("enable", "=", true)
        };
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(METADATA_NUMBER, filters);
        if(config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("企业税号“%s”的发票云配置不存在或未启用，请检查。",
                    "KingdeeInvoiceCloudConfig_0", "fi-er-business", new Object[0]), taxRegNum));
        }
        // Converted into the same InvoiceCloudCfgBO model that the company-based lookups return.
        return ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);
    }
    
        
    /**
     * 根据成本公司获取发票云配置
     * @param companyId 签报单成本公司ID或费用报销单公司ID
     * @return
     */
    @SdkDeprecated
    public static InvoiceCloudCfgBO getConfig(Long companyId) {
        // A null id short-circuits to null; otherwise the pattern chosen by
        // getInvoiceConfigPattern resolves the configuration, and callers in this class treat a
        // null result as no configuration.
        if(companyId == null) {
            return null;
        }
        return KingdeeInvoiceCloudConfig.getInvoiceConfigPattern().getConfig(companyId);
    }
    
    /**
     * 查询是否存在发票云配置
     * @return
     */
    public static boolean existConfig() {
        // Asks whichever pattern is currently active, so the answer follows the
        // invoicecloud.configpattern setting.
        return KingdeeInvoiceCloudConfig.getInvoiceConfigPattern().existConfig();

    }
    /**
     * 是否强校验https证书（安全的https通信）
     * @return
     */
    @SdkDeprecated
    public static boolean checkHttpsCertificate(){
        // A missing key gives false, and any value other than a case-insensitive "true" also gives
        // false through Boolean.parseBoolean.
        String value = ErStdConfig.get("invoicecloud.check_https_certificate");
        if(value == null) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    public static String getInvoiceURL_PC(){
        boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
        return not_prod ? ErStdConfig.get("invoicecloud.pc_vurl_test") : ErStdConfig.get("invoicecloud.pc_vurl_prod");
    }

    public static String getInvoiceURL_mobile(){
       // The mobile invoice and list pages reuse the mobile selection URL; no separate mobile keys
       // are read for them.
       return getInvoiceSelectURL_mobile();
    }
    /**
     * 	显示发票列表URL
     */
    public static String getInvoiceListURL_PC(){
        boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
        return not_prod ? ErStdConfig.get("invoicecloud.pc_vlisturl_test") : ErStdConfig.get("invoicecloud.pc_vlisturl_prod");
    }
    
    /**
	 * 	显示发票列表URL
	 */
    public static String getInvoiceListURL_mobile(){
        return getInvoiceSelectURL_mobile();
    }
    
    public static String getInvoiceSelectURL_PC(){
        boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
        return not_prod ? ErStdConfig.get("invoicecloud.pc_surl_test") : ErStdConfig.get("invoicecloud.pc_surl_prod");
    }
    
    /**
     * 
    * @Title: getNewInvoiceSelectURL_PC
    * @Description: 新的发票选择页面
    * @return String
     */
    public static String getNewInvoiceSelectURL_PC(){
        boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
        return not_prod ? ErStdConfig.get("invoicecloud.new_pc_surl_test") : ErStdConfig.get("invoicecloud.new_pc_surl_prod");
    }
    
    /**
     * 
    * @Title: enableNewInvoiceSelectURL_PC
    * @Description: 是否开启新的发票选择页面
    * @return boolean
     */
    public static boolean enableNewInvoiceSelectURL_PC(){
        return ErStdConfig.getBoolean("invoicecloud.enable_new_pc_surl");
    }

    public static String getInvoiceSelectURL_mobile(){
        boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
        return not_prod ? ErStdConfig.get("invoicecloud.mobile_surl_test") : ErStdConfig.get("invoicecloud.mobile_surl_prod");
    }
    
    public static String getInvoiceAttachmentAPIURL(){
        boolean notProd = ErStdConfig.getBoolean("invoicecloud.not_prod");
        return notProd ? ErStdConfig.get("invoicecloud.attachmentapi_test") : ErStdConfig.get("invoicecloud.attachmentapi_prod");
    }
    
    
    /**
     * 提单时是否自动提交发票云的发票附件
     * @return
     */
    @SdkDeprecated
    public static boolean syncInvoiceAttachmentToBill(){    
    	return ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
    }
    
    /**
     * 是否启用发票云(已废弃)
     * @param taxRegNum
     * @return
     */
    @Deprecated
    public static boolean isEnabled(String taxRegNum) {
        // Existence check only: unlike getConfig(String) it never throws, and returns false when
        // no enabled row carries this tax number.
        QFilter[] filters = new QFilter[]{
            new QFilter("taxregnum", "=", taxRegNum),
            new QFilter("enable", "=", true)
        };           
        return QueryServiceHelper.exists(METADATA_NUMBER, filters);
    }

    /**
     * 是否启用发票云
     * @param orgid
     * @return
     */
    @SdkDeprecated
    public static boolean isEnabled(long orgid) {  
        // Relies on getConfig(Long) returning null for a company without configuration; unlike
        // getTaxRegNum, no exception from the lookup is caught here.
        return KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(orgid)) != null;
    }

    /**
     * 获取某组织绑定的企业税号
     * @param orgId
     * @return
     */
    @SdkDeprecated
    public static String getTaxRegNum(long orgId) {
    	InvoiceCloudCfgBO config = null;
    	// A KDBizException from the lookup is swallowed, so a failed lookup reads as "no tax
    	// number" (null) rather than an error.
    	try{
    		config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(orgId));
    	}catch(KDBizException e){
    		config = null;
    	}
    	if(config != null){
    		return config.getTaxRegnum();
    	}else{
    		return null;
    	}       
    }
    
    
    /**
     * 是否将异常发票不计入报销金额(已废弃)
     * @param orgid
     * @return
     */
    @Deprecated
    public static boolean sumExpNull(long orgid){
    	// Filters on the org id itself instead of using the pattern lookup, reads only the
    	// sumexpnull column, and falls back to false when the org has no enabled row.
    	QFilter[] filters = new QFilter[]{
    		new QFilter("org.id", "=", orgid),
    		new QFilter("enable", "=", true)
    	};
    	DynamicObject config = QueryServiceHelper.queryOne(METADATA_NUMBER, "sumexpnull", filters);
    	if(config == null){
    		return false;
    	}else{
    		return config.getBoolean("sumexpnull");
    	}
    }
    
	
    public static String getEditInvoiceUrlPc() {
        return AllInvoiceUrl.getEditInvoiceUrlPc();
    }
    
    
    public static InvoiceConfigPattern getInvoiceConfigPattern(){
    	// Only "2" after trimming selects groupPattern; a missing, empty or other value falls back
    	// to orgPattern. For example, " 2 " selects groupPattern and "1" selects orgPattern.
    	String result = ErStdConfig.get("invoicecloud.configpattern");
    	if(StringUtils.isNotEmpty(result) && StringUtils.equals(result.trim(), "2")){
    		return InvoiceConfigPattern.groupPattern;
    	}else{
    		return InvoiceConfigPattern.orgPattern;
    	}
    }
    
    /**
     * 是否开启数据一致性校验
     * @return
     */
    @SdkDeprecated
    public static boolean isEnableXhInvoiceCloud(){    	
    	String enable = ErStdConfig.get("invoicecloud.invoicecloudxh");
    	// A blank or missing value gives false; otherwise the trimmed text is parsed, so " true "
    	// counts as true.
    	if(enable == null || StringUtils.isBlank(enable)){
    		return false;
    	}else{
    		return Boolean.parseBoolean(enable.trim());
    	}
    }
    
    /**
     * 是否开启数据一致性校验(移动端专用)
     * @return
     */
    @SdkDeprecated
    public static boolean isEnableXhInvoiceCloudInMob(){  
    	return true;
    }
    
    public static boolean getDeductibleOfTaxPayer(Long companyId) {
		// Defaults to true whenever nothing decides otherwise: a null company, a missing
		// configuration, or any flag value other than "0" (null or blank included) keeps the
		// result true.
		if(companyId == null) {
			return true;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if(cfgBO == null) {
			return true;
		}
		if(StringUtils.equals(cfgBO.getDeductibleoftaxpayer(), "0")) {//0：否
			return false;
		}
		return true;
	}
    
    /**
     * 是否抵扣未开票进项税额（不抵扣未抵扣进项税额计算差额）
     * @param companyId
     * @return
     */
    public static boolean isNonoffsetComputOutAount(Long companyId) {
		// Has the opposite default to getDeductibleOfTaxPayer: only an explicit "1" gives true,
		// and a null company, a missing configuration or any other value gives false.
		if(companyId == null) {
			return false;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if(cfgBO == null) {
			return false;
		}
		if(StringUtils.equals(cfgBO.getNonOffsetComputOutAount(), "1")) {//1：是
			return true;
		}
		return false;
	}
    
    /**
     * 已废弃，始终返回 false
     */
    @Deprecated
    @SdkDeprecated
    public static boolean isNonOffsetImportTaxAmout(Long companyId) {
    	return false;
	}

	public static boolean isNonOffsetImportTaxAmount(Long companyId) {
		// Follows the same null-safe rule in which only "1" is true, reading the import tax flag.
		if (companyId == null) {
			return false;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if (cfgBO == null) {
			return false;
		}
		if (StringUtils.equals(cfgBO.getNonOffsetImportTaxAmount(), "1")) {// 1：是
			return true;
		}
		return false;
	}

    public static boolean isOffsetOnlyFromInvoice(Long companyId) {
		// Follows the same rule for the offset-only-from-invoice flag: true only for "1", false
		// for a null company or a missing configuration.
		if (companyId == null) {
			return false;
		}
		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if (cfgBO == null) {
			return false;
		}
        if (StringUtils.equals(cfgBO.getOffsetOnlyFromInvoice(), "1")) {
            return true;
        }
        return false;
    }

    public static Long getCostCompanyId(DynamicObject d) {
        // Checking-pay bills keep their company in the company field and all other bill types in
        // costcompany. The property check returns null for types lacking the chosen field instead
        // of failing on get; for example, a bill type without a costcompany property yields null.
        String entityId = d.getDynamicObjectType().getName();
        String costCompanyFieldName = "costcompany";
        if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
            costCompanyFieldName = "company";
        }
        if (d.getDynamicObjectType().getProperty(costCompanyFieldName) == null) {
            return null;
        }
        return ErCommonUtils.getPk(d.get(costCompanyFieldName));
    }

    
    /**
     * 获取同一经济事项下往来单位发票时，一张发票多笔报销，同步回写时发票回写规则
     * @return
     */
    public static String getIsSameWLUnitInvoice(DynamicObject bill) {
        // On the cloud path a blank value becomes "0", and "0" and "2" are swapped: cloud "0"
        // gives "2", cloud "2" gives "0", and cloud "1" stays "1". On the system path the raw
        // parameter is stringified. Any case that yields no value, such as a bill without a
        // company, returns "0".
        return getConfigValue(bill, 
                config -> {
                    String value = config.getIsSameWLUnitInvoice();
                    if (StringUtils.isBlank(value)) {
                        return "0";
                    } else {
                        // 发票云配置与系统参数中 "0" 和 "2" 的含义相反
                        return ("0".equals(value) ? "2" : ("2".equals(value) ? "0" : value));
                    }
                    },
                companyId -> ErCommonUtils.getEMParameter(companyId.longValue(), "issamewlunitinvoice")
            )
            .map(
                Object::toString
            )
            .orElse("0");
    }
    
    /**
     * 获取费用报销单单据币别
     * @return
     */
    public static Long getInvoiceCurrency(DynamicObject bill) {
        // A configuration without a currency gives 1. The system path passes the company id to
        // SystemParamterUtil.getInvoiceEntryCurrency, and a null result there, a missing company
        // or a missing configuration also ends at 1.
        return getConfigValue(bill
                , config -> Optional.ofNullable(config.getInvoiceCurrency()).orElse(1L)
                , SystemParamterUtil::getInvoiceEntryCurrency
            )
            .orElse(1L);
    }
    
    private static <T> Optional<T> getConfigValue(DynamicObject bill
                        , Function<InvoiceCloudCfgBO, T> cloudConfigGetter
                        , Function<Long, T> systemConfigGetter){
        // Read once per call, this flag decides both which company field getMainCompanyId reads
        // and which getter runs, so the two always agree.
        boolean fromCloud = ErStdConfig.getInvoiceConfigFrom();        

        Long companyId = getMainCompanyId(bill, fromCloud);
        if (companyId == null) {
            return Optional.empty();
        }

        if(fromCloud) {
            InvoiceCloudCfgBO config = getInvoiceConfigPattern().getConfig(companyId);
            // A company without cloud configuration yields an empty Optional; the getter runs only
            // on a present configuration, and a null getter result also becomes empty through
            // Optional.map.
            return Optional.ofNullable(config)
                    .map(cloudConfigGetter);
        }else {
            // ofNullable turns a null parameter value into an empty Optional, so the caller's
            // default applies.
            return Optional.ofNullable(systemConfigGetter.apply(companyId));
        }
    }

    private static Long getMainCompanyId(DynamicObject bill, boolean fromCloud) {
        // Field names come from the bill type's invoice mapping when it defines them; unmapped
        // types or blank keys fall back to costcompany and company.
        InvoiceBillMappingType type = ErEntityTypeUtils.getInvoiceMappingType(bill.getDataEntityType().getName());
        String costcompany = "";
        String company = "";
        if(null != type) {
            costcompany = type.costCompanyKey;
            company = type.companyKey;
        }
        if(StringUtils.isBlank(costcompany)) {
            costcompany = "costcompany";
        }
        if(StringUtils.isBlank(company)) {
            company = "company";
        }
        // Cloud lookups key on the cost company and system-parameter lookups on the company; for
        // example, with fromCloud true an unmapped bill reads costcompany.
        String companyField = fromCloud ? costcompany : company;

        return ErCommonUtils.getPk(bill.getDynamicObject(companyField));
    }

}

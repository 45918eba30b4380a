/*
 * Looks up a payee's bank accounts and writes the chosen account onto a reimbursement form. CASORG
 * payees are read from the bank-account entity chosen by getCasAccountEntity, PAYER rows in
 * getBankInfo from the payer entity, and other payer types from the entry_bank rows of the loaded
 * payer record. Field aliases give every row shape the same keys, so setAccountInfo can turn any
 * of them into an AccountInfo. fillBankInfo and clearOldPayer then push values into the model
 * through setValueDIY, where row index -1 means a header field and any other index a row of the
 * entry.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 收款账号帮助类
 */
public class PublicReimbursePayerAcctUtils {

	/**
	 * 属性 bankaccount，银行账号
	 */
	private static final String BANKACCOUNT = "bankaccount";
	
	/**
	 * 属性 accountname，账户名称
	 */
	private static final String ACCOUNTNAME = "accountname";
	
	/**
	 * 属性 bank，所属银行
	 */
	private static final String BANK = "bank";
	
	/**
	 * 属性 currency，银行账户币种
	 */
	private static final String CURRENCY = "currency";
	
	/**
	 * 属性 isdefault_bank，默认收款账户
	 */
	private static final String ISDEFAULT = "isdefault_bank";
	
	/**
	 * 属性 entry_bank，银行分录
	 */
	private static final String ENTRY_BANK = "entry_bank";
	
	private PublicReimbursePayerAcctUtils() {
		throw new AssertionError("this class can't be instanced! please use static method.");
	}
	
	
	/**
	 * 查询收款单位的银行账号信息列表
	 * @param payerType 员工/供应商/客户/税务机关
	 * @param payerId 员工/供应商/客户/税务机关id
	 * @return
	 */
	public static List<AccountInfo> getAccountInfoByPayerId(String payerType, Long payerId){
		// Returns an empty list, never null, when the payee has no accounts or the payer record is
		// missing; each row becomes one AccountInfo in collection order.
		List<AccountInfo> accountInfoList = new ArrayList<>();
		DynamicObjectCollection accounts = null;
		
		if(payerType.equals(PayerTypeEnum.CASORG.getType())){
			// CASORG accounts are all bank-account rows whose company equals payerId; the aliases
			// map that entity's field names onto the keys setAccountInfo reads.
			accounts = QueryServiceHelper.query(getCasAccountEntity(), 
					"bankaccountnumber as bankaccount," 
					+ "acctname as accountname," 
					+ "bank.bebank as bank," 
					+ "defaultcurrency," 
					+ "currency," 
					+ "isdefaultrec as isdefault_bank", new QFilter[] {new QFilter("company","=",payerId)});
			
		} else {
			// Other payer types keep their accounts as entry_bank rows on the payer record itself,
			// so the record is loaded by id and its entry collection read.
			DynamicObject supplierOrCustorme = BusinessDataServiceHelper.loadSingle(payerType,
					"bankaccount,accountname,bank,currency,isdefault_bank", new QFilter[] { new QFilter("id", "=",  payerId)});
			if (supplierOrCustorme != null) {
				accounts = supplierOrCustorme.getDynamicObjectCollection("entry_bank");
			}		
		}
		
		if (accounts != null && accounts.size() > 0) {
			for(DynamicObject oneAccount : accounts){
				
				AccountInfo accountInfo = setAccountInfo(payerType, oneAccount);
				
				accountInfoList.add(accountInfo);
			}
			
		}
		
		return accountInfoList;
	}
	
	/**
	 * 查询收款单位银行账号信息
	 *
	 * @param payerType  员工/供应商/客户/税务机关
	 * @param entryKey 银行账号行唯一标识            员工和供应商的为银行账号id 
	 * @return
	 */
	@SdkDeprecated
	public static AccountInfo getBankInfo(String payerType, long entryKey) {
		// entryKey is matched against the bank-account id for CASORG, the payer row id for PAYER,
		// and an entry_bank row id for every other type.
		DynamicObject bankInfo = null;
		if (payerType.equals(PayerTypeEnum.CASORG.getType())) {
			DynamicObject accountBank = QueryServiceHelper.queryOne(getCasAccountEntity(),
					"bankaccountnumber as bankaccount," 
							+ "acctname as accountname," 
							+ "bank.bebank as bank," 
							+ "currency," 
							+ "defaultcurrency,"
							+ " isdefaultrec as isdefault_bank", new QFilter[] { new QFilter("id", "=", entryKey) });
			bankInfo = accountBank;
		} else if (payerType.equals(PayerTypeEnum.PAYER.getType())) {
			// For PAYER, the payer's own account fields are aliased to the shared keys so
			// setAccountInfo can read them the same way.
			DynamicObject accountBank = QueryServiceHelper.queryOne(payerType,
					"payeraccount as bankaccount,payeraccountname as accountname,payerbank as bank,currency, isdefault as isdefault_bank", new QFilter[] { new QFilter("id", "=", entryKey) });
			bankInfo = accountBank;
		} else {
		 	// The filter finds the record owning that entry row; the loaded record carries its
		 	// entry_bank rows, so the matching row is picked out below by primary key.
		 	DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(payerType,
					"bankaccount,accountname,bank,currency,isdefault_bank", new QFilter[] { new QFilter("entry_bank.id", "=", entryKey) });
			if (accountBank == null) {
				return null;
			}
		 	DynamicObjectCollection entryBanks = accountBank.getDynamicObjectCollection("entry_bank");
		 	if (entryBanks.isEmpty()) {
		 		return null;
		 	}
		 	int i=0;
		 	// Scans every row without stopping, so with repeated keys the last match wins; with no
		 	// match bankInfo stays null and null is returned.
		 	for (DynamicObject entryBank : entryBanks) {
				if (entryBank.getPkValue().equals(entryKey)) {
					bankInfo = entryBanks.get(i);
				}
				i++;
			}
		}
		return setAccountInfo(payerType, bankInfo);
	}
	
	/**
	 * 查询作为收款单位的默认银行信息
	 *
	 * @param payerType 员工/供应商/客户/税务机关
	 * @param payerId 员工/供应商/客户/税务机关id          
	 * @return
	 */
	@SdkDeprecated
	public static AccountInfo getPayerDefaultInfo(String payerType, Long payerId) {
		// Returns null when the payer record is missing or no account is flagged default.
		AccountInfo accountInfo=null;
		DynamicObject accountBank = null;
		if (!payerType.equals(PayerTypeEnum.CASORG.getType())) {
			DynamicObject supplierOrCustomer = BusinessDataServiceHelper.loadSingle(payerType,
					"bankaccount,accountname,bank,currency,isdefault_bank", new QFilter[] { new QFilter("id", "=", payerId) });
			if (supplierOrCustomer == null) {
				return accountInfo;
			}
			DynamicObjectCollection entryBanks = supplierOrCustomer.getDynamicObjectCollection("entry_bank");
			// Takes the first entry_bank row whose isdefault_bank is true; later default rows are
			// ignored.
			for (DynamicObject entry : entryBanks) {
				Boolean isdefault = entry.getBoolean("isdefault_bank");
				if(isdefault){
					accountBank = entry;
					break;
				}
			}
		} else {
			// For CASORG, queryOne returns a single bank-account row of the company that is marked
			// isdefaultrec.
			accountBank = QueryServiceHelper.queryOne(getCasAccountEntity(),"bankaccountnumber as bankaccount,acctname as accountname," 
					+ "bank.bebank as bank," + "currency, defaultcurrency," + "isdefaultrec as isdefault_bank",
					new QFilter[] { new QFilter("company", "=", payerId), new QFilter("isdefaultrec", "=", '1') });
		}
		return setAccountInfo(payerType, accountBank);
	}

	
	/**
	 * Turns one row carrying the shared keys into an AccountInfo, or returns null for a null row.
	 * Bank and currency are read by payer type, because query rows hold plain ids while loaded
	 * entry rows hold referenced objects.
	 */
	private static AccountInfo setAccountInfo(String payerType, DynamicObject bankInfo) {
		if (bankInfo == null) {
			return null;
		}
		AccountInfo accountInfo = new AccountInfo();
		accountInfo.setAccount(bankInfo.getString(BANKACCOUNT));
		accountInfo.setAccountName(bankInfo.getString(ACCOUNTNAME));
		accountInfo.setDefault(bankInfo.getBoolean(ISDEFAULT));
		Object bankId;
		Object currencyId;
		
		if (payerType.equals(PayerTypeEnum.CASORG.getType())) {
			// CASORG takes its currency from defaultcurrency, not from currency, although both are
			// queried.
			bankId = bankInfo.getLong("bank");
			currencyId = bankInfo.getLong("defaultcurrency");	
		} else if(payerType.equals(PayerTypeEnum.PAYER.getType())){
			bankId = bankInfo.getLong("bank");
			currencyId = bankInfo.getLong("currency");
		} else {
			// Loaded entry rows hold bank and currency as objects; their primary keys are stored,
			// or 0L when the reference is empty.
			bankId = bankInfo.getDynamicObject("bank") == null ? 0L : bankInfo.getDynamicObject("bank").getPkValue();
			currencyId = bankInfo.getDynamicObject("currency") == null ? 0L : bankInfo.getDynamicObject("currency").getPkValue();
		}
		accountInfo.setBeBank(bankId);
		accountInfo.setCurrency(currencyId);
		return accountInfo;
	}
	
	
	/**
	 * 银行信息填到界面上
	 *
	 * @param model
	 * @param accountInfo
	 * @param rowIndex
	 */
	@SdkDeprecated
	public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, Integer rowIndex) {
		// A pay mode whose settlementtype is "0" clears the account fields instead of filling
		// them, as does a null accountInfo.
		DynamicObject payMode = (DynamicObject) model.getValue("paymode", rowIndex);
		String settlementtype = null;
		if(payMode!=null){
			settlementtype = payMode.getString("settlementtype");
		}
		if (accountInfo != null && !"0".equals(settlementtype)) {
			//收款人账号格式化
			String payerAccount = accountInfo.getAccount();
			// The masked display fields payeraccount01 and payeraccount02 are written only for an
			// entry row, never for header index -1.
			if(rowIndex!=-1){
				setValueDIY(model,"payeraccount02", getHideMidPayerAccount(payerAccount), rowIndex);
				setValueDIY(model,"payeraccount01", getHideTailPayerAccount(payerAccount), rowIndex);
			}
			setValueDIY(model,"payeraccount", payerAccount, rowIndex);
			setValueDIY(model,"payerbank", accountInfo.getBeBank(), rowIndex);
			setValueDIY(model,"payeraccountname", accountInfo.getAccountName(), rowIndex);
		} else {
			if(rowIndex!=-1){
				setValueDIY(model,"payeraccount02", null, rowIndex);
				setValueDIY(model,"payeraccount01", null, rowIndex);
			}
			setValueDIY(model,"payeraccount", null, rowIndex);
			setValueDIY(model,"payerbank", null, rowIndex);
			setValueDIY(model,"payeraccountname", null, rowIndex);
		}
		
	 //是否获取收款单位账户币别受系统参数控制
	 if(rowIndex!=-1){
		 String isgetaccountcurrency ="0";
		 if (model.getValue("company") != null) {
			 isgetaccountcurrency = SystemParamterUtil.
					 isgetaccountcurrency((Long) (((DynamicObject)model.getValue("company")).getPkValue()));
		 }
		 
		 if ("1".equals(isgetaccountcurrency)) {//此处为启用，获取收款账户币别
			  DynamicObject headCurrency = (DynamicObject) model.getValue("currency");
			  // Starts from the header currency and switches to the account's currency, passed
			  // through ErCommonUtils.getPk, whenever an account is given.
			  Long tragCurrencyId = headCurrency == null ? null : (Long) headCurrency.getPkValue();
			  if (accountInfo != null) {
				  tragCurrencyId = ErCommonUtils.getPk(accountInfo.getCurrency()==null?null:accountInfo.getCurrency());
			  } 
	
			  // iscurrency and a null account currency are written between beginInit and endInit,
			  // and the real currency only after endInit, so the final write always moves the
			  // field from null to the target value.
			  model.beginInit();
			  setValueDIY(model,"iscurrency", Boolean.TRUE, -1);
			  setValueDIY(model,"accountcurrency", null, rowIndex);// 将收款账号币种置为空
			  model.endInit();
					
			  setValueDIY(model,"accountcurrency", tragCurrencyId, rowIndex);// 再给收款账号币种赋值
		 }
	  }
	}

	/**
	 * 获取收款单位ID
	 *
	 * @param model
	 * @param payerType
	 * @return
	 */
	public static Object getPayerPkId(IDataModel model, String payerType) {
		// The form field holding the payer is looked up by the enum constant's name() for the
		// given payer type.
		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
		DynamicObject payer = (DynamicObject) model.getValue(payerTypeEnum.name());
		if (payer == null) {
			return null;
		}
		return payer.getPkValue();
	}

	/**
	 * 获取银行账号（银行账号若超过10位，则中间替换为***）
	 *
	 * @param account
	 * @return
	 */
	public static String getHideMidPayerAccount(String account) {

		if (account == null) {
			return "";
		}
		StringBuffer account_show = new StringBuffer();

		// More than 10 characters keeps the first six and the last four around ***; for example
		// 12345678901234 becomes 123456***1234, while 1234567890 stays unchanged.
		if (account.length() > 10) {
			account_show.append(account.substring(0, 6));
			account_show.append("***");
			account_show.append(account.substring(account.length() - 4, account.length()));

		} else {
			account_show.append(account);
		}
		return String.valueOf(account_show);
	}

	/**
	 * 获取银行账号（银行账号尾号（如果超过4位取后四位））
	 *
	 * @param account
	 * @return
	 */
	public static String getHideTailPayerAccount(String account) {

		if (account == null) {
			return "";
		}
		StringBuffer account_show = new StringBuffer();
		// More than four characters shows only the last four in brackets; for example 123456789
		// becomes (*6789), while 1234 stays as it is.
		if (account.length() > 4) {
			account_show.append('(');
			account_show.append('*');
			account_show.append(account.substring(account.length() - 4, account.length()));

			account_show.append(')');
		} else {
			account_show.append(account);
		}
		return String.valueOf(account_show);
	}

	/**
	 * 清空原收款人
	 *
	 * @param view
	 * @param rowIndex
	 * @param payerType
	 */
	@SdkDeprecated
	public static void clearOldPayer(IFormView view, Integer rowIndex,String payerType) {
		IDataModel model = view.getModel();
		// All clears run between beginInit and endInit, and the view refresh below also happens
		// before endInit.
		model.beginInit();
		IDataEntityProperty property = model.getProperty("supplier");		
		if (property != null) {
			setValueDIY(model,"supplier", null, rowIndex);
		}

		property = model.getProperty("customer");
		if (property != null) {
			setValueDIY(model,"customer", null, rowIndex);
		}
		property = model.getProperty("casorg");
		if (property != null) {
			setValueDIY(model,"casorg", null, rowIndex);
		}

		property = model.getProperty("payername");
		if (property != null) {
			setValueDIY(model,"payername", null, rowIndex);
		}
		
		setValueDIY(model,"payer", null, rowIndex);// 收款单位也要清掉
		
		if(rowIndex!=-1){
			setValueDIY(model,"payeraccount02", null, rowIndex);
			setValueDIY(model,"payeraccount01", null, rowIndex);
		}	
		
		// For the OTHER payer type the account number, bank and account name are kept; every other
		// type clears them.
		if(!PayerTypeEnum.OTHER.getType().equals(payerType)){
			setValueDIY(model,"payername", null, rowIndex);
			setValueDIY(model,"payeraccount", null, rowIndex);
			setValueDIY(model,"payerbank", null, rowIndex);
			setValueDIY(model,"payeraccountname", null, rowIndex);
		}
		
		// An entry row refreshes just the listed fields of that row; a header call (-1) refreshes
		// the whole view.
		if (rowIndex >= 0) {
			ErCommonUtils.updateView(view, rowIndex, new String[] { "supplier", "customer", "casorg", "payer",
					"payeraccount01","payeraccount02", "payername", "payeraccount", "payerbank", "payeraccountname" });
		} else {
			view.updateView();
		}
		model.endInit();
	}

	/**
	 * 清空原收款人
	 *
	 * @param view
	 * @param rowIndex
	 */
	@Deprecated
	public static void clearOldPayer(IFormView view, Integer rowIndex) {
		// An empty payer type never equals OTHER, so this overload also clears the account fields.
		clearOldPayer(view, rowIndex, "");
	}


	/**
	 * 字段赋值
	 *
	 * @param model
	 * @param fieldName
	 * @param value
	 * @param rowIndex
	 */
	@SdkDeprecated
	public static void setValueDIY(IDataModel model,String fieldName, Object value, int rowIndex ) {
		// Fields the model does not define are skipped without writing; -1 writes a header field,
		// any other index that row of the entry.
		if(model.getProperty(fieldName) ==null){
			return;
		}
		if (rowIndex == -1) {
			model.setValue(fieldName, value);
		} else {
			model.setValue(fieldName, value, rowIndex);
		}
	}

	/**
	 * 获取字段值
	 *
	 * @param model
	 * @param fieldName
	 * @param rowIndex
	 */
	@SdkDeprecated
	public static Object getValueDIY(IDataModel model, String fieldName, int rowIndex) {
		// Returns null both for a field the model lacks and for an empty field, so callers cannot
		// tell the two apart.
		if(model.getProperty(fieldName) ==null){
			return null;
		}
		if (rowIndex == -1) {
			return model.getValue(fieldName);
		} else {
			return model.getValue(fieldName, rowIndex);
		}
	}

	/**
	 * 更新字段值
	 *
	 * @param view
	 * @param fieldName
	 * @param rowIndex
	 */
	@SdkDeprecated
	public static void updateViewDIY(IFormView view, String fieldName, int rowIndex) {
		if(view.getModel().getProperty(fieldName) ==null){
			return;
		}
		if (rowIndex == -1) {
			view.updateView(fieldName);
		} else {
			view.updateView(fieldName, rowIndex);
		}
	}
	
	/**
	 * 按当前模式获取银行账户实体
	 * @return String
	 */
	private static String getCasAccountEntity() {
		// CASORG bank accounts come from am_accountbank, or from bd_accountbanks when
		// ErCommonUtils.isXkModeType() is true.
		String casAccountEntity = "am_accountbank";
		if (ErCommonUtils.isXkModeType()) {
			casAccountEntity = "bd_accountbanks";
		}
		return casAccountEntity;
	}

}

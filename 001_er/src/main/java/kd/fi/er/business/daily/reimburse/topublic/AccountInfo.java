/*
 * Serializable value object holding one bank account of a payee: account number, holder name, bank
 * and currency keys, a default flag, the payee key and a free-form extension map.
 * PublicReimbursePayerAcctUtils builds it from query or entry rows and reads it back when filling
 * form fields. Bank and currency are kept as Object so that plain keys can be stored instead of
 * loaded entities.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import java.io.Serializable;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 *
 * 账号
 */
public class AccountInfo implements Serializable{
	
	private static final long serialVersionUID = 5429444287888054820L;
	
	private String account;
	private String accountName;
    // 此引用类型切忌使用DynamicObject，因为DynamicObject不继承序列化
	private Object currency;
	/**
	 * True when the source row's default-receiving flag was set; exposed through isDefault().
	 */
	private boolean isDefault;
    // 此引用类型切忌使用DynamicObject，因为DynamicObject不继承序列化
	private Object beBank;

	// 存放扩展属性
	private Map<String, Object> extMap = null;
	// 收款单位实体主键
	private Object payerId;
	
	public Map<String, Object> getExtMap() {
		return extMap;
	}
	public void setExtMap(Map<String, Object> extMap) {
		this.extMap = extMap;
	}
	
	@SdkDeprecated
	public AccountInfo() {		
	}

	@SdkDeprecated
	public String getAccount() {
		return account;
	}

	@SdkDeprecated
	public void setAccount(String account) {
		this.account = account;
	}

	@SdkDeprecated
	public String getAccountName() {
		return accountName;
	}

	@SdkDeprecated
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public Object getCurrency() {
		return currency;
	}

	@SdkDeprecated
	public void setCurrency(Object currency) {
		this.currency = currency;
	}
	public boolean isDefault() {
		return isDefault;
	}

	@SdkDeprecated
	public void setDefault(boolean aDefault) {
		isDefault = aDefault;
	}

	@SdkDeprecated
	public Object getBeBank() {
		return beBank;
	}

	@SdkDeprecated
	public void setBeBank(Object beBank) {
		this.beBank = beBank;
	}
	public Object getPayerId() {
		return payerId;
	}
	public void setPayerId(Object payerId) {
		this.payerId = payerId;
	}
	
	@Override
	public String toString()
	{
		// Only bank, account number and payee key are printed; name, currency, default flag and
		// extMap are left out.
		return "beBank:"+ beBank +" account:"+ account +" payerId:"+ payerId;
	}
}

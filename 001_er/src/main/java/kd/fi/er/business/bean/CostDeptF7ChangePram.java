/*
 * Carries the inputs of a cost-bearing department F7 change: the F7 flag, owning company, cost
 * company and cost department, plus a string-keyed map for extra values; only the department can
 * be changed after construction.
 */
package kd.fi.er.business.bean;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 费用承担部门F7修改事件
 */
public class CostDeptF7ChangePram {
	//是否使用F7
	private Boolean isF7;
	//归属公司
	private Object company;
	//费用承担公司
	private Object costCompany;
	//费用承担部门
	private Object costDept;

	/**
	 * Created empty by the constructor, so getPram returns null for any key that was never set.
	 */
	private Map<String, Object> pram;

	public Object getCostDept() {
		return costDept;
	}

	public void setCostDept(Object costDept) {
		this.costDept = costDept;
	}

	@SdkDeprecated
	public CostDeptF7ChangePram(Boolean isF7, Object costDept, Object costCompany, Object company) {
		this.isF7 = isF7;
		this.costDept = costDept;
		this.costCompany = costCompany;
		this.company = company;
		pram = new HashMap<String, Object>();
	}

	public Boolean getIsF7() {
		return isF7;
	}

	public Object getCostCompany() {
		return costCompany;
	}

	public Object getCompany() {
		return company;
	}

	public Object getPram(String pramKey) {
		return pram.get(pramKey);
	}

	public void setPram(String pramKey, String pramValue) {
		pram.put(pramKey, pramValue);
	}
}

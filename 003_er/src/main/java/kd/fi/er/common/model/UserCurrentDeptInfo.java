/*
 * Holds four long ids for one person: the person, the current department, the current owning
 * company and a second company id. The constructor sets all four together, and each id can be
 * replaced later through its own setter.
 */
package kd.fi.er.common.model;

import kd.sdk.annotation.SdkDeprecated;

public class UserCurrentDeptInfo {

    //当前人员ID
	private long userId;
	//当前部门ID
	private long deptId;
	//当前归属公司ID
	private long oldCompanyId;
	//公司ID
	private long companyId;

    /**
     * Parameters come as user, department, company, old company, which differs from the field
     * order. Both of the last two are long, so passing them in swapped order still compiles and
     * stores each id in the wrong field.
     */
    public UserCurrentDeptInfo(long userId, long deptId, long companyId,long oldCompanyId) {
        this.userId = userId;
        this.deptId = deptId;
        this.companyId = companyId;
        this.oldCompanyId = oldCompanyId;
    }

    @SdkDeprecated
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    @SdkDeprecated
    public long getOldCompanyId() {
        return oldCompanyId;
    }

    public void setOldCompanyId(long oldCompanyId) {
        this.oldCompanyId = oldCompanyId;
    }

    @SdkDeprecated
    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }
}

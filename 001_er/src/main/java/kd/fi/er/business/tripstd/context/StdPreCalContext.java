/*
 * Bundles four caches for one standard calculation into a single context object: user records, the
 * company behind each department, include records per standard and user, and reimbursement levels
 * per user and company. The constructor creates every cache empty. Callers fill them through each
 * cache's own initial methods before reading, and a setter replaces a whole cache at once.
 */
package kd.fi.er.business.tripstd.context;

import kd.fi.er.business.tripstd.context.data.DepCompanyObj;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.context.data.UserDynamicObj;
import kd.sdk.annotation.SdkDeprecated;

public class StdPreCalContext {
    //员工信息
    UserDynamicObj userDynamicObj;

    //部门对应的所在单位的信息
    DepCompanyObj depCompanyObj;

    //人员包含信息缓存
    IncludeEmployeeObj includeEmployeeObj;

    //人员在各公司的报销级别
    UserComReimLevelObj userComReimLevelObj;

    /**
     * Starting each cache empty means a read made before any initial call finds no entries instead
     * of hitting a null field.
     */
    public StdPreCalContext() {
        this.userDynamicObj = new UserDynamicObj();
        this.depCompanyObj = new DepCompanyObj();
        this.includeEmployeeObj = new IncludeEmployeeObj();
        this.userComReimLevelObj = new UserComReimLevelObj();
    }

    @SdkDeprecated
    public UserDynamicObj getUserDynamicObj() {
        return userDynamicObj;
    }

    @SdkDeprecated
    public void setUserDynamicObj(UserDynamicObj userDynamicObj) {
        this.userDynamicObj = userDynamicObj;
    }

    @SdkDeprecated
    public DepCompanyObj getDepCompanyObj() {
        return depCompanyObj;
    }

    @SdkDeprecated
    public void setDepCompanyObj(DepCompanyObj depCompanyObj) {
        this.depCompanyObj = depCompanyObj;
    }

    public IncludeEmployeeObj getIncludeEmployeeObj() {
        return includeEmployeeObj;
    }
    @SdkDeprecated
    public void setIncludeEmployeeObj(IncludeEmployeeObj includeEmployeeObj) {
        this.includeEmployeeObj = includeEmployeeObj;
    }

    public UserComReimLevelObj getUserComReimLevelObj() {
        return userComReimLevelObj;
    }
    @SdkDeprecated
    public void setUserComReimLevelObj(UserComReimLevelObj userComReimLevelObj) {
        this.userComReimLevelObj = userComReimLevelObj;
    }

}

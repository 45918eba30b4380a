/*
 * Forwards a name-based user lookup to the platform user service, passing the names and filter
 * through unchanged and returning its list.
 */
package kd.fi.er.business.servicehelper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 费用的人员服务：按平台人员服务查询
 */
public class UserServiceHelper {

    /**
     * 按姓名查询满足条件的人员（如报销人F7的过滤条件），无姓名时为空列表
     */
    public static List<DynamicObject> getUserByNames(Collection<String> names, QFilter filter) {
        // The platform class is written out in full because it has the same simple name as this
        // class.
        return kd.bos.servicehelper.user.UserServiceHelper.getUserByNames(names, filter);
    }
}

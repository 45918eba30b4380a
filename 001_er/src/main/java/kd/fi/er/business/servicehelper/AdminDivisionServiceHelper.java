/*
 * Looks up city records in bd_admindivision by display name. getCityByName wraps a single name and
 * delegates to getCityByNames, which adds each name's formal variant before one cached load.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;

public class AdminDivisionServiceHelper {

    private static final Log log = LogFactory.getLog(AdminDivisionServiceHelper.class);

    /**
     * 根据行政区域名称查询城市信息，名称为空时返回空列表
     */
    public static List<DynamicObject> getCityByName(String adminDivisionName) {

        // A blank or null name short-circuits to an immutable empty list without a query.
        if (StringUtils.isBlank(adminDivisionName)) {
            return Collections.emptyList();
        }

        return getCityByNames(Lists.newArrayList(adminDivisionName));
    }

    public static List<DynamicObject> getCityByNames(List<String> adminDivisionNames) {

        // Null or empty input also returns an immutable empty list.
        if (adminDivisionNames == null || adminDivisionNames.isEmpty()) {
            return Collections.emptyList();
        }

        // The original names stay in the query, so both the short and the formal spelling can
        // match.
        List<String> queryNames = Lists.newArrayList(adminDivisionNames);
        // Hong Kong and Macau get their special administrative region names added; every other
        // name is also queried through the localized %s市 pattern, so a name X adds X市.
        for (String name : adminDivisionNames) {
            if (StringUtils.equals(name, ResManager.loadKDString("香港", "AdminDivisionServiceHelper_0", "fi-er-business", new Object[0]))) {
                queryNames.add(ResManager.loadKDString("香港特别行政区", "AdminDivisionServiceHelper_2", "fi-er-business", new Object[0]));
            } else if (StringUtils.equals(name, ResManager.loadKDString("澳门", "AdminDivisionServiceHelper_1", "fi-er-business", new Object[0]))) {
                queryNames.add(ResManager.loadKDString("澳门特别行政区", "AdminDivisionServiceHelper_3", "fi-er-business", new Object[0]));
            }
            else {
                queryNames.add(String.format(ResManager.loadKDString("%s市", "AdminDivisionServiceHelper_4", "fi-er-business", new Object[0]),name));
            }
        }

        QFilter nameQFilter = new QFilter("name", "in", queryNames);// 城市不带XX市（考虑香港\XX特别行政区）
        // Only rows with status C, enable 1 and iscity true are returned.
        QFilter baseQFilter =
            QFilter.of("status = ? and enable = ? and iscity = ?", new Object[] {"C", "1", true});
        Map<Object, DynamicObject> adminDivision = BusinessDataServiceHelper.loadFromCache("bd_admindivision",
            new QFilter[] {nameQFilter, baseQFilter});

        // Returns a new mutable list of the loaded records, in the map's iteration order.
        return new ArrayList<>(adminDivision.values());
    }
}

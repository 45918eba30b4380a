/*
 * Loads organization structure rows for three view types whose isfreeze is "0". Each row that has
 * a parent becomes an (org id, parent id, full name) triple, and the whole list goes to
 * OrgTreeService.initializeTree in a single call. Any failure is logged and swallowed, so the
 * scheduled run still ends normally.
 */
package kd.fi.er.business.trip.task.tripboards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;

public class BuildOrgNodeTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BuildOrgNodeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // The view codes are parsed to integers, so "01" becomes 1 and the filter compares
            // against 1, 12 and 10.
            List<Integer> viewType = Arrays.asList(Integer.parseInt("01"), Integer.parseInt("12"), Integer.parseInt("10"));
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org,parent,fullname",
                    new QFilter[]{new QFilter("view", "in", viewType), new QFilter("isfreeze", "=", "0")});
            List<ThreeTuple<Long, Long, String>> orgDataList = new ArrayList<>(orgs.size());
            ThreeTuple<Long, Long, String> threeTuple;
            Object parent;
            for (DynamicObject org : orgs) {
                parent = org.get("parent");
                // Rows without a parent produce no triple, so a top-level organization reaches the
                // tree service only as the parent id of its children.
                if (parent == null) {
                    continue;
                }
                // The parent value is turned into a long through its string form.
                threeTuple = new ThreeTuple(org.getLong("org"), Long.parseLong(parent.toString()), org.getString("fullname"));
                orgDataList.add(threeTuple);
            }
            OrgTreeService.initializeTree(orgDataList);
        } catch (Exception ex) {
            logger.error("org tree build failed", ex);
        }
    }
}

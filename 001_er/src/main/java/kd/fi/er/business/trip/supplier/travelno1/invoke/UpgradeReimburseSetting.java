/*
 * Copies each user's reimbursement level into the er_reimbursesetting entity, working in parallel
 * over the bos_user id range. executeSq finds the smallest and largest user id, splits that range
 * into ten id filters and hands each filter to a ThreadService task. Each task pages through its
 * slice with syncData, which recurses while pages come back full. For every user id,
 * updateReimburselevel finds the user's department and company, reads the level from
 * er_reimbursesetting_rel for that user and company, and saves it on the er_reimbursesetting
 * record whose id equals the user id.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class UpgradeReimburseSetting
{
    private static Log logger = LogFactory.getLog(UpgradeReimburseSetting.class);
	private static String bos_user = "bos_user";
	/**
	 * With waitEnd false this returns as soon as the tasks are submitted; with true it blocks
	 * until each task has counted down. On return the log reads "finished", replacing any metadata
	 * error message set earlier.
	 */
	public UpgradeResult executeSq(boolean waitEnd) {
		UpgradeResult result = new UpgradeResult();

        Long min = 0L;
        Long max = 0L;
        
        MainEntityType mainEntityType = null;
        try {

        	// A failure to load the metadata is only recorded in the result; the user scan is then
        	// skipped because the type stays null.
        	mainEntityType = EntityMetadataCache.getDataEntityType("er_reimbursesetting");  
        	
        } catch (Exception ex) {
        	result.setLog(ex.getMessage());
        } 
        
        if (mainEntityType != null) {
            
            ORM orm = ORM.create();
            // Two one-row queries, sorted ascending and descending on id, give the smallest and
            // largest user id.
            try (DataSet minIdDataSet = orm.queryDataSet(UpgradeReimburseSetting.class.getName(), bos_user, "id", new QFilter[] {},
                "id", 0, 1); DataSet maxIdDataSet = orm.queryDataSet(UpgradeReimburseSetting.class.getName(), bos_user, "id",
                    new QFilter[] {}, "id desc ", 0, 1)) {

                min = minIdDataSet.iterator().next().getLong("id");
                max = maxIdDataSet.iterator().next().getLong("id");
            }
            List<QFilter> list = splitById("id", min, max, 10L);
            // Each task counts down after its work whether or not syncData threw, so await returns
            // once every slice has ended.
            CountDownLatch countDownLatch = new CountDownLatch(list.size());
            for (QFilter qFilter : list) {
                ThreadService.execute(() -> {
                    try {
                        // Each task gets its own offset counter starting at zero, so paging in one
                        // slice never shifts another.
                        syncData(new QFilter[] {qFilter}, new RefObject<AtomicLong>(new AtomicLong(0)), 10000L);

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    countDownLatch.countDown();
                }, TaskType.ER_TRIP_TASK, RequestContext.get());
            }
            if (waitEnd) {
                try {
                    countDownLatch.await();
                } catch (InterruptedException ie) {
                    logger.error(ie.getMessage(), ie);
                }
            }
        }
        result.setLog("finished");
        return result;
	}

	/**
	 * Reads one page of at most length ids in this filter, ordered by id and starting at the
	 * offset held in from, then recurses while update reports a full page. Example: with length
	 * 10000, a slice of 25000 users is read at offsets 0, 10000 and 20000; the last page has 5000
	 * rows, so recursion stops.
	 */
	public static void syncData(QFilter[] qFilters, RefObject<AtomicLong> from, Long length) {
	    ORM orm = ORM.create();
	    try (DataSet dataSet = orm.queryDataSet(UpgradeReimburseSetting.class.getName() + "." + from.getValue().get(), bos_user, "id",
              qFilters, "id", from.getValue().intValue(), length.intValue())) {

          if (UpgradeReimburseSetting.update(dataSet, length.intValue(), from)) {
              syncData(qFilters, from, length);
          }
      }
	}

    /**
     * A failure for one user is logged and the row is still counted, so the offset keeps
     * advancing. Returns true only for a full page.
     */
    private static boolean update(DataSet dataSet, int length, RefObject<AtomicLong> refObject) {
        Iterator<Row> iterator = dataSet.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            try {
                updateReimburselevel(iterator.next().getLong("id"));
            }catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            
            i++;
        }

        refObject.getValue().addAndGet(i);
        return i >= length;
    }
	
	/**
	 * Does nothing when the user has no department or company, or when no er_reimbursesetting_rel
	 * row exists for that user and company. Otherwise it loads the record with the user's id, or
	 * creates one, and saves the level on it.
	 */
	private static void updateReimburselevel(Long user) {
		Map<String, Object> userMap = getUserMap(user);
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept != null) {
            Long deptId = (Long) dept.getPkValue();
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            Long companyId = (Long) companyByOrg.get("id");
            
            if (companyId != null) {
            	
                QFilter filter = new QFilter("user", "=", user);
                filter.and(new QFilter("company", "=", companyId));
                
                DynamicObject relOb = BusinessDataServiceHelper.loadSingleFromCache("er_reimbursesetting_rel", "reimburselevel", new QFilter[] {filter});
                
                if (relOb != null) {
                		
                	Long lvId = getPk(relOb.get("reimburselevel"));
                	
                	QFilter userFilter = new QFilter("id", "=", user);
                	
                	DynamicObject relUserOb = BusinessDataServiceHelper.loadSingle("er_reimbursesetting", "reimburselevel", new QFilter[] {userFilter});
                	
                	if (relUserOb == null) {
                		relUserOb = new DynamicObject(EntityMetadataCache.getDataEntityType("er_reimbursesetting"));
                	}
                	
                	relUserOb.set("reimburselevel", lvId);
                	relUserOb.set("id", user);
                	SaveServiceHelper.save(new DynamicObject[] { relUserOb });
                	
                } 
            }
        }

	}
	
	
	/**
	 * Each job entry overwrites org and applierpositionstr, and the loop stops at the first entry
	 * that is not part-time. The result therefore holds the main job if there is one, else the
	 * last part-time job. An unknown user gives an empty map, which the caller treats as having no
	 * department.
	 */
	private static Map<String, Object> getUserMap(Long userId) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        DynamicObject user = getUser(userId);
        if (user != null) {
            resultMap.put("tel", user.get("phone"));
            resultMap.put("name", user.get("name"));
            resultMap.put("number", user.get("number"));
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            for (Iterator userEntryIterator = userEntrys.iterator(); userEntryIterator.hasNext();) {
                DynamicObject userEntry = (DynamicObject) userEntryIterator.next();
                boolean isPartjob = userEntry.getBoolean("ispartjob");
                resultMap.put("applierpositionstr", userEntry.getString("position"));
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                resultMap.put("org", dept);
                if (!isPartjob) {
                    break;
                }
            }
        }
        return resultMap;

    }

    private static DynamicObject getUser(Long userId) {
        QFilter qFilter = new QFilter("id", "=", userId);
        QFilter[] qFilters = new QFilter[] {qFilter};
        String selectFields = "id,name,email,number,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);

    }

    /**
     * A loaded object, a Long or an Integer gives a Long id; any other value, including null,
     * gives null.
     */
    private static  Long getPk(Object entity) {
        if (entity instanceof DynamicObject) {
            return (Long) (((DynamicObject) (entity)).getPkValue());
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else if (entity instanceof Integer) {
            return Long.valueOf(entity.toString());
        } else {
            return null;
        }
    }

    /**
     * Splits the id range [min, max] into n filters; the last one reaches up to max.
     */
    protected static List<QFilter> splitById(String field, Long min, Long max, Long n) {
        // Integer division: with min 100, max 1100 and n 10, d is 100, giving [100,200), [200,300)
        // and so on up to [1000,1100]. When the range is narrower than n, d is 0, so the first n-1
        // filters are empty and the last, from min to max, covers every id.
        long d = (max - min) / n; // step size
        List<QFilter> list = new ArrayList<QFilter>(2);
        for (int i = 0; i < n; i++) {

            QFilter qFilterOne = null;
            if (i > 0 && i < (n - 1L)) {
                qFilterOne = new QFilter(field, ">=", min + i * d);
                qFilterOne.and(field, "<", min + (i + 1) * d);
            } else if (i == 0) {
                qFilterOne = new QFilter(field, ">=", min);
                qFilterOne.and(field, "<", min + (i + 1) * d);
            } else if (i == (n - 1L)) {
                qFilterOne = new QFilter(field, ">=", min + i * d);
                qFilterOne.and(field, "<=", max);
            }
            list.add(qFilterOne);
        }
        return list;
    }

}

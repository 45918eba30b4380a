/*
 * Looks up travel expense item records (entity "er_tripexpenseitem") and returns their ids,
 * filtered by enable flag, company base-data visibility and attribute. The company and attribute
 * lookups build a QFilter and route it through getTripExpenseItemIdsByFilter, which runs the query
 * and collects ids. The vehicle lookups turn vehicle types into attribute codes with
 * VEHICLE2ATTRIBUTE. When several items match, they pick one by a fixed priority: default and
 * created by the company, then default, then created by the company, then any. The two static maps
 * are built once in the static block and cannot be modified afterwards.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class TripExpenseItemServiceHelper {
	
	public static final Log logger = LogFactory.getLog(TripExpenseItemServiceHelper.class);
	// 车辆类型与差旅费用类型属性映射
	public static final Map<String, String> VEHICLE2ATTRIBUTE;	
	/**
	 * Exact inverse of VEHICLE2ATTRIBUTE, used to turn the attribute key of a query result back
	 * into the caller's vehicle type.
	 */
	public static final Map<String, String> ATTRIBUTE2VEHICLE;
	/**
	 * Entity id used by every query here and passed to BaseDataServiceHelper to build the company
	 * visibility filter.
	 */
	private static final String FORMID = "er_tripexpenseitem";

	static {
		Map<String, String> vehicleToAttribute = new HashMap<>();
		vehicleToAttribute.put("1", "2");
		vehicleToAttribute.put("2", "4");
		vehicleToAttribute.put("3", "3");
		vehicleToAttribute.put("4", "7");
		VEHICLE2ATTRIBUTE = Collections.unmodifiableMap(vehicleToAttribute);
		
		Map<String, String> attributeToVehicle = new HashMap<>();
		attributeToVehicle.put("2", "1");
		attributeToVehicle.put("4", "2");
		attributeToVehicle.put("3", "3");
		attributeToVehicle.put("7", "4");
		ATTRIBUTE2VEHICLE = Collections.unmodifiableMap(attributeToVehicle);
	}
	
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private TripExpenseItemServiceHelper() {
	}
    
    /**
     * 获取所有的差旅费用类型
     */
    public static List<Long> getAllTripExpenseiItemIds(){
        // Passes no filter, so unlike the company variants neither the enable flag nor company
        // visibility restricts the result.
        return getTripExpenseItemIdsByFilter(null);
    }
    
    
    /**
     * 根据公司过滤数据(For 基础资料以及基础资料分配)
     * @param companyId 公司ID
     * @return Long集合
     */
    public static List<Long> getTripExpenseItemIdsByCompanyId(Long companyId) {
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // The base-data filter limits rows to items visible to the company; when it is null, only
        // the enable condition is applied.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId);
        if (baseDataFilter !=null) {
        	enableFilter.and(baseDataFilter);
        }
        return getTripExpenseItemIdsByFilter(enableFilter);
    }
    
    public static List<Long> getTripExpenseItemIdsByFilter(QFilter filter) {
        List<Long> tripExpItemIds = new ArrayList<>(2);
        DynamicObject[] tripExpenseItems = QueryServiceHelper.query(FORMID, "id, name, number",
				new QFilter[]{filter}).toArray(new DynamicObject[0]);
        // With no matching rows, returns a new empty mutable list rather than null.
        if (tripExpenseItems.length == 0) {
            return tripExpItemIds;
        }
        // Null rows are dropped and ids keep the query's row order.
        tripExpItemIds = Arrays.stream(tripExpenseItems).filter(Objects::nonNull)
                .map(e -> e.getLong("id")).collect(Collectors.toList());
        return tripExpItemIds;
    }
    
    /**
     * 根据公司和差旅费用类型集合查询费用类型
     * @param companyId    公司ID
     * @param attributes    差旅费用类型集合
     * @return   差旅费用类型集合
     */
    public static List<Long> getTripExpenseItemByCompanyAndAttribute(Long companyId, String... attributes) {
    	QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId);
        if (baseDataFilter !=null) {
        	enableFilter.and(baseDataFilter);
        }
        // Varargs attributes become an IN condition on the attribute field, combined with the
        // enable and company filters.
        enableFilter.and(new QFilter("attribute", "in", attributes));
        return getTripExpenseItemIdsByFilter(enableFilter);
    }

    
    /**
     * 获取公司特定交通类型的差旅费用类型
     * @param companyId 公司ID
     * @param vehicleType 交通类型
     * @return 费用类型ID，未找到时为null
     */
    @SdkDeprecated
    public static Long getSingleTripExpItemByCompanyAndVehicle(Long companyId, String vehicleType) {
		// Tries four loads with progressively looser filters and stops at the first hit, the same
		// priority the batch overload applies in memory; returns null when no load finds a row.
		String selectProps = "id";
		Long tripExpenseItemId = null;
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter attributeFilter = new QFilter("attribute", "=", VEHICLE2ATTRIBUTE.get(vehicleType));
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId);
		QFilter isdefaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
		QFilter createOrgFilter = new QFilter("createorg", "=", companyId);
		DynamicObject tripExpenseItem = null;
		// First try: enabled, matching attribute, visible to the company, marked default and
		// created by the company.
		tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps, new QFilter[] { enableFilter,
				attributeFilter, baseDataFilter.copy(), isdefaultFilter, createOrgFilter });
		if (tripExpenseItem == null) {
			// Second try drops the creating-org condition.
			tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps,
					new QFilter[] { enableFilter, attributeFilter, baseDataFilter.copy(), isdefaultFilter });
		}
		if (tripExpenseItem == null) {
			// Third try keeps the creating-org condition but drops the default flag.
			tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps,
					new QFilter[] { enableFilter, attributeFilter, baseDataFilter.copy(), createOrgFilter });
		}
		if (tripExpenseItem == null) {
			// Last try: any enabled, visible item with the attribute.
			tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps,
					new QFilter[] { enableFilter, attributeFilter, baseDataFilter.copy() });
		}
		if (tripExpenseItem != null) {
			tripExpenseItemId = ErCommonUtils.getPk(tripExpenseItem);
		}
		return tripExpenseItemId;
    }
    

    /**
     * 获取公司特定交通类型的差旅费用类型(批量)
     * @param companyId 公司
     * @param vehicleSet 交通类型set
     * @return  key为交通类型，value为该公司 对应的费用类型id(最终会取一个费用类型，优先级是:createOrg=该公司且isdefault=true > isdefault=true > createOrg=该公司 > 返回任意一个)
     */
	public static Map<String, Long> getSingleTripExpItemByCompanyAndVehicle(Long companyId, Set<String> vehicleSet) {
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		// 查询交通工具对应的费用类型属性
		Set<String> attributes = vehicleSet.stream().map(v -> VEHICLE2ATTRIBUTE.get(v)).collect(Collectors.toSet());
		QFilter attributeFilter = new QFilter("attribute", "in", attributes);
		// 加载基础资料数据
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId); 
		String selectFields = "id,attribute,createorg,isdefault";
		DynamicObjectCollection tripItems = QueryServiceHelper.query(FORMID, selectFields, new QFilter[] {enableFilter, attributeFilter, baseDataFilter.copy()});
		// Groups rows by attribute so the priority choice is made per attribute within a single
		// query result.
		Map<Object, List<DynamicObject>> tripItemsMap = tripItems.stream().collect(Collectors.groupingBy(v->v.get("attribute")));
		Map<String, Long> tripItemMap = new HashMap<>(tripItemsMap.size());
		
        for (Map.Entry<Object, List<DynamicObject>> mapEntry : tripItemsMap.entrySet()) {            
            List<DynamicObject> tripItemLst = mapEntry.getValue();
            DynamicObject tripExpenseItem = null;
			if (!tripItemLst.isEmpty()) {
				// 优先查找createorg=companyId && isdefault 
				for (DynamicObject tripItem : tripItemLst) {
                    // companyId is unboxed by compareTo, so it must not be null here.
                    if (tripItem.getBoolean("isdefault") && (companyId.compareTo(tripItem.getLong("createorg")) == 0)) {
                    	tripExpenseItem = tripItem;
                    	break;
                    }
                }
				// isdefault=true
                if (tripExpenseItem == null) {
                	for (DynamicObject tripItem : tripItemLst) {
						if (tripItem.getBoolean("isdefault")) {
							tripExpenseItem = tripItem;
							break;
						}
					}
                }
                // createorg=companyId
                if (tripExpenseItem == null) {
                	for (DynamicObject tripItem : tripItemLst) {
						if (companyId.compareTo(tripItem.getLong("createorg")) == 0) {
							tripExpenseItem = tripItem;
							break;
						}
					}							
				}
                // 其它值
				if (tripExpenseItem == null) {
					// No row matched any preference, so the first row of the group is taken.
					tripExpenseItem = tripItemLst.get(0);
				}
			}		
			Long tripExpenseItemId = null;
            if (tripExpenseItem != null) {
                tripExpenseItemId = tripExpenseItem.getLong("id");
            }	
            // Keys the result by vehicle type through ATTRIBUTE2VEHICLE; attributes with no
            // matching items get no entry, so callers must expect missing vehicle keys.
            tripItemMap.put(ATTRIBUTE2VEHICLE.get(mapEntry.getKey()), tripExpenseItemId);
        }
        return tripItemMap;
	}





}

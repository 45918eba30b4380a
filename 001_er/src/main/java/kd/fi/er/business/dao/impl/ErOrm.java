/*
 * Wraps loading, querying, existence checks and saving of DynamicObjects for one entity name,
 * delegating to BusinessDataServiceHelper, ORM, DB and SaveServiceHelper. Most instance methods
 * read the mutable entityName field when called, so changing it with the setter redirects later
 * calls. Several paths work in two steps: they first read only the id column through a DataSet,
 * then bulk-load full objects by id and restore the id order afterwards. The static paged load
 * handles entry-expanded rows, which repeat a bill id, by counting distinct ids in memory.
 */
package kd.fi.er.business.dao.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 *        基于ORM接口的DAO实现
 */
public class ErOrm{
	
	private String entityName;	
	/**
	 * Shared zero-length result returned for invalid paging arguments and for pages past the end
	 * of the data.
	 */
	private static final DynamicObject[] emptyObjects = new DynamicObject[0];
	
	public ErOrm(String entityName){
		this.entityName = entityName;
	}
	
	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public DynamicObject generateEmptyDynamicObject() {
		return generateEmptyDynamicObject(getEntityName());
	}
	
	/**
	 * Creates a new, unsaved instance from the cached metadata type; nothing is read from the
	 * database.
	 */
	public DynamicObject generateEmptyDynamicObject(String entityName){
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		return (DynamicObject)type.createInstance();
	}
	
	/**
	 * 根据pk加载只包含指定字段的动态对象
	 * @param pk
	 * @param selectProperties 待加载的字段清单
	 * @return
	 */
	public DynamicObject generateDynamicObject(Object pk, String selectProperties){
		return generateDynamicObject(getEntityName(), pk, selectProperties);
	}
	
	public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties){
		return generateDynamicObject(getEntityName(), dobj, selectProperties);
	}
	
	public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties){
		return generateDynamicObject(entityName, dobj.getPkValue(), selectProperties);
	}
	
	/**
	 * Loads by primary key, filling only the listed properties. All public overloads that take a
	 * pk or an object end up here.
	 */
	private DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties){
		return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
	}
	
	public DynamicObject queryOne(Object pk){
		return BusinessDataServiceHelper.loadSingle(pk, getEntityName());
	}
	
	public DynamicObject queryOne(Object pk, String selectProperties){
		return BusinessDataServiceHelper.loadSingle(pk, getEntityName(), selectProperties);
	}
	
	/**
	 * Loads every matching object through the static load and keeps only the first one, so the
	 * cost grows with the number of matches. Returns null when nothing matches.
	 */
	public DynamicObject queryOne(QFilter[] filters) {
		DynamicObject[] dobjs = this.load(getEntityName(), filters);
		if(dobjs.length > 0){
			return dobjs[0];
		}
		return null;
	}
	/**
	 * Unlike the filter-only overload, this one leaves the single-row lookup and the choice among
	 * several matches to BusinessDataServiceHelper.
	 */
	public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.loadSingle(getEntityName(), selectProperties,filters);
	}
	
	public DynamicObject[] query(QFilter[] filters){
		return this.load(getEntityName(), filters);
	}
	
	public DynamicObject[] query(String selectProperties, QFilter[] filters){
		return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
	}
	
	//-----------------------------分页查询-----------------------------
	/**
	 * 大数据推荐使用，query(algo,filter,orderby,pageIndex,pageSize)	
	 * @param filters
	 * @param orderBys
	 * @param top
	 * @return
	 */
	public DynamicObject[] query(QFilter[] filters, String orderBys, int top ) {
		// Goes through the private id-first load, so the objects come back in the order of
		// orderBys, limited to top rows.
		return this.load(getEntityName(), filters, orderBys, top);
	}
	
	/**
	 * 大数据推荐使用，query(algo,filter,orderby,pageIndex,pageSize)
	 * @param selectProperties
	 * @param filters
	 * @param orderBys
	 * @param top
	 * @return
	 */
	public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys, int top ) {
		// Goes straight to BusinessDataServiceHelper with the order and top values; there is no id
		// query and no re-sorting here.
		return this.load(getEntityName(), selectProperties, filters, orderBys, top);
	}
	
	/**
	 * ORM queryDataSet 直接获取数据，推荐用于计算，统计，排序查询等
	 * @param algoKey 推荐使用BusinessDataServiceHelper.LoadFromCache
	 * @param selectFields
	 * @param filters
	 * @param orderBys
	 * @param top
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
		return ORM.create().queryDataSet(algoKey, getEntityName(), selectFields, filters, orderBys, top);
	}
	
	/**
	 * ORM queryDataSet 直接获取oql查询数据
	 * @param algoKey 推荐使用BusinessDataServiceHelper.LoadFromCache
	 * @param oql
	 * @param params
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, String oql,Object[] params) {
		return ORM.create().queryDataSet(algoKey, oql, params);
	}
	
	/**
	 * DB queryDataSet 直接执行SQL查询
	 * @param algoKey
	 * @param dbRoute
	 * @param sql
	 * @param params
	 * @return
	 */
	public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params){
		return DB.queryDataSet(algoKey, dbRoute, sql, params);
	}
	
   /**
	 * 先查询符合条件的id，再按id加载最新数据，返回相应对象
	 * 
	 * @deprecated
	 * 请使用分页加载load(algo,entityName,filters,orderBy,pageIndex,pagesize)
	 */
	@SdkDeprecated
	public static DynamicObject[] load(String entityName, QFilter[] filters) {
		// Has no ordering, so this code does not fix the order of the result, and every matching
		// row is loaded at once.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		List<Object> listIds = new ArrayList<>();
		// The try-with-resources block closes the DataSet before the bulk load starts.
		try(DataSet ds=ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters);){
			ds.forEach(row->{
				listIds.add(row.get(0));
			});	
		}
		return BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
	}
	
	/**
	 * 分页加载
	 * @param algo
	 * @param entityName
	 * @param filters
	 * @param orderBy
	 * @param pageIndex
	 * @param pagesize
	 * @return
	 */
	public static DynamicObject[] load(String algo,String entityName, QFilter[] filters,String orderBy ,int pageIndex,int pagesize) {
    	// pageIndex is zero-based and rows skipped equal pageIndex*pagesize. A negative index, or
    	// a size of zero or less, returns the empty array.
    	if(pageIndex<0||pagesize<=0){
    		return emptyObjects;
    	}

		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		if(!StringUtils.isBlank(orderBy) ){
			IDSet idSet = new IDSet();
			String selectFields = "id";
			// If orderBy already names the id column as a whole token, the select list is just the
			// order fields, so id is not selected twice. Otherwise "id," is put in front. In both
			// cases asc and desc are stripped, because they cannot appear in a select list.
			// Example: "createdate desc, billno" gives "id,createdate,billno".
			if(Pattern.compile("(^id$)|(^id[ ,]+)|([ ,]+id[ ,]+)|([ ,]+id$)").matcher(orderBy).find()){
				selectFields = orderBy.toLowerCase()
						.replaceAll(" asc(?=\\s*(,|$))","")
						.replaceAll(" desc(?=\\s*(,|$))","");
			}else{
				selectFields = selectFields + ","
						+ orderBy.toLowerCase()
						.replaceAll(" asc(?=\\s*(,|$))","")
						.replaceAll(" desc(?=\\s*(,|$))","");
			}
			// The top value -1 fetches every matching row, because paging has to be done here over
			// distinct ids and not over raw rows.
			try(DataSet ds=ORM.create().queryDataSet(algo, entityName, selectFields, filters,orderBy,-1)){
				// 分录展开会产生重复id，按去重后的id计数分页
				int skipN = pageIndex*pagesize;
				if(skipN <= 0){
					// For the first page, distinct ids are collected until pagesize of them are
					// found or the rows run out.
					for(int i = 0; ds.hasNext(); i++) {
						idSet.add(ds.next().get("id"));
						if(i + 1 >= pagesize && idSet.idList.size() == pagesize){
							break;
						}
					}
				}else{
					// Skip phase: reads rows until skipN distinct ids have been seen. Example with
					// rows A,A,B,C,C,D, pagesize 2 and pageIndex 1: skipN is 2, so the loop stops
					// at B with {A,B}.
					IDSet skipIdSet = new IDSet();
					for(int i = 0; ds.hasNext(); i++) {
						skipIdSet.add(ds.next().get("id"));
						if(i + 1 >= skipN && skipIdSet.idList.size() == skipN){
							break;
						}
					}
					
					// Fewer than skipN distinct ids means the requested page starts past the end
					// of the data.
					if(skipIdSet.idList.size() < skipN){
						return emptyObjects;
					}
					
					// Continues on the same DataSet. Ids already counted in skipped pages are
					// ignored, and the page set drops repeats. In the example, C, C, D gives the
					// page C,D.
					while(ds.hasNext()) {
						Object id = ds.next().get("id");
						if(!skipIdSet.has(id)){
							idSet.add(id);
							if(idSet.idList.size() == pagesize){
								break;
							}
						}
					}
				}
			}
			// The bulk load is not relied on for order, so the objects are reordered to follow the
			// ordered id list.
			DynamicObject[] objs = BusinessDataServiceHelper.load(idSet.idList.toArray(), type);
			return orderBy(objs, idSet.idList, orderBy);
		
			
		}else{
			// Without an ordering, the skip and limit are handed to the ORM query together with
			// the WithEntityEntryDistinctable option, and the loaded objects are returned without
			// reordering.
			List<Object> idList = new ArrayList<>();
			try(DataSet ds=ORM.create().queryDataSet(algo, entityName, "id", filters
					,(String)null, pageIndex * pagesize
					,pagesize
					, WithEntityEntryDistinctable.get() );){
					ds.forEach(row->{
						idList.add(row.get(0));
					});
			}
			return BusinessDataServiceHelper.load(idList.toArray(), type);
		}
	}
	
	/**
	 * Rebuilds the array in idList order through a pk map. Ids with no loaded object are dropped,
	 * so the result can be shorter than idList. It returns the input unchanged when orderBy is
	 * blank or there is at most one id.
	 */
	private static DynamicObject[] orderBy(DynamicObject[] objs,List<Object> idList,String orderBy){
		
		if(!StringUtils.isBlank(orderBy)  && idList.size() > 1){
			
			Map<Object, DynamicObject> maps = new HashMap<>(objs.length);
			for (DynamicObject o : objs) {
				maps.put(o.getPkValue(), o);
			}
			
			List<DynamicObject> listDyn = new ArrayList<>(objs.length);
			for (Object id : idList) {
				DynamicObject o = maps.get(id);
				if(o != null){
					listDyn.add(o);
				}
			}
			
			return listDyn.toArray(new DynamicObject[listDyn.size()]);
		}else{
			return objs;
		}
		
	}
	
	/**
	 * Keeps distinct ids in first-seen order: the set answers membership checks and the list keeps
	 * the order used for loading and sorting.
	 */
	private static class IDSet{
		private final Set<Object> sameSet = new HashSet<>();
		
		private final List<Object> idList = new ArrayList<>();
		
		void add(Object obj) {
			if(sameSet.add(obj)) {
				idList.add(obj);
			}
		}
		
		boolean has(Object obj) {
			return this.sameSet.contains(obj);
		}
	}
	
	/**
	 * 根据排序信息及筛选条件，重新排序获取最新数据
	 * @param entityName 业务对象
	 * @param filters 筛选器
	 * @param orderBys 排序规则
	 * @param top TOP值
	 */
	private DynamicObject[] load(String entityName, QFilter[] filters, String orderBys,int top) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		List<Object> listIds = new ArrayList<>();
		
		// Applies orderBys and top to the id query, which is why the loaded objects must be
		// re-sorted afterwards.
		try(DataSet ds=ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters, orderBys, top);){
			ds.forEach(row->{
				listIds.add(row.get(0));
			});	
		}
		
		DynamicObject[] dobjs = BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
		return this.resortByIds(dobjs, listIds);
	}
	
	/**
	 * 根据排序信息及筛选条件，获取指定字段的数据
	 * @param entityName 业务对象
	 * @param selectProperties 待返回的字段清单
	 * @param filters 筛选器
	 * @param orderBys 排序规则
	 * @param top TOP值
	 */
	private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBys,int top) {
		DynamicObject[] dobjs = BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBys, top);
		
		return dobjs;
	}
	
	/**
	 * Puts the objects back into listIds order. Unlike orderBy, an id with no loaded object leaves
	 * a null slot, so the length always equals listIds.size(). Primary keys must be Long, or the
	 * casts throw ClassCastException.
	 */
	private DynamicObject[] resortByIds(DynamicObject[] dobjs, List<Object> listIds){
		Map<Long, DynamicObject> dobjMap = Maps.newHashMapWithExpectedSize(dobjs.length);
		for (DynamicObject dobj : dobjs) {
			dobjMap.put((Long) dobj.getPkValue(), dobj);
		}
		DynamicObject[] newDobjs = new DynamicObject[listIds.size()];
		int idx = 0;
		for (Object obj : listIds) {
			newDobjs[idx++] = dobjMap.get((Long) obj);
		}
		return newDobjs;
	}
	
	private static DynamicObjectType getSubEntityType(String entityName, String selectProperties){
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<>(properties.length);
		for (String prop : properties) {
			select.add(prop);
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}
	
	/**
	 * Asks the ORM whether any row matches, without loading objects.
	 */
	public boolean isExist(QFilter[] filters){
		return  ORM.create().exists(entityName, filters);
	}
	
	/** 
	 * 保存单个单据对象
	 * @param obj
	 * @return
	 */
	public Object saveOne(DynamicObject obj){
		// Returns the first element of the save result for the single object passed in.
		return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
	}
	
	/**
	 * 保存单据数组对象
	 * @param obj
	 * @return
	 */
	public Object[] save(DynamicObject[] obj){
		return SaveServiceHelper.save(obj);
	}
}

/*
 * Builds the links between invoice rows and expense rows of an expense bill, read either from a
 * form view's data model or from a bill DynamicObject, and wraps them into InvoiceRelation objects
 * keyed by the id on the chosen main-view side. getRelationMap chooses one of four link sources
 * from the automapinvoice flag and the main-view side. The auto-mapped sources also copy
 * parent-row links onto split child rows, and the view path further merges links from the parent
 * page. Nearly every intermediate map, relation-kind map and row-position map is stored in
 * ThreadCache under fixed keys and reused by later calls. clearCacheRelation and clearIndexesCache
 * must run once rows or links change.
 */
package kd.fi.er.common.invoice.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has only static methods and no fields, so every piece of shared state lives in ThreadCache under
 * fixed string keys. A result computed for one bill or view is therefore handed back for any later
 * argument until the matching clear method removes that key.
 */
public class InvoiceUtils2 {

    /**
     * 获取指定行的费用与发票关联关系对象 
     * @param view 当前单据视图
     * @param mainView 关联关系主视图
     * @param mainViewId 关联关系主视图ID
     * @return
     */
    public static final InvoiceRelation getInvoiceRelation(IFormView view, RelationMainView mainView, Long mainViewId) {
    	// A null mapping type makes getAllInvoiceRelation skip loading row indexes. The relation
    	// comes back with ids and a relation kind but no row or parent positions.
    	return getInvoiceRelation(view, mainView, mainViewId, null);
    }
    
    /**
     * 获取指定行的费用与发票关联关系对象 
     * @param view 当前单据视图
     * @param mainView 关联关系主视图
     * @param mainViewId 关联关系主视图ID
     * @param invoiceMappingType 发票关联类型
     * @return
     */
    public static final InvoiceRelation getInvoiceRelation(IFormView view, RelationMainView mainView, Long mainViewId, InvoiceBillMappingType invoiceMappingType) {
    	// 允许关联的关联关系数据
        Map<Long,InvoiceRelation> allInvoiceRelationGroup = getAllInvoiceRelationGroup(view,mainView,invoiceMappingType);
        // Returns null when mainViewId has no links. With a mapping type set, it also returns null
        // when the main row was not found among the current rows and was therefore dropped.
        return allInvoiceRelationGroup.get(mainViewId);
    }

    /**
     * 获取指定行的费用与发票关联关系对象集合 
     * @param dataEntity 当前单据主实体
     * @param mainView 关联关系主视图
     * @param mainViewIds 关联关系主视图ID集合
     * @param invoiceMappingType 发票关联类型
     * @return
     */
    public static final List<InvoiceRelation> getInvoiceRelation(DynamicObject dataEntity, RelationMainView mainView, Set<Long> mainViewIds, InvoiceBillMappingType invoiceMappingType) {
    	// 允许关联的关联关系数据
    	Map<Long,InvoiceRelation> allInvoiceRelationGroup = getAllInvoiceRelationGroup(dataEntity,mainView,invoiceMappingType);
    	// Ids that have no relation are skipped rather than added as null. The list can be shorter
    	// than mainViewIds and follows that set's iteration order.
    	List<InvoiceRelation> relations = new ArrayList<>(mainViewIds.size());
    	for(Long mainViewId:mainViewIds) {
    		InvoiceRelation relation =	allInvoiceRelationGroup.get(mainViewId);
    		if (relation != null) {
    			relations.add(relation);
		    }
    	}
        return relations;
    }

    /**
     * 获取指定行的费用与发票关联关系对象集合 
     * @param view 当前单据视图
     * @param mainView 关联关系主视图
     * @param mainViewIds 关联关系主视图ID集合
     * @return
     */
    public static final List<InvoiceRelation> getInvoiceRelation(IFormView view, RelationMainView mainView, Set<Long> mainViewIds) {
    	return getInvoiceRelation(view, mainView, mainViewIds, null);
    }
    
    /**
     * 获取指定行的费用与发票关联关系对象集合 
     * @param view 当前单据视图
     * @param mainView 关联关系主视图
     * @param mainViewIds 关联关系主视图ID集合
     * @param invoiceMappingType 发票关联类型
     * @return
     */
    public static final List<InvoiceRelation> getInvoiceRelation(IFormView view, RelationMainView mainView, Set<Long> mainViewIds, InvoiceBillMappingType invoiceMappingType) {
    	// 允许关联的关联关系数据
    	Map<Long,InvoiceRelation> allInvoiceRelationGroup = getAllInvoiceRelationGroup(view,mainView,invoiceMappingType);
    	// Same filtering as the bill-entity overload. Here the links come from the view's data
    	// model, and on the invoice side with auto mapping they include links merged in from the
    	// parent page.
    	List<InvoiceRelation> relations = new ArrayList<>(mainViewIds.size());
    	for(Long mainViewId:mainViewIds) {
    		InvoiceRelation relation =	allInvoiceRelationGroup.get(mainViewId);
    		if (relation != null) {
    			relations.add(relation);
		    }
    	}
        return relations;
    }

    /**
     * 获取指定行的费用与发票关联关系对象 
     * @param dataEntity 当前单据主实体
     * @param mainView 关联关系主视图
     * @param mainViewId 关联关系主视图ID
     * @return
     */
    public static final InvoiceRelation getInvoiceRelation(DynamicObject dataEntity, RelationMainView mainView, Long mainViewId) {
    	// Delegates with no mapping type, so no row positions are filled in.
    	return getInvoiceRelation(dataEntity, mainView, mainViewId, null);
    }
    
    /**
     * 获取指定行的费用与发票关联关系对象 
     * @param dataEntity 当前单据主实体
     * @param mainView 关联关系主视图
     * @param mainViewId 关联关系主视图ID
     * @param invoiceMappingType 发票关联类型
     * @return
     */
    public static final InvoiceRelation getInvoiceRelation(DynamicObject dataEntity, RelationMainView mainView, Long mainViewId, InvoiceBillMappingType invoiceMappingType) {
    	
    	// 允许关联的关联关系数据
        Map<Long,InvoiceRelation> allInvoiceRelationGroup = getAllInvoiceRelationGroup(dataEntity,mainView,invoiceMappingType);
        
        return allInvoiceRelationGroup.get(mainViewId);
    }

    /**
     * 获取所有已经建立关联关系的数据集合，按视图id[mainViewId]分组
     * @param view 当前单据视图
     * @param mainView 关联关系主视图
     * @return
     */
    public static final Map<Long,InvoiceRelation> getAllInvoiceRelationGroup(IFormView view, RelationMainView mainView){
    	// With a null mapping type, the grouped relations carry no row positions.
    	return getAllInvoiceRelationGroup(view, mainView, null);
    }

    /**
     * 获取所有已经建立关联关系的数据集合，按视图id[mainViewId]分组
     * @param view 当前单据视图
     * @param mainView 关联关系主视图
     * @param invoiceMappingType 发票关联类型
     * @return
     */
    public static final Map<Long,InvoiceRelation> getAllInvoiceRelationGroup(IFormView view, RelationMainView mainView, InvoiceBillMappingType invoiceMappingType){
        // 已建立的关联关系，进行关联性判定
        List<InvoiceRelation> relations = getAllInvoiceRelation(view, mainView, invoiceMappingType);
        // Each relation's main-view id comes from a distinct key of the underlying relation map,
        // so toMap never meets a duplicate key here.
        return relations.stream().collect(Collectors.toMap(relation -> relation.getMainViewId(), relation -> relation));
    }

    /**
     * 获取所有已经建立关联关系的数据集合，按视图id[mainViewId]分组
     * @param dataEntity 当前单据主实体
     * @param mainView 关联关系主视图
     * @param invoiceMappingType 发票关联类型
     * @return
     */
    public static final Map<Long,InvoiceRelation> getAllInvoiceRelationGroup(DynamicObject dataEntity, RelationMainView mainView, InvoiceBillMappingType invoiceMappingType){
        // 已建立的关联关系，进行关联性判定
        List<InvoiceRelation> relations = getAllInvoiceRelation(dataEntity, mainView, invoiceMappingType);
        // Same grouping as the view overload. The bill-entity route uses the DynamicObject
        // variants, which never merge parent-page links.
        return relations.stream().collect(Collectors.toMap(relation -> relation.getMainViewId(), relation -> relation));
    }

    /**
     * 获取当前单据，员工实际维护的发票与费用的所有关联信息
     * @param view 当前单据视图
     * @param mainView 主视图的类型
     * @return
     */
    public static final List<InvoiceRelation> getAllInvoiceRelation(IFormView view, RelationMainView mainView, InvoiceBillMappingType invoiceMappingType){
    	// 允许关联的关联关系数据
    	Map<Long,Set<Long>> relationMap = getRelationMap(view,mainView);
    	// When there are no links at all, an empty mutable list is returned before any row index
    	// or relation kind is computed.
    	if (MapUtils.isEmpty(relationMap)) {
    		return new ArrayList<InvoiceRelation>();
    	}
        // 未指定发票关联类型时不加载行索引
        Map<Long, DetailExpenseModel> invoiceEntryIndexMap;
        Map<Long, DetailExpenseModel> expenseEntryIndexMap;
        
        // Row positions are loaded only when a mapping type is given. Rows are then looked up by
        // primary key in invoiceentry and in the expense entry named by the mapping type, both
        // read through the pkseqmap_ cache.
        boolean loadIndex = true;
        if (invoiceMappingType == null) {
        	loadIndex = false;
            invoiceEntryIndexMap = new HashMap<Long, DetailExpenseModel>();
            expenseEntryIndexMap = new HashMap<Long, DetailExpenseModel>();
        }else {
        	// Both index maps may come from ThreadCache filled by an earlier call, so rows added
        	// or removed since then are seen only after clearIndexesCache.
        	invoiceEntryIndexMap = getIndexesMap(view.getModel(), "invoiceentry");
            expenseEntryIndexMap = getIndexesMap(view.getModel(), invoiceMappingType.expenseEntityKey);
        }
        
        List<InvoiceRelation> relations = new ArrayList<>(relationMap.size());
        // Relation kinds for the chosen side. The map is empty unless both link directions hold
        // data, and the kind map is itself cached, so an id missing from it leaves the
        // InvoiceRelation with a null kind.
        Map<Long, ItemInvoiceRelationEnum> relationEnumMap = getRelationEnum(view,mainView);
        
        Iterator<Map.Entry<Long, Set<Long>>> iterator = relationMap.entrySet().iterator();
        // With the invoice side as main view, each key is an invoice id and its values are expense
        // ids. The main row is therefore found in the invoice index and the related rows in the
        // expense index; the else branch swaps the two.
        if (RelationMainView.VIEW_INVOICE == mainView) {
            while(iterator.hasNext()) {
            	Map.Entry<Long, Set<Long>> next = iterator.next();
            	Long mainViewId = next.getKey();
            	Set<Long> relationIdSet = next.getValue();
            	
            	// The relation keeps the same Set instance as the relation map, which may also be
            	// the set held in ThreadCache.
            	InvoiceRelation invoiceRelation = new InvoiceRelation(mainView, relationEnumMap.get(mainViewId), mainViewId, relationIdSet);
            	if (loadIndex) {
            		DetailExpenseModel invoiceIndexModel = invoiceEntryIndexMap.get(mainViewId);
                	// A link whose main id has no current row is left out only when indexes are
                	// loaded. Without a mapping type, the same link is kept.
                	if (invoiceIndexModel == null) {// 说明 invoiceRelationMap 中的数据无效
                		continue;
                	}
                	// A related id with no current row maps to null, so the set can hold a null
                	// element; positions that are equal collapse into one element of the Set.
                	Set<DetailExpenseModel> expenseIndexModels = relationIdSet.stream().map(expenseId ->expenseEntryIndexMap.get(expenseId)).collect(Collectors.toSet());
                	// The row position and parent position are copied from the index model. The
                	// parent position is -1 for a top-level entry, as set by getIndexesMap.
                	invoiceRelation.setMainViewRowIndex(invoiceIndexModel.getRowIndex());
                	invoiceRelation.setMainViewParentIndex(invoiceIndexModel.getParentIndex());
                	invoiceRelation.setOtherViewModels(expenseIndexModels);
            	}
            	relations.add(invoiceRelation);
            }
        }else {
            // Reached for VIEW_EXPENSE and for any other mainView value. Keys are then expense ids
            // and values invoice ids.
            while(iterator.hasNext()) {
            	Map.Entry<Long, Set<Long>> next = iterator.next();
            	Long mainViewId = next.getKey();
            	Set<Long> relationIdSet = next.getValue();
            	
            	InvoiceRelation invoiceRelation = new InvoiceRelation(mainView, relationEnumMap.get(mainViewId), mainViewId, relationIdSet);
            	if (loadIndex) {
            		// The main row is looked up in the expense entry named by the mapping type,
            		// and the related invoices in invoiceentry.
            		DetailExpenseModel expenseIndexModel = expenseEntryIndexMap.get(mainViewId);
                	if (expenseIndexModel == null) {// 说明 invoiceRelationMap 中的数据无效
                		continue;
                	}
                	Set<DetailExpenseModel> invoiceIndexModels = relationIdSet.stream().map(invoiceId ->invoiceEntryIndexMap.get(invoiceId)).collect(Collectors.toSet());
                	invoiceRelation.setMainViewRowIndex(expenseIndexModel.getRowIndex());
                	invoiceRelation.setMainViewParentIndex(expenseIndexModel.getParentIndex());
                	invoiceRelation.setOtherViewModels(invoiceIndexModels);
            	}
            	relations.add(invoiceRelation);
            }
        }
        return relations;
    }
    
    /**
     * 获取当前单据，员工实际维护的发票与费用的所有关联信息
     * @param dataEntity 当前单据主实体
     * @param mainView 主视图的类型
     * @return
     */
    public static final List<InvoiceRelation> getAllInvoiceRelation(DynamicObject dataEntity, RelationMainView mainView, InvoiceBillMappingType invoiceMappingType){
    	// 允许关联的关联关系数据
    	Map<Long,Set<Long>> relationMap = getRelationMap(dataEntity,mainView);
    	// Same steps as the view overload, with rows read from the bill entity instead of the
    	// view's model.
    	if (MapUtils.isEmpty(relationMap)) {
    		return new ArrayList<InvoiceRelation>();
    	}
        // 未指定发票关联类型时不加载行索引
        Map<Long, DetailExpenseModel> invoiceEntryIndexMap;
        Map<Long, DetailExpenseModel> expenseEntryIndexMap;
        
        boolean loadIndex = true;
        if (invoiceMappingType == null) {
        	loadIndex = false;
            invoiceEntryIndexMap = new HashMap<Long, DetailExpenseModel>();
            expenseEntryIndexMap = new HashMap<Long, DetailExpenseModel>();
        }else {
        	// getIndexesMap(Object, String) sends a DynamicObject to the variant that always
        	// treats entryentity as a child of tripentry.
        	invoiceEntryIndexMap = getIndexesMap(dataEntity, "invoiceentry");
            expenseEntryIndexMap = getIndexesMap(dataEntity, invoiceMappingType.expenseEntityKey);
        }
        
        List<InvoiceRelation> relations = new ArrayList<>(relationMap.size());
        // The relation kinds are computed from the bill entity, but they share the same cache keys
        // as the view path.
        Map<Long, ItemInvoiceRelationEnum> relationEnumMap = getRelationEnum(dataEntity,mainView);
        
        Iterator<Map.Entry<Long, Set<Long>>> iterator = relationMap.entrySet().iterator();
        // Same branch split as the view overload: invoice ids as keys for VIEW_INVOICE, expense
        // ids as keys otherwise.
        if (RelationMainView.VIEW_INVOICE == mainView) {
            while(iterator.hasNext()) {
            	Map.Entry<Long, Set<Long>> next = iterator.next();
            	Long mainViewId = next.getKey();
            	Set<Long> relationIdSet = next.getValue();
            	
            	InvoiceRelation invoiceRelation = new InvoiceRelation(mainView, relationEnumMap.get(mainViewId), mainViewId, relationIdSet);
            	if (loadIndex) {
            		DetailExpenseModel invoiceIndexModel = invoiceEntryIndexMap.get(mainViewId);
                	if (invoiceIndexModel == null) {// 说明 invoiceRelationMap 中的数据无效
                		continue;
                	}
                	Set<DetailExpenseModel> expenseIndexModels = relationIdSet.stream().map(expenseId ->expenseEntryIndexMap.get(expenseId)).collect(Collectors.toSet());
                	invoiceRelation.setMainViewRowIndex(invoiceIndexModel.getRowIndex());
                	invoiceRelation.setMainViewParentIndex(invoiceIndexModel.getParentIndex());
                	invoiceRelation.setOtherViewModels(expenseIndexModels);
            	}
            	relations.add(invoiceRelation);
            }
        }else {
            while(iterator.hasNext()) {
            	Map.Entry<Long, Set<Long>> next = iterator.next();
            	Long mainViewId = next.getKey();
            	Set<Long> relationIdSet = next.getValue();
            	
            	InvoiceRelation invoiceRelation = new InvoiceRelation(mainView, relationEnumMap.get(mainViewId), mainViewId, relationIdSet);
            	if (loadIndex) {
            		DetailExpenseModel expenseIndexModel = expenseEntryIndexMap.get(mainViewId);
                	if (expenseIndexModel == null) {// 说明 invoiceRelationMap 中的数据无效
                		continue;
                	}
                	Set<DetailExpenseModel> invoiceIndexModels = relationIdSet.stream().map(invoiceId ->invoiceEntryIndexMap.get(invoiceId)).collect(Collectors.toSet());
                	invoiceRelation.setMainViewRowIndex(expenseIndexModel.getRowIndex());
                	invoiceRelation.setMainViewParentIndex(expenseIndexModel.getParentIndex());
                	invoiceRelation.setOtherViewModels(invoiceIndexModels);
            	}
            	relations.add(invoiceRelation);
            }
        }
        return relations;
    }

    // 判断是否启用自动关联发票
    public static final boolean autoInvoice(Object dataObj) {
    	// Defaults to false when the object is neither a data model nor a bill entity, or when it
    	// lacks the automapinvoice field.
    	boolean autoInvoice = false;
    	if (dataObj instanceof IDataModel) {
    		IDataModel dataModel = (IDataModel)dataObj;
        	if (dataModel.getProperty("automapinvoice") != null) {
        		autoInvoice = (Boolean)dataModel.getValue("automapinvoice");
        	}
    	}else if (dataObj instanceof DynamicObject) {
    		DynamicObject dataEntity = (DynamicObject)dataObj;
    		if (dataEntity.containsProperty("automapinvoice")) {
    			autoInvoice = dataEntity.getBoolean("automapinvoice");
        	}
    	}
        return autoInvoice;
    }
    
    // 允许关联的关联关系数据
    public static final Map<Long,Set<Long>> getRelationMap(Object dataObj, RelationMainView mainView){
    	// Starts as an empty map, so an unsupported object type, or a mainView other than the two
    	// handled ones, yields an empty mutable map.
    	Map<Long,Set<Long>> relationMap = new HashMap<Long, Set<Long>>();
        if (dataObj instanceof DynamicObject) {// 单据详情
        	DynamicObject dataEntity = (DynamicObject)dataObj;
            boolean autoInvoice = autoInvoice(dataEntity);
            if (mainView == RelationMainView.VIEW_INVOICE) {
				// On the invoice side, the auto source maps invoiceheadentryid to itementryid from
				// invoiceitementry. The non-auto source maps invoiceentryid to expenseentryid from
				// invoiceandexpense. Each source is cached under its own key.
				relationMap = autoInvoice ? autoMapItemMappingInfoCache(dataEntity, "autoMapItemMappingInfo") :nonAutoMapItemMappingInfoCache(dataEntity, "nonAutoMapItemMappingInfo");
			}else if (mainView == RelationMainView.VIEW_EXPENSE) {
				// The expense side reads the same entries with key and value fields swapped. The
				// auto variant also gives split child rows their parent's invoices.
				relationMap = autoInvoice ? autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfo") :nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo");
			}
        }else if (dataObj instanceof IFormView) { // 单据视图层面
        	IFormView view = (IFormView)dataObj;
        	IDataModel dataModel = view.getModel();
            boolean autoInvoice = autoInvoice(dataModel);
            if (mainView == RelationMainView.VIEW_INVOICE) {
				// The only difference from the bill-entity branch is on the invoice side with auto
				// mapping, where the public view variant also merges the parent page's links.
				relationMap = autoInvoice ? autoMapItemMappingInfoCache(view,dataModel, "autoMapItemMappingInfo") :nonAutoMapItemMappingInfoCache(view,dataModel, "nonAutoMapItemMappingInfo");
			}else if (mainView == RelationMainView.VIEW_EXPENSE) {
				relationMap = autoInvoice ? autoMapInvoiceMappingInfoCache(dataModel, "autoMapInvoiceMappingInfo") :nonAutoMapInvoiceMappingInfoCache(dataModel, "nonAutoMapInvoiceMappingInfo");
			}
        }
        return relationMap;
    };

    /**
     * 获取关联关系model
     * @param dataEntity
     * @param mainView
     * @return
     */
    public static final Map<Long,ItemInvoiceRelationEnum> getRelationEnum(DynamicObject dataEntity, RelationMainView mainView){
    	// Both directions are read because every kind check crosses from one side to the other and
    	// back.
    	Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataEntity,RelationMainView.VIEW_EXPENSE);
    	Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataEntity,RelationMainView.VIEW_INVOICE);
    	
    	// If either direction is empty, no kind can be decided. A fresh empty map is returned and
    	// nothing is cached.
    	if (!MapUtils.isEmpty(expenseMapInvoice) && !MapUtils.isEmpty(invoiceMapExpense)) {
    		Map<Long,ItemInvoiceRelationEnum> relationEnumMap  = new HashMap<Long,ItemInvoiceRelationEnum>();
        	// Only the key set of the chosen side is classified, and any mainView other than the
        	// two handled ones gives an empty map.
        	if (mainView == RelationMainView.VIEW_INVOICE) {
    			Set<Long> invoiceHeadIdSet = invoiceMapExpense.keySet();
    		      relationEnumMap = getInvoiceRelationEnum(dataEntity, invoiceHeadIdSet);
    		}else if (mainView == RelationMainView.VIEW_EXPENSE) {
    			Set<Long> expenseIdSet = expenseMapInvoice.keySet();
  		      relationEnumMap = getExpenseRelationEnum(dataEntity, expenseIdSet);
    		}
        	return relationEnumMap;
		}else {
			return new HashMap<Long, ItemInvoiceRelationEnum>();
		}
    };
    
    /**
     * 获取关联关系model
     * @param view
     * @param mainView
     * @return
     */
    public static final Map<Long,ItemInvoiceRelationEnum> getRelationEnum(IFormView view, RelationMainView mainView){
    	Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(view,RelationMainView.VIEW_EXPENSE);
    	Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(view,RelationMainView.VIEW_INVOICE);
    	
    	// Same logic as the bill-entity overload, but getRelationMap takes the view path, so
    	// auto-mapped invoice links include the parent page's.
    	if (!MapUtils.isEmpty(expenseMapInvoice) && !MapUtils.isEmpty(invoiceMapExpense)) {
    		Map<Long,ItemInvoiceRelationEnum> relationEnumMap  = new HashMap<Long,ItemInvoiceRelationEnum>();
        	if (mainView == RelationMainView.VIEW_INVOICE) {
    			Set<Long> invoiceHeadIdSet = invoiceMapExpense.keySet();
    		      relationEnumMap = getInvoiceRelationEnum(view, invoiceHeadIdSet);
    		}else if (mainView == RelationMainView.VIEW_EXPENSE) {
    			Set<Long> expenseIdSet = expenseMapInvoice.keySet();
  		      relationEnumMap = getExpenseRelationEnum(view, expenseIdSet);
    		}
        	return relationEnumMap;
		}else {
			return new HashMap<Long, ItemInvoiceRelationEnum>();
		}
    };
    
    /**
     * 判断该费用（去重）是否1:1，1:N，N:1
     * @param dataObj
     * @param expenseId
     * @return
     */
    private static final boolean expenseIsOneToOne(Object dataObj, Long expenseId){
    	// 费用
    	Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
    	// Returns true only when the expense links exactly one invoice and that invoice links
    	// exactly one expense. Example: E1→{I1} with I1→{E1} gives true, while I1→{E1,E2} gives
    	// false.
    	if (MapUtils.isEmpty(expenseMapInvoice)) { return false;}
    	
    	Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
    	if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() == 1 ) {
    		Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
    		if (MapUtils.isEmpty(invoiceMapExpense)) { return false;}
    		Long invoiceId = invoiceHeadIdSet.stream().iterator().next();
   
    		Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceId);
    		if (expenseIdSet != null && expenseIdSet.size() == 1) {
				return true;
			}
    		return false;
		}
    	return false;
    }

    /**
     * True when the expense links more than one invoice and each of those invoices links only this
     * expense. Example: E1→{I1,I2}, I1→{E1}, I2→{E1} gives true; if I2→{E1,E3}, allMatch fails and
     * it gives false.
     */
    private static final boolean expenseIsOneToN(Object dataObj, Long expenseId){
    	// 费用
    	Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
    	if (MapUtils.isEmpty(expenseMapInvoice)) { return false;}
    	
    	Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
    	if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() > 1 ) {
    		Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
    		if (MapUtils.isEmpty(invoiceMapExpense)) { return false;}

    		boolean allMatch = invoiceHeadIdSet.stream().allMatch(invoiceHeadId ->{
    			Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
    			return expenseIdSet != null &&  expenseIdSet.size() == 1 && expenseIdSet.contains(expenseId);
    		});
    		return allMatch;
		}
    	return false;
    }
    
    /**
     * True when the expense links exactly one invoice and every expense of that invoice links only
     * that invoice. Example: E1→{I1}, E2→{I1}, I1→{E1,E2} gives true. A lone pair E1↔I1 also
     * passes, which is why callers test 1:1 first.
     */
    private static final boolean expenseIsNToOne(Object dataObj, Long expenseId){
    	// 费用
    	Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
    	if (MapUtils.isEmpty(expenseMapInvoice)) { return false;}
    	
    	Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
    	if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() == 1 ) {
    		Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
    		if (MapUtils.isEmpty(invoiceMapExpense)) { return false;}
    		
    		Long invoiceHeadId = invoiceHeadIdSet.iterator().next();
    		Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
    		boolean allMatch = expenseIdSet.stream().allMatch(innerExpenseId ->{
    			Set<Long> innerInvoiceHeadIdSet = expenseMapInvoice.get(innerExpenseId);
    			return innerInvoiceHeadIdSet != null &&  innerInvoiceHeadIdSet.size() == 1&& innerInvoiceHeadIdSet.contains(invoiceHeadId);
    		});
    		return allMatch;
		}
    	return false;
    }
    
    /**
     * 判断该发票（去重）是否1:1，1:N，N:1
     * @param dataObj
     * @param invoiceHeadId
     * @return
     */
    private static final boolean invoiceIsOneToOne(Object dataObj, Long invoiceHeadId){
    	// 发票
    	Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
    	// Mirror of expenseIsOneToOne: true when the invoice links exactly one expense and that
    	// expense links exactly one invoice.
    	if (MapUtils.isEmpty(invoiceMapExpense)) { return false;}
    	
    	Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
    	if (expenseIdSet != null && expenseIdSet.size() == 1 ) {
    		Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
    		if (MapUtils.isEmpty(expenseMapInvoice)) { return false;}
    		Long expenseId = expenseIdSet.iterator().next();
   
    		Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
    		if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() == 1) {
				return true;
			}
    		return false;
		}
    	return false;
    }
    
    /**
     * True when the invoice links exactly one expense, that expense links more than one invoice,
     * and every one of those invoices links only that expense. Example: I1→{E1}, E1→{I1,I2},
     * I2→{E1} gives true.
     */
    private static final boolean invoiceIsOneToN(Object dataObj, Long invoiceHeadId){
    	// 发票
    	Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
    	if (MapUtils.isEmpty(invoiceMapExpense)) { return false;}
    	
    	Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
    	if (expenseIdSet != null && expenseIdSet.size() == 1 ) {
    		Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
    		if (MapUtils.isEmpty(expenseMapInvoice)) { return false;}
    		
    		Long expenseId = expenseIdSet.iterator().next();
    		Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
    		if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() > 1 ) {
        		boolean allMatch = invoiceHeadIdSet.stream().allMatch(innerInvoiceHeadId ->{
            		Set<Long> innerExpenseIdSet = invoiceMapExpense.get(innerInvoiceHeadId);
        			return innerExpenseIdSet != null &&  innerExpenseIdSet.size() == 1 && innerExpenseIdSet.contains(expenseId);
        		});
        		return allMatch;
    		}
    		return false;
		}
    	return false;
    }
    
    /**
     * True when the invoice links more than one expense and each of those expenses links only this
     * invoice. Example: I1→{E1,E2}, E1→{I1}, E2→{I1} gives true; if E2→{I1,I3}, it gives false.
     */
    private static final boolean invoiceIsNToOne(Object dataObj, Long invoiceHeadId){
    	// 发票
    	Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
    	if (MapUtils.isEmpty(invoiceMapExpense)) { return false;}
    	
    	Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
    	if (expenseIdSet != null && expenseIdSet.size() > 1 ) {
    		Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
    		if (MapUtils.isEmpty(expenseMapInvoice)) { return false;}
    		
    		boolean allMatch = expenseIdSet.stream().allMatch(expenseId ->{
    			Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
    			return invoiceHeadIdSet != null &&  invoiceHeadIdSet.size() == 1&& invoiceHeadIdSet.contains(invoiceHeadId);
    		});
    		return allMatch;
		}
    	return false;
    }
    
    /**
     * 
     * @param dataObj 
     * @param expenseIdSet [费用id]
     * @return 是否1:1，1:N，N:1
     */
    public static final Map<Long,ItemInvoiceRelationEnum> getExpenseRelationEnum(Object dataObj, Set<Long> expenseIdSet){
    	// A non-empty map already under expenserelationenum is returned at once, whatever dataObj
    	// and expenseIdSet are passed. An empty cached map is treated as absent and rebuilt.
    	String key = "expenserelationenum";
    	Map<Long,ItemInvoiceRelationEnum> expenseRelationEnumMap = (Map<Long, ItemInvoiceRelationEnum>) ThreadCache.get(key);
    	if (MapUtils.isNotEmpty(expenseRelationEnumMap)) {
			return expenseRelationEnumMap;
		}
    	
    	expenseRelationEnumMap = new HashMap<Long,ItemInvoiceRelationEnum>();
    	// An empty id set returns a fresh empty map without caching it.
    	if (CollectionUtils.isEmpty(expenseIdSet)) { return expenseRelationEnumMap ;} 
    	for (Long expenseId : expenseIdSet) {
			Map<Long,Set<Long>> expenseMapInvoice = getRelationMap(dataObj,RelationMainView.VIEW_EXPENSE);
			 if (MapUtils.isNotEmpty(expenseMapInvoice)) {
				 Set<Long> invoiceHeadIds = expenseMapInvoice.get(expenseId);
				 // Expenses with no linked invoices get no entry, so the result can have fewer
				 // keys than the input.
				 if (CollectionUtils.isEmpty(invoiceHeadIds)) {  continue; }
				 
				 // The checks run in a fixed order and the first match wins: 1:1, then 1:N, then
				 // N:1, with N:N as the fallback. Example: E1→{I1,I2} where I1→{E1,E2} fails every
				 // check and becomes IsNForN.
				 if (expenseIsOneToOne(dataObj, expenseId)) {
					 expenseRelationEnumMap.put(expenseId, ItemInvoiceRelationEnum.IsOneForOne);
					 continue;
				 }
				 if (expenseIsOneToN(dataObj, expenseId)) {
					 expenseRelationEnumMap.put(expenseId, ItemInvoiceRelationEnum.IsOneForN);
					 continue;
				 }
				 if (expenseIsNToOne(dataObj, expenseId)) {
					 expenseRelationEnumMap.put(expenseId, ItemInvoiceRelationEnum.IsNForOne);
					 continue;
				 }
				 expenseRelationEnumMap.put(expenseId, ItemInvoiceRelationEnum.IsNForN);
				 
			}
		}
    	// The map is stored even when empty, but an empty entry is rebuilt on the next call.
    	// clearCacheRelation removes this key.
    	ThreadCache.put(key, expenseRelationEnumMap);
    	return expenseRelationEnumMap;
    }
    
    public static final Map<Long,ItemInvoiceRelationEnum> getInvoiceRelationEnum(Object dataObj, Set<Long> invoiceIdSet){
    	String key = "invoicerelationenum";
    	// Mirrors getExpenseRelationEnum from the invoice side under its own key,
    	// invoicerelationenum. The early return likewise ignores the arguments once a non-empty
    	// map is cached.
    	Map<Long,ItemInvoiceRelationEnum> invoiceRelationEnumMap = (Map<Long, ItemInvoiceRelationEnum>) ThreadCache.get(key);
    	if (MapUtils.isNotEmpty(invoiceRelationEnumMap)) {
    		return invoiceRelationEnumMap;
    	}
    	
    	invoiceRelationEnumMap = new HashMap<Long,ItemInvoiceRelationEnum>();
    	if (CollectionUtils.isEmpty(invoiceIdSet)) { return invoiceRelationEnumMap ;} 
    	 for (Long invoiceId : invoiceIdSet) {
    		 Map<Long,Set<Long>> invoiceMapExpense = getRelationMap(dataObj,RelationMainView.VIEW_INVOICE);
    		 if (MapUtils.isNotEmpty(invoiceMapExpense)) {
    			 Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceId);
    			 // Invoices with no linked expenses get no entry.
    			 if (CollectionUtils.isEmpty(expenseIdSet)) {  continue; }
    			 
    			 // Same first-match order as the expense side (1:1, 1:N, N:1) with N:N as the
    			 // fallback, using the invoice-side checks.
    			 if (invoiceIsOneToOne(dataObj, invoiceId)) {
    				 invoiceRelationEnumMap.put(invoiceId, ItemInvoiceRelationEnum.IsOneForOne);
    				 continue;
    			 }
    			 if (invoiceIsOneToN(dataObj, invoiceId)) {
    				 invoiceRelationEnumMap.put(invoiceId, ItemInvoiceRelationEnum.IsOneForN);
    				 continue;
    			 }
    			 if (invoiceIsNToOne(dataObj, invoiceId)) {
    				 invoiceRelationEnumMap.put(invoiceId, ItemInvoiceRelationEnum.IsNForOne);
    				 continue;
    			 }
    			 invoiceRelationEnumMap.put(invoiceId, ItemInvoiceRelationEnum.IsNForN);
    			 
    		 }
    	 }
    	// The key is shared by the view and bill-entity paths.
    	ThreadCache.put(key, invoiceRelationEnumMap);
    	return invoiceRelationEnumMap;
    }
    
    /**
     * 自动发票关联配置
     * @param dataEntity
     * @param cacheKey 返回Map同时存入ThreadCache的键
     * @return
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(dataEntity, "invoiceitementry", "itementryid", "invoiceheadentryid", cacheKey);
        // Keys are expense ids (itementryid) and values are invoice ids (invoiceheadentryid). An
        // empty map was never cached and is returned as is.
        if (invoiceItemMap.isEmpty()){
            return invoiceItemMap;
        }
        // The bill's metadata decides which expense rows to scan. A bill with tripentry uses the
        // entryentity rows of its first trip row, and only when billkind is "1". Otherwise, a bill
        // with expenseentryentity uses those rows.
        IDataEntityProperty tripEntryProp = dataEntity.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = dataEntity.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        //差旅单
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null){
            if ("1".equals(dataEntity.get("billkind"))){
                // Only the first trip row's child rows are considered, so split rows under later
                // trip rows inherit nothing here.
                entryEntity = dataEntity.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            }
        }else if (expenseEntryProp != null){
            entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null){
            // Child rows flagged invoicefromparent are grouped by the parent row id parsed from
            // splitline. Example: rows 201 and 202 with splitline "100" give {100:{201,202}}. A
            // non-numeric splitline makes Long.parseLong throw.
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")), Collectors.mapping(expense -> (Long) expense.getPkValue(), Collectors.toSet())));
            //一分二的情况直接继承父行的发票记录
            invoiceItemMap.forEach((key, value) -> {
                // Each child row receives the parent's invoice set object itself. Example:
                // 100→{I1} adds 201→{I1} and 202→{I1}, all sharing one Set.
                Set<Long> sonId_split = parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0){
                    for (Long pkValue : sonId_split) {
                        splitLine.put(pkValue,value);
                    }
                }
            });
            if (!splitLine.isEmpty()){
                // The children are collected first and added after the forEach, because putting
                // into a HashMap during its own forEach raises ConcurrentModificationException.
                // The map being filled is the cached one, so the cache gains these entries too.
                invoiceItemMap.putAll(splitLine);
            }

        }

        return invoiceItemMap;
    }

    /**
     * Same as the bill-entity version, except that trip bills read entryentity through the model's
     * getEntryEntity rather than from the first tripentry row.
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(IDataModel model, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(model, "invoiceitementry", "itementryid", "invoiceheadentryid", cacheKey);
        // An empty result was not cached, so no split rows are added and the next call reads the
        // rows again.
        if (invoiceItemMap.isEmpty()){
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        //差旅单
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null){
            if ("1".equals(model.getValue("billkind"))){
                // For trip bills with billkind "1", the split rows come from the model's
                // entryentity. Other trip bills skip the inheritance.
                entryEntity = model.getEntryEntity("entryentity");
            }
        }else if (expenseEntryProp != null){
            entryEntity = model.getEntryEntity("expenseentryentity");
        }
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null){
            // The grouping and parseLong rule are the same as in the bill-entity variant.
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")), Collectors.mapping(expense -> (Long) expense.getPkValue(), Collectors.toSet())));
            //一分二的情况直接继承父行的发票记录
            invoiceItemMap.forEach((key, value) -> {
                // Children are mapped to the parent's own invoice Set, not to a copy.
                Set<Long> sonId_split = parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0){
                    for (Long pkValue : sonId_split) {
                        splitLine.put(pkValue,value);
                    }
                }
            });
            if (!splitLine.isEmpty()){
                invoiceItemMap.putAll(splitLine);
            }

        }

        return invoiceItemMap;
    }
    

    /**
     * 获取发票与费用的关联关系，如果没有则返回空的Map，返回数据键值对key和value分别是实体对应id
     *
     * @param dataObj  单据数据模型或单据数据包
     * @param entryKey 关联关系实体标识
     * @param key      作为键的字段标识
     * @param value    作为值的字段标识
     * @param cacheKey 缓存标识
     * @return
     */
    public static Map<Long, Set<Long>> getInvoiceItemCollCache(Object dataObj, String entryKey, String key, String value, String cacheKey) {
        // Any map already stored under cacheKey is returned without rereading rows. Callers that
        // pass the same cacheKey with different entry or field names get the first result.
        Map<Long, Set<Long>> invoiceItemMap = (Map<Long, Set<Long>>) ThreadCache.get(cacheKey);
        if (invoiceItemMap != null) {
            return invoiceItemMap;
        }
        invoiceItemMap = new HashMap<>();
        DynamicObjectCollection invoiceItemColl = null;
        if (dataObj instanceof IDataModel) {
        	IDataModel model = (IDataModel) dataObj;
        	invoiceItemColl = model.getEntryEntity(entryKey);
        }else if (dataObj instanceof DynamicObject){
        	DynamicObject dataEntity = (DynamicObject)dataObj;
        	invoiceItemColl = dataEntity.getDynamicObjectCollection(entryKey);
        }
        // A missing or empty entry gives an empty map that is not cached, so the next call reads
        // again.
        if (invoiceItemColl == null || invoiceItemColl.isEmpty()) {
            return invoiceItemMap;
        }
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            if (keyId == 0L) { // 此处跳过空行
                continue;
            }
            Long valueId = entry.getLong(value);
            Set<Long> valueIds = invoiceItemMap.get(keyId);
            if (valueIds == null) {
                valueIds = new HashSet<>();
                invoiceItemMap.put(keyId, valueIds);
            }
            valueIds.add(valueId);
        }
        // Only a non-empty map is cached.
        if (invoiceItemMap.isEmpty()) {//发票为空，证明表头未建立关联关系
            return invoiceItemMap;
        }
        // Callers below change these sets in place, and those changes show up in every later read
        // of this key.
        ThreadCache.put(cacheKey, invoiceItemMap);
        return invoiceItemMap;
    }
    //获取当前单据的发票行和费用行的关系 自动关联 发票id,费用ids
    public static Map<Long, Set<Long>> autoMapItemMappingInfoCache(IFormView view,IDataModel model, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(model, "invoiceitementry", "invoiceheadentryid", "itementryid", cacheKey);
        // Keys are invoice ids and values expense ids. Split-row expansion runs only when this
        // bill has links, but parent-page links are merged either way.
        if (!invoiceItemMap.isEmpty()){
            //获取当前单据的拆分行和被拆分行关系
            invoiceItemMap = getSplitInvoiceMapping(model, invoiceItemMap, "autoMapItemSplitMappingInfo");
        }
        //获取父单据的发票及拆分行关系，合并到当前单据
        invoiceItemMap = getParentInvoiceMapping(view, invoiceItemMap);
        // The returned map is the cached one, grown in place with the parent's links.
        return invoiceItemMap;
    }
    /**
     * Bill-entity variant of the invoice-side auto source: the bill's own links plus split-row
     * expansion, with no parent-page merge.
     */
    private static Map<Long, Set<Long>> autoMapItemMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(dataEntity, "invoiceitementry", "invoiceheadentryid", "itementryid", cacheKey);
        if (invoiceItemMap.isEmpty()){
            return invoiceItemMap;
        }else {
            //获取当前单据的拆分的发票和费用分摊关系
            invoiceItemMap = getSplitInvoiceMapping(dataEntity, invoiceItemMap, "autoMapItemSplitMappingInfo");
        }
        return invoiceItemMap;
    }
    /**
     * 获取拆分行对应的发票与费用的关联关系，如果没有则返回空的Map，返回数据键值对key和value分别是实体对应id
     *
     * @param model
     * @param invoiceItemMap
     * @return
     */
    public static Map<Long, Set<Long>> getSplitInvoiceMapping(IDataModel model, Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        // Any map under cacheKey is returned and the passed invoiceItemMap is ignored, so the
        // first expanded map is reused until the key is cleared.
        Map<Long, Set<Long>> splitInvoiceMapping = (Map<Long, Set<Long>>) ThreadCache.get(cacheKey);
        if (splitInvoiceMapping != null) {
            return splitInvoiceMapping;
        }
        //差旅单
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("expenseentryentity");
        DynamicObjectCollection entryEntity = null;
        // Trip bills take part only when billkind is "1" and then read the model's entryentity.
        // Bills with expenseentryentity use those rows. Any other bill skips the expansion but
        // still caches the map.
        if (tripEntryProp != null){
            if ("1".equals(model.getValue("billkind"))){
                entryEntity = model.getEntryEntity("entryentity");
            }
        }else if (expenseEntryProp != null){
            entryEntity = model.getEntryEntity("expenseentryentity");
        }
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null){
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")), Collectors.mapping(expense -> (Long) expense.getPkValue(), Collectors.toSet())));
            // Each invoice's expense set grows in place with the child rows of any parent row it
            // holds. Example: I1→{100} with children {201,202} becomes I1→{100,201,202}. Because
            // these sets are the ones cached by getInvoiceItemCollCache, that cached map changes
            // too.
            invoiceItemMap.forEach((key, value) -> {
                parentId_curIdSet.forEach((parentId,sonIdSet) ->{
                    if (value.contains(parentId)){
                        value.addAll(sonIdSet);
                    }
                });
            });
        }
        // The same map object is then cached under both keys.
        ThreadCache.put(cacheKey, invoiceItemMap);
        return invoiceItemMap;
    }
    /**
     * Same expansion for a bill entity. On trip bills it reads entryentity directly from the bill
     * rather than from a trip row.
     */
    private static Map<Long, Set<Long>> getSplitInvoiceMapping(DynamicObject dataEntity, Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        Map<Long, Set<Long>> splitInvoiceMapping = (Map<Long, Set<Long>>) ThreadCache.get(cacheKey);
        if (splitInvoiceMapping != null) {
            return splitInvoiceMapping;
        }
        //差旅单
        IDataEntityProperty tripEntryProp = dataEntity.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = dataEntity.getDataEntityType().getProperties().get("expenseentryentity");
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null){
            // The billkind value is compared as the string "1", so any other value, or a missing
            // value, skips the expansion.
            if ("1".equals(dataEntity.get("billkind"))){
                entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            }
        }else if (expenseEntryProp != null){
            entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null){
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")), Collectors.mapping(expense -> (Long) expense.getPkValue(), Collectors.toSet())));
            invoiceItemMap.forEach((key, value) -> {
                parentId_curIdSet.forEach((parentId,sonIdSet) ->{
                    if (value.contains(parentId)){
                        value.addAll(sonIdSet);
                    }
                });
            });
        }
        // Cached even when no expansion happened, so later calls with this key skip the row scan.
        ThreadCache.put(cacheKey, invoiceItemMap);
        return invoiceItemMap;
    }

    /**
     * 将父单据的发票与费用关联关系合并到当前单据
     *
     * @param view
     * @param invoiceItemMap
     * @return
     */
    private static Map<Long, Set<Long>> getParentInvoiceMapping(IFormView view, Map<Long, Set<Long>> invoiceItemMap) {
        //获取父单据视图
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return invoiceItemMap;
        }
        IDataModel pModel = parentView.getModel();
        if (pModel == null) {
            return invoiceItemMap;
        }
        IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
        if (invoiceEntryProp == null) {
            return invoiceItemMap;
        }
        //获取父单据的发票与费用的关联关系
        Map<Long, Set<Long>> pInvoiceItemMap = InvoiceUtils2.getInvoiceItemCollCache(pModel, "invoiceitementry", "invoiceheadentryid", "itementryid", "autoMapInvoiceMappingInfoParent");
        // The parent's links are cached under autoMapInvoiceMappingInfoParent, and its split
        // expansion under autoMapItemSplitParentMappingInfo. These keys are separate from the
        // current bill's, so neither overwrites the other. With no parent links, the map is
        // returned unchanged.
        if (pInvoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        //获取父单据的拆分被拆分关联关系
        pInvoiceItemMap = InvoiceUtils2.getSplitInvoiceMapping(pModel, pInvoiceItemMap, "autoMapItemSplitParentMappingInfo");
        //把父单据的发票与费用的关联关系合并到当前单据的发票与费用的分摊关联关系上
        pInvoiceItemMap.forEach((invoiceHeadId, set) -> {
            // An invoice known to both bills gets the parent's expenses added to its set; an
            // invoice known only to the parent is put in with the parent's own set object.
            // Example: current I1→{E1} and parent I1→{E9}, I2→{E8} give I1→{E1,E9}, I2→{E8}.
            if (invoiceItemMap.get(invoiceHeadId) != null) {
                invoiceItemMap.get(invoiceHeadId).addAll(set);
                // The return only leaves the lambda, so the loop moves on to the next parent
                // entry.
                return;
            }
            invoiceItemMap.put(invoiceHeadId, set);
        });
        return invoiceItemMap;
    }


    /**
     * 非自动关联发票配置
     *
     * @param view
     * @param model
     * @param cacheKey 返回Map同时存入ThreadCache的键
     * @return
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        return getInvoiceItemCollCache(model, "invoiceandexpense", "invoiceentryid", "expenseentryid", cacheKey);
    }
    /**
     * Non-auto invoice side: invoiceandexpense rows keyed by invoiceentryid, with expenseentryid
     * values.
     */
    private static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        return getInvoiceItemCollCache(dataEntity, "invoiceandexpense", "invoiceentryid", "expenseentryid", cacheKey);
    }

    /**
     * 非自动关联发票配置
     *
     * @param dataModel
     * @param cacheKey 返回Map同时存入ThreadCache的键
     * @return
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(IDataModel dataModel, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        return getInvoiceItemCollCache(dataModel, "invoiceandexpense", "expenseentryid", "invoiceentryid", cacheKey);
    }
    /**
     * Reverse direction over the same invoiceandexpense rows: each expense id maps to its invoice
     * ids.
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // 获取单据上维护好的拆分完的发票集合
        return getInvoiceItemCollCache(dataEntity, "invoiceandexpense", "expenseentryid", "invoiceentryid", cacheKey);
    }

    /**
     * Turns row positions into primary keys in the same order. Null rows and rows whose key is 0
     * are left out, so the list can be shorter than rowIndexs.
     */
    public static List<Long> getPkValueSet(IDataModel dataModel, String entryKey, int[] rowIndexs) {
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryKey);
        return Arrays.stream(rowIndexs).mapToObj(index -> {
            DynamicObject dynamicObject = entryEntity.get(index);
            if (dynamicObject != null) {
                return (Long) dynamicObject.getPkValue();
            }
            return 0L;
        }).filter(id -> id != null && !id.equals(0L)).collect(Collectors.toList());
    }

    /**
     * Reads cached row positions by default.
     */
    public static int[] getIndexes(IDataModel dataModel, String entryKey, Set<Long> pkValues) {
        return getIndexes(dataModel, entryKey, pkValues, true);
    }

    /**
     * 默认读取缓存中的索引
     *
     * @param dataModel
     * @param entryKey
     * @return
     */
    public static int[] getIndexes(IDataModel dataModel, String entryKey) {
        // Reads cached row positions by default.
        return getIndexes(dataModel, entryKey, true);
    }

    /**
     * 获取子实体所有行的索引
     *
     * @param dataModel
     * @param entryKey
     * @return
     */
    public static int[] getIndexes(IDataModel dataModel, String entryKey, boolean readCache) {
        // Only row positions are kept. For a child entry these restart in each parent row, so
        // values can repeat, and their order follows HashMap iteration rather than row order.
        Map<Long, DetailExpenseModel> indexMap = getIndexesMap(dataModel, entryKey, readCache);
        return indexMap.values().stream().mapToInt(indexModel -> indexModel.getRowIndex()).toArray();
    }

    /**
     * 按行主键获取索引
     *
     * @param dataModel 目标数据包
     * @param entryKey  子实体标识
     * @return
     */
    public static int[] getIndexes(IDataModel dataModel, String entryKey, Set<Long> pkValues, boolean readCache) {
        Map<Long, DetailExpenseModel> indexMap = getIndexesMap(dataModel, entryKey, readCache);
        // Keys without a row are skipped, and the output follows the iteration order of pkValues.
        return pkValues.stream().filter(pk -> indexMap.get(pk) != null).mapToInt(pk -> indexMap.get(pk).getRowIndex()).toArray();
    }

    /**
     * Any other object type gets an empty map, and both branches read the cache.
     */
    public static Map<Long, DetailExpenseModel> getIndexesMap(Object dataModel, String entryKey) {
        if (dataModel instanceof IDataModel){
            return getIndexesMap((IDataModel)dataModel, entryKey,true);
        }else if (dataModel instanceof DynamicObject){
            return getIndexesMap((DynamicObject)dataModel, entryKey,true);
        }
        return new HashMap<>();
    }

    /**
     * 默认使用缓存
     *
     * @param dataModel 数据源
     * @param entryKey  子实体
     * @param readCache 是否使用缓存
     * @return
     */
    public static Map<Long, DetailExpenseModel> getIndexesMap(IDataModel dataModel, String entryKey, boolean readCache) {
        // A field whose parent type is an EntryType belongs to a child entry. Its rows must then
        // be collected once per parent row.
        String parentEntryKey = "";
        IDataEntityProperty entryProp = dataModel.getProperty(entryKey);
        if (entryProp != null) {
            IDataEntityType parentType = entryProp.getParent();
            if (parentType instanceof EntryType) {
                parentEntryKey = parentType.getName();
            }
        }
        Map<Long, DetailExpenseModel> pkSeqMap = new HashMap<>();
        // The cache key depends only on entryKey, so this variant and the DynamicObject variant
        // share entries across bills and views.
        String cacheKey = "pkseqmap_" + entryKey;
        if (readCache) {
            pkSeqMap = (Map<Long, DetailExpenseModel>) ThreadCache.get(cacheKey);
        }
        // An empty cached map is treated as absent and rebuilt. readCache false skips the read,
        // but the rebuilt map is still written back.
        if (MapUtils.isNotEmpty(pkSeqMap)) {
            return pkSeqMap;
        }
        pkSeqMap = new HashMap<>();
        if (StringUtils.isEmpty(parentEntryKey)) {
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryKey);
            // Top-level rows get parent index -1.
            pkSeqMap = getIndexesMap(entryEntity, -1);
        } else { // 有父级分录，必然是二级分录
            // 获取父级分录实体数据集合
            DynamicObjectCollection parentEntry = dataModel.getEntryEntity(parentEntryKey);

            // Example: two parent rows with two child rows each give four keys with positions
            // (0,0), (1,0), (0,1), (1,1) as (row, parent).
            for (int parentIndex = 0; parentIndex < parentEntry.size(); parentIndex++) {
                // 获取二级分录实体数据集合
                DynamicObjectCollection entryEntity = parentEntry.get(parentIndex).getDynamicObjectCollection(entryKey);
                // Child keys are unique across parents, so putAll only adds entries here. If a key
                // did repeat, the later parent's position would win.
                pkSeqMap.putAll(getIndexesMap(entryEntity, parentIndex));
            }
        }
        ThreadCache.put(cacheKey, pkSeqMap);
        return pkSeqMap;
    }

    public static Map<Long, DetailExpenseModel> getIndexesMap(DynamicObject dynamicObject, String entryKey, boolean readCache) {
        String parentEntryKey = "";
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        IDataEntityProperty entryProp = properties.get(entryKey);
        if (entryProp != null) {
            IDataEntityType parentType = entryProp.getParent();
            if (parentType instanceof EntryType) {
                parentEntryKey = parentType.getName();
            }
        }
        // entryentity is always treated as a child of tripentry here, overriding whatever the
        // metadata lookup found.
        if ("entryentity".equals(entryKey)){
            parentEntryKey = "tripentry";
        }
        Map<Long, DetailExpenseModel> pkSeqMap = new HashMap<>();
        String cacheKey = "pkseqmap_" + entryKey;
        if (readCache) {
            pkSeqMap = (Map<Long, DetailExpenseModel>) ThreadCache.get(cacheKey);
        }
        if (MapUtils.isNotEmpty(pkSeqMap)) {
            return pkSeqMap;
        }
        pkSeqMap = new HashMap<>();
        if (StringUtils.isEmpty(parentEntryKey)) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryKey);
            pkSeqMap = getIndexesMap(entryEntity, -1);
        } else { // 有父级分录，必然是二级分录
            // 获取父级分录实体数据集合
            DynamicObjectCollection parentEntry = dynamicObject.getDynamicObjectCollection(parentEntryKey);

            for (int parentIndex = 0; parentIndex < parentEntry.size(); parentIndex++) {
                // 获取二级分录实体数据集合
                DynamicObjectCollection entryEntity = parentEntry.get(parentIndex).getDynamicObjectCollection(entryKey);
                pkSeqMap.putAll(getIndexesMap(entryEntity, parentIndex));
            }
        }
        ThreadCache.put(cacheKey, pkSeqMap);
        return pkSeqMap;
    }

    public static Map<Long, DetailExpenseModel> getIndexesMap(DynamicObjectCollection entryEntity, int parentIndex) {
        // A null or empty collection gives a fresh empty map.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<>();
        }
        Map<Long, DetailExpenseModel> pkSeqMap = new HashMap<>();
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = entryEntity.get(index);
            Long pkValue = (Long) dynamicObject.getPkValue();
            // Rows without a primary key, or with key 0, are skipped and get no position.
            if (pkValue == null || pkValue == 0L) {
                continue;
            }
            // The position model is built from the row's place in this collection and the given
            // parent index.
            pkSeqMap.put(pkValue, new DetailExpenseModel(index, parentIndex));
        }
        return pkSeqMap;
    }

    public static Map<Long, DynamicObject> getEntryEntity(IDataModel dataModel, String entryName) {
        return getEntryEntity(dataModel, entryName, null);
    }

    public static Map<Long, DynamicObject> getEntryEntity(IDataModel dataModel, String entryName, Set<Long> pkValues) {
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryName);
        if (CollectionUtils.isEmpty(pkValues)) {
            // With no key filter, every row is mapped, and on duplicate keys the first row is
            // kept.
            return entryEntity.stream().collect(Collectors.toMap((entry) -> (Long) entry.getPkValue(), entry -> entry, (a, b) -> a));
        }
        // Rows whose primary key is not in pkValues are dropped; duplicates again keep the first
        // row.
        return entryEntity.stream().filter(entity -> pkValues.contains(entity.getPkValue())).collect(Collectors.toMap((entry) -> (Long) entry.getPkValue(), entry -> entry, (a, b) -> a));
    }

    public static void clearIndexesCache(String entryKey) {
        String cacheKey = "pkseqmap_" + entryKey;
        // Must be called after rows of that entry are added, removed or reordered. Otherwise
        // positions keep being served from the cache.
        ThreadCache.remove(cacheKey);
    }

    /**
     * 清除关联关系相关缓存数据
     */
    public static void clearCacheRelation() {
        // Removes the relation-map keys, the parent-page keys and both relation-kind keys.
        // Row-position maps under pkseqmap_ keys stay until clearIndexesCache is called for each
        // entry.
        ThreadCache.remove("isAutomapinvoice");
        ThreadCache.remove("autoMapInvoiceMappingInfo");
        ThreadCache.remove("autoMapItemMappingInfo");
        ThreadCache.remove("nonAutoMapInvoiceMappingInfo");
        ThreadCache.remove("nonAutoMapItemMappingInfo");
        ThreadCache.remove("autoMapInvoiceMappingInfoParent");
        ThreadCache.remove("autoMapItemSplitParentMappingInfo");
        ThreadCache.remove("autoMapItemSplitMappingInfo");
        ThreadCache.remove("expenserelationenum");
        ThreadCache.remove("invoicerelationenum");
    }
    
}

/*
 * Implements IErDao by sending each overload to one of two places. Calls without an entity name
 * act on the entity given to the constructor and mostly go through ErOrm. Calls that take an
 * entity name go directly to BusinessDataServiceHelper or QueryServiceHelper. Single-filter
 * overloads wrap the filter into an array, and reordered-argument overloads swap before
 * delegating. DataSet queries fall back to a shared algo key, and the single-row variants close
 * the DataSet after taking its first row.
 */
package kd.fi.er.business.dao.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * 基于ORM的DAO实现：不带实体名的方法使用构造时的实体，读写委托给ErOrm。
 * 不指定字段时DataSet只取id。
 */
public class ErDaoOrmImpl implements IErDao {

    /**
     * Algo key used whenever a caller passes null.
     */
    private static final String ALGO_KEY = "kd.fi.er.business.dao.impl.ErDaoOrmImpl";

    /**
     * Bound to one entity for the object's lifetime and shared with subclasses.
     */
    protected final ErOrm dao;

    public ErDaoOrmImpl(String entityName) {
        this.dao = new ErOrm(entityName);
    }

    protected String getEntityName() {
        return dao.getEntityName();
    }

    /**
     * 用逗号连接字段
     */
    protected String comma(String... properties) {
        // For example, comma("id", "billno") gives id,billno.
        return String.join(",", properties);
    }

    /**
     * 基础资料字段保存内码的属性名
     */
    protected String id(String property) {
        // For example, id("company") gives company_id.
        return property + "_id";
    }

    @Override
    public DynamicObject queryOne(Object pkId) {
        return dao.queryOne(pkId);
    }

    /**
     * 本实体按主键查询；首个参数为查询字段（调用方传入的都是字段列表，如"id,errorinfo"）
     */
    @Override
    public DynamicObject queryOne(String selectProperties, Object pkId) {
        // Goes straight to BusinessDataServiceHelper for this entity, whereas queryOne(Object)
        // goes through ErOrm.
        return BusinessDataServiceHelper.loadSingle(pkId, getEntityName(), selectProperties);
    }

    @Override
    public DynamicObject queryOne(QFilter qFilter) {
        return queryOne(new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject queryOne(QFilter[] qFilters) {
        return dao.queryOne(qFilters);
    }

    @Override
    public DynamicObject queryOne(String selectProperties, QFilter qFilter) {
        return queryOne(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 本实体按条件查询一条；首个参数为查询字段
     */
    @Override
    public DynamicObject queryOne(String selectProperties, QFilter[] qFilters) {
        // Swaps to queryOne(QFilter[], String), which passes fields first to ErOrm.
        return queryOne(qFilters, selectProperties);
    }

    @Override
    public DynamicObject queryOne(QFilter qFilter, String selectProperties) {
        return queryOne(new QFilter[]{qFilter}, selectProperties);
    }

    @Override
    public DynamicObject queryOne(QFilter[] qFilters, String selectProperties) {
        return dao.queryOne(selectProperties, qFilters);
    }

    @Override
    public DynamicObject queryOne(String entityName, QFilter qFilter, String selectProperties) {
        return queryOne(entityName, new QFilter[]{qFilter}, selectProperties);
    }

    @Override
    public DynamicObject queryOne(String entityName, QFilter[] qFilters, String selectProperties) {
        // Entity-name variants skip ErOrm and load from the named entity.
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, qFilters);
    }

    @Override
    public DynamicObject[] query(QFilter qFilter) {
        return query(new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] query(QFilter[] qFilters) {
        return dao.query(qFilters);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter qFilter) {
        return query(selectProperties, new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        // Swaps to query(QFilter[], String), which passes fields first to ErOrm.
        return query(qFilters, selectProperties);
    }

    @Override
    public DynamicObject[] query(QFilter qFilter, String selectProperties) {
        return query(new QFilter[]{qFilter}, selectProperties);
    }

    @Override
    public DynamicObject[] query(QFilter[] qFilters, String selectProperties) {
        return dao.query(selectProperties, qFilters);
    }

    @Override
    public DynamicObject[] query(String entityName, QFilter qFilter, String selectProperties) {
        return query(entityName, new QFilter[]{qFilter}, selectProperties);
    }

    @Override
    public DynamicObject[] query(String entityName, QFilter[] qFilters, String selectProperties) {
        // Entity-name variants load directly from the named entity without ErOrm.
        return BusinessDataServiceHelper.load(entityName, selectProperties, qFilters);
    }

    @Override
    public DynamicObject[] query(QFilter qFilter, String selectProperties, int top) {
        return query(new QFilter[]{qFilter}, selectProperties, top);
    }

    @Override
    public DynamicObject[] query(QFilter[] qFilters, String selectProperties, int top) {
        // No order-by is passed; top caps the number of rows.
        return dao.query(selectProperties, qFilters, null, top);
    }

    @Override
    public DynamicObject[] query(String entityName, QFilter qFilter, String selectProperties, int top) {
        return query(entityName, new QFilter[]{qFilter}, selectProperties, top);
    }

    @Override
    public DynamicObject[] query(String entityName, QFilter[] qFilters, String selectProperties, int top) {
        // Same cap on rows, for the named entity with no order-by.
        return BusinessDataServiceHelper.load(entityName, selectProperties, qFilters, null, top);
    }

    /**
     * 本实体的查询；第二个参数为查询字段（调用方传入的都是字段列表）
     */
    @Override
    public DataSet queryDataSet(String algoKey, String selectProperties, QFilter[] qFilters) {
        return queryDataSet(algoKey, getEntityName(), qFilters, selectProperties);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, QFilter[] qFilters, String selectProperties) {
        // Forwards with a top of -1.
        return queryDataSet(algoKey, entityName, qFilters, selectProperties, -1);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, QFilter[] qFilters, String selectProperties, int top) {
        return QueryServiceHelper.queryDataSet(algoOf(algoKey), entityName, selectProperties, qFilters, null, top);
    }

    /**
     * querySqls：[0] 查询字段，[1] 过滤条件（QFilter或QFilter[]），[2] 排序（可无）
     */
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, Object[] querySqls) {
        // Example: {"id,billno", filter, "billno"} gives fields id,billno, one filter and order-by
        // billno; an empty array gives id, no filters and no order-by.
        String selectProperties = querySqls.length > 0 && querySqls[0] != null ? querySqls[0].toString() : "id";
        QFilter[] filters = new QFilter[0];
        if (querySqls.length > 1) {
            // Accepts either one filter or an array; any other value at index 1 leaves the filter
            // list empty.
            if (querySqls[1] instanceof QFilter[]) {
                filters = (QFilter[]) querySqls[1];
            } else if (querySqls[1] instanceof QFilter) {
                filters = new QFilter[]{(QFilter) querySqls[1]};
            }
        }
        String orderBy = querySqls.length > 2 && querySqls[2] != null ? querySqls[2].toString() : null;
        return QueryServiceHelper.queryDataSet(algoOf(algoKey), entityName, selectProperties, filters, orderBy);
    }

    @Override
    public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        // Raw SQL runs through ErOrm on the given route, with the algo key defaulted.
        return dao.queryDataSet(algoOf(algoKey), dbRoute, sql, params);
    }

    @Override
    public Row queryDataSetOne(String algoKey, String entityName, QFilter[] qFilters) {
        return firstRow(queryDataSet(algoKey, entityName, qFilters));
    }

    @Override
    public Row queryDataSetOne(String algoKey, String entityName, QFilter[] qFilters, String selectProperties) {
        return firstRow(queryDataSet(algoKey, entityName, qFilters, selectProperties));
    }

    @Override
    public Row queryDataSetOne(String algoKey, String entityName, QFilter[] qFilters, String selectProperties, int top) {
        return firstRow(queryDataSet(algoKey, entityName, qFilters, selectProperties, top));
    }

    @Override
    public Row queryDataSetOne(String algoKey, String entityName, Object[] querySqls) {
        return firstRow(queryDataSet(algoKey, entityName, querySqls));
    }

    @Override
    public Row queryDataSetOne(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return firstRow(queryDataSet(algoKey, dbRoute, sql, params));
    }

    /**
     * 把本实体满足条件的单据的属性property改为value并保存（调用方传入属性名与值，如 update("paybillstatus", "1", filter)）
     */
    @Override
    public void update(String property, Object value, QFilter qFilter) {
        // Loads full objects of this entity, sets the single property on each, and saves them
        // together in one batch.
        DynamicObject[] objs = ErOrm.load(getEntityName(), new QFilter[]{qFilter});
        List<DynamicObject> changed = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            obj.set(property, value);
            changed.add(obj);
        }
        // Skips the save call when no bill matched.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public boolean isExist(Object pkId) {
        // Checks existence of the primary key in this entity.
        return QueryServiceHelper.exists(getEntityName(), pkId);
    }

    @Override
    public boolean isExist(QFilter qFilter) {
        return isExist(new QFilter[]{qFilter});
    }

    @Override
    public boolean isExist(QFilter[] qFilters) {
        return dao.isExist(qFilters);
    }

    @Override
    public DynamicObject getEmptyDynamicObject() {
        return dao.generateEmptyDynamicObject();
    }

    @Override
    public Object saveOne(DynamicObject dataObject) {
        return dao.saveOne(dataObject);
    }

    @Override
    public Object[] save(DynamicObject[] dataObjects) {
        return dao.save(dataObjects);
    }

    private static String algoOf(String algoKey) {
        // Lets every DataSet query work with a null algo key.
        return algoKey == null ? ALGO_KEY : algoKey;
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs == null || objs.length == 0 ? null : objs[0];
    }

    /**
     * 第一行（读完后关闭数据集），没有数据时为null
     */
    private static Row firstRow(DataSet ds) {
        // try-with-resources closes the DataSet even if reading throws; only the first row is
        // read.
        try (DataSet rows = ds) {
            return rows.hasNext() ? rows.next() : null;
        }
    }
}

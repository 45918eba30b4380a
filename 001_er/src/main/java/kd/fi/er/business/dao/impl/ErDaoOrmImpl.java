package kd.fi.er.business.dao.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    private static final String ALGO_KEY = "kd.fi.er.business.dao.impl.ErDaoOrmImpl";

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
        return String.join(",", properties);
    }

    /**
     * 基础资料字段保存内码的属性名
     */
    protected String id(String property) {
        return property + "_id";
    }

    @Override
    public DynamicObject queryOne(Object pkId) {
        return dao.queryOne(pkId);
    }

    @Override
    public DynamicObject queryOne(String entityName, Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, entityName);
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
    public DynamicObject queryOne(String entityName, QFilter qFilter) {
        return queryOne(entityName, new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject queryOne(String entityName, QFilter[] qFilters) {
        return first(ErOrm.load(entityName, qFilters));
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
    public DynamicObject[] query(String entityName, QFilter qFilter) {
        return query(entityName, new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] query(String entityName, QFilter[] qFilters) {
        return ErOrm.load(entityName, qFilters);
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
        return BusinessDataServiceHelper.load(entityName, selectProperties, qFilters);
    }

    @Override
    public DynamicObject[] query(QFilter qFilter, String selectProperties, int top) {
        return query(new QFilter[]{qFilter}, selectProperties, top);
    }

    @Override
    public DynamicObject[] query(QFilter[] qFilters, String selectProperties, int top) {
        return dao.query(selectProperties, qFilters, null, top);
    }

    @Override
    public DynamicObject[] query(String entityName, QFilter qFilter, String selectProperties, int top) {
        return query(entityName, new QFilter[]{qFilter}, selectProperties, top);
    }

    @Override
    public DynamicObject[] query(String entityName, QFilter[] qFilters, String selectProperties, int top) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, qFilters, null, top);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, QFilter[] qFilters) {
        return queryDataSet(algoKey, entityName, qFilters, "id");
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, QFilter[] qFilters, String selectProperties) {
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
        String selectProperties = querySqls.length > 0 && querySqls[0] != null ? querySqls[0].toString() : "id";
        QFilter[] filters = new QFilter[0];
        if (querySqls.length > 1) {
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
     * value为 属性名 -> 值 的Map，写到每个满足条件的单据上并保存
     */
    @Override
    public void update(String entityName, Object value, QFilter qFilter) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("update takes a map of property values");
        }
        Map<?, ?> values = (Map<?, ?>) value;
        DynamicObject[] objs = ErOrm.load(entityName, new QFilter[]{qFilter});
        List<DynamicObject> changed = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                obj.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            changed.add(obj);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public boolean isExist(Object pkId) {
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
        return algoKey == null ? ALGO_KEY : algoKey;
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs == null || objs.length == 0 ? null : objs[0];
    }

    /**
     * 第一行（读完后关闭数据集），没有数据时为null
     */
    private static Row firstRow(DataSet ds) {
        try (DataSet rows = ds) {
            return rows.hasNext() ? rows.next() : null;
        }
    }
}

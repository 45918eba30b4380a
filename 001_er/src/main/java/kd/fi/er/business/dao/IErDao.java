/*
 * Declares data access operations: reading entity records as DynamicObject values, reading query
 * results as a DataSet or a single Row, updating, checking existence, creating an empty record and
 * saving. Read overloads combine an optional entity name, one filter or an array of filters, a
 * property list and a top limit. Overloads that take no entity name leave the choice of entity to
 * the implementing class.
 */
package kd.fi.er.business.dao;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public interface IErDao {

    @Deprecated
    @SdkDeprecated
    DynamicObject queryOne(Object pkId);

    @Deprecated
    @SdkDeprecated
    DynamicObject queryOne(String entityName, Object pkId);

    @Deprecated
    @SdkDeprecated
    DynamicObject queryOne(QFilter qFilter);

    @Deprecated
    DynamicObject queryOne(QFilter[] qFilters);

    @Deprecated
    DynamicObject queryOne(String entityName, QFilter qFilter);

    @Deprecated
    DynamicObject queryOne(String entityName, QFilter[] qFilters);

    @Deprecated
    DynamicObject queryOne(QFilter qFilter, String selectProperties);

    @Deprecated
    DynamicObject queryOne(QFilter[] qFilters, String selectProperties);

    @Deprecated
    DynamicObject queryOne(String entityName, QFilter qFilter, String selectProperties);

    @Deprecated
    DynamicObject queryOne(String entityName, QFilter[] qFilters, String selectProperties);

    @Deprecated
    @SdkDeprecated
    DynamicObject[] query(QFilter qFilter);

    @Deprecated
    DynamicObject[] query(QFilter[] qFilters);

    @Deprecated
    @SdkDeprecated
    DynamicObject[] query(String entityName, QFilter qFilter);

    @Deprecated
    @SdkDeprecated
    DynamicObject[] query(String entityName, QFilter[] qFilters);

    @Deprecated
    DynamicObject[] query(QFilter qFilter, String selectProperties);

    @Deprecated
    DynamicObject[] query(QFilter[] qFilters, String selectProperties);

    @Deprecated
    DynamicObject[] query(String entityName, QFilter qFilter, String selectProperties);

    @Deprecated
    DynamicObject[] query(String entityName, QFilter[] qFilters, String selectProperties);

    @Deprecated
    DynamicObject[] query(QFilter qFilter, String selectProperties, int top);

    @Deprecated
    DynamicObject[] query(QFilter[] qFilters, String selectProperties, int top);

    @Deprecated
    DynamicObject[] query(String entityName, QFilter qFilter, String selectProperties, int top);

    @Deprecated
    DynamicObject[] query(String entityName, QFilter[] qFilters, String selectProperties, int top);

    /**
     * Every DataSet query takes an algoKey. The overloads differ in what selects the data:
     * filters, prebuilt query arguments, or a raw SQL string with a database route and parameters.
     */
    @SdkDeprecated
    DataSet queryDataSet(String algoKey, String entityName, QFilter[] qFilters);

    DataSet queryDataSet(String algoKey, String entityName, QFilter[] qFilters, String selectProperties);

    DataSet queryDataSet(String algoKey, String entityName, QFilter[] qFilters, String selectProperties, int top);

    DataSet queryDataSet(String algoKey, String entityName, Object[] querySqls);

    DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params);

    /**
     * Takes the same inputs as the matching queryDataSet overload but returns a single Row.
     */
    Row queryDataSetOne(String algoKey, String entityName, QFilter[] qFilters);

    Row queryDataSetOne(String algoKey, String entityName, QFilter[] qFilters, String selectProperties);

    Row queryDataSetOne(String algoKey, String entityName, QFilter[] qFilters, String selectProperties, int top);

    Row queryDataSetOne(String algoKey, String entityName, Object[] querySqls);

    Row queryDataSetOne(String algoKey, DBRoute dbRoute, String sql, Object[] params);

    /**
     * Takes one value and one filter for the named entity; the signature names no field for the
     * value.
     */
    void update(String entityName, Object value, QFilter qFilter);

    /**
     * Existence can be tested by primary key, by one filter or by several filters.
     */
    boolean isExist(Object pkId);

    boolean isExist(QFilter qFilter);

    boolean isExist(QFilter[] qFilters);

    DynamicObject getEmptyDynamicObject();

    /**
     * saveOne returns one Object for a single record and save returns an array for a batch; what
     * those values hold is left to the implementation.
     */
    @SdkDeprecated
    Object saveOne(DynamicObject dataObject);

    Object[] save(DynamicObject[] dataObjects);

}

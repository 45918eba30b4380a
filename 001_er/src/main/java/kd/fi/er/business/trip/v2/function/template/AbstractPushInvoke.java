/*
 * Loads records of a configured entity page by page, turns them into a JSON request, sends it over
 * HTTP and prunes the JSON it gets back. The mapping row held in params under "fieldmap" drives
 * every step. querycriteria builds a QFilter from the enabled query rows and caches the filter,
 * the entity id and the paging values in concurrentHashMap, so that each later call only moves on
 * one page. fieldmapping flattens the loaded objects into keyed values and converts them to nested
 * JSON; batpush sends that JSON by the configured method; ignoreex removes entries that match the
 * exclusion rows. Failures are recorded on tripSyncLogParam by setting status "B" and a message,
 * and methods usually return null instead of throwing.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 推送公共类
 */
public abstract class AbstractPushInvoke<T> extends LogInvoke {

    private static Log logger = LogFactory.getLog(AbstractPushInvoke.class);

    /**
     * Paging state shared across calls of querycriteria, under the keys function, qall, pageIndex
     * and pageSize. A caller may preset "orderby". A pageIndex entry marks the filter as already
     * built, so only the first call reads the query rows.
     */
    public Map<String, Object> concurrentHashMap = new ConcurrentHashMap<String, Object>();

    /**
     * Returns one page of DynamicObject[] or null. The first call builds qall from the enabled
     * query rows and caches it. Each later call reuses qall and increments the cached pageIndex,
     * so successive calls read pages 0, 1, 2 and so on until an empty page returns null.
     */
    public Object querycriteria() {
        String function = null;
        // 默认条件 1=1
        QFilter qall = new QFilter("1", "=", 1);
        // Defaults used when neither the cache nor any query row gives paging values: first page,
        // 10 rows.
        Integer pageSize = 10;
        Integer pageIndex = 0;
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // The sort order defaults to id. A fixed order keeps pages from overlapping between calls.
        String orderby = "id";
        if (null != concurrentHashMap.get("orderby")) {
            orderby = concurrentHashMap.get("orderby").toString();
        }
        // Without a mapping the result is null with status "B", the same return value as "no
        // data", so callers have to check the status to tell the two apart.
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return null;
        }
        String number = fieldmapping.getString("number");
        // 分页查询条件，如果是分页查询则无需重新获取条件
        if (null != concurrentHashMap.get("pageIndex")) {
            // The cached index is advanced before loading. If the first call stored 0, the second
            // call loads page 1 and stores 1, so the third call loads page 2.
            pageIndex = Integer.parseInt(concurrentHashMap.getOrDefault("pageIndex", "-1").toString()) + 1;
            concurrentHashMap.put("pageIndex", pageIndex);
            pageSize = Integer.parseInt(concurrentHashMap.getOrDefault("pageSize", "10").toString());
            function = concurrentHashMap.getOrDefault("function", "").toString();
            // Reuses the filter built on the first call, so query rows are not evaluated again and
            // query plugins are not invoked again.
            qall = (QFilter) concurrentHashMap.getOrDefault("qall", new QFilter("1", "=", 1));
        } else {
            DynamicObjectCollection queryentry = fieldmapping.getDynamicObjectCollection("queryentry");
            if (null == queryentry) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。", "AbstractPushInvoke_02", "fi-er-business", number));
                return null;
            }
            // 梳理查询数据的内容：主题、查询类型、传入参数
            DynamicObject dfunction = fieldmapping.getDynamicObject("function");
            if (null == dfunction) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business", number));
                return null;
            }
            // The entity id is used both for the metadata lookup below and as the entity name
            // passed to ErOrm.load.
            function = dfunction.getString("id");
            // 根据对接功能获取数据实体类型
            MainEntityType type = MetadataServiceHelper.getDataEntityType(function);
            // 循环查询条件组装
            // 括号过滤条件
            Map<String, QFilter> bracketMap = new HashMap<>(queryentry.size());
            // 括号外的关联关系
            Map<String, String> andMap = new HashMap<>(queryentry.size());
            // 括号内的关联关系
            Map<String, String> iandMap = new HashMap<>(queryentry.size());
            // Counts opened brackets. Each "(" starts a new group stored under i + "bracket".
            int i = 0;
            for (DynamicObject dynamicObject : queryentry) {
                // Only rows whose querystatus is "1" take part. Disabled paging rows are ignored
                // as well.
                String querystatus = dynamicObject.getString("querystatus");
                if (StringUtils.equals("1", querystatus)) {
                    // 查询条件
                    String querycondition = dynamicObject.getString("querycondition");
                    // 查询字段
                    String queryfield = dynamicObject.getString("queryfield");
                    // 括号（操作
                    String queryleftbracket = dynamicObject.getString("queryleftbracket");
                    // 括号）操作
                    String queryrightbracket = dynamicObject.getString("queryrightbracket");
                    // 查询逻辑
                    String querylogic = dynamicObject.getString("querylogic");
                    // 查询值
                    String queryvalue = dynamicObject.getString("queryvalue");
                    // 关联操作
                    String logic = andMap.getOrDefault("andor", "and");
                    // The connector for a row is the querylogic of the previous enabled row, and
                    // the first row uses "and". With rows A (logic "or") then B (logic "and"), B
                    // is joined with "or" and "and" waits for the next row.
                    andMap.put("andor", querylogic);
                    // 分页条件过滤,每页记录数量和当前页，不作为查询条件
                    if (queryfield.equals("pageIndex")) {
                        // Paging rows set the page values and are not turned into filters. A
                        // non-numeric queryvalue makes parseInt throw NumberFormatException.
                        pageIndex = Integer.parseInt(queryvalue);
                        concurrentHashMap.put("pageIndex", pageIndex);
                        continue;
                    } else if (queryfield.equals("pageSize")) {
                        pageSize = Integer.parseInt(queryvalue);
                        concurrentHashMap.put("pageSize", queryfield);
                        continue;
                    }

                    // The filter is built before bracket handling, so a row that opens a group
                    // also supplies that group's first condition.
                    QFilter q = buildQFilter(queryfield, querycondition, dynamicObject, type);


                    // A "(" row seeds a new group with its own filter and stores the connector
                    // that will later join the whole group to qall. The continue keeps it out of
                    // qall, and a ")" on the same row is not examined.
                    if (queryleftbracket != null && !queryleftbracket.isEmpty() && queryleftbracket.equals("(")) {
                        i++;
                        bracketMap.put(i + "bracket", q);
                        iandMap.put(i + "andor", logic);
                        continue;
                    }
                    // 括号内的查询条件
                    if (null != bracketMap.get(i + "bracket")) {
                        // While a group is open, each row is joined into the group filter with its
                        // connector instead of into qall.
                        QFilter bracket = bracketMap.get(i + "bracket");
                        bracket = andorQuery(bracket, logic, q);
                        bracketMap.put(i + "bracket", bracket);
                    }

                    // 括号内查询条件处理处理完毕,放入查询条件，
                    if (queryrightbracket != null && !queryrightbracket.isEmpty() && queryrightbracket.equals(")")) {
                        // A ")" row joins the finished group to qall as one filter, using the
                        // connector saved when the group opened. Rows A, (B or C) give qall = 1=1
                        // and A and the group B or C.
                        QFilter bracket = bracketMap.get(i + "bracket");
                        // 将括号内的查询条件放入总的查询条件里面
                        qall = andorQuery(qall, iandMap.get(i + "andor"), bracket);
                        // Clearing removes every group, so the lookup below finds nothing and
                        // later rows go straight to qall until another "(" appears.
                        bracketMap.clear();
                        continue;
                    }

                    // 当前有括号，则停止查询条件拼接操作，进行下一轮查询条件拼接
                    if (null != bracketMap.get(i + "bracket")) {
                        // Rows inside a group that is still open stop here, so they are not also
                        // added to qall.
                        continue;
                    }
                    // A row outside any group is joined directly to the overall filter.
                    qall = andorQuery(qall, logic, q);
                }
            }
            if (params.get("qall") != null){
                // A filter passed in params under "qall" replaces everything built from the rows.
                // Paging values taken from the rows still apply.
                qall =(QFilter) params.get("qall");
            }
            // Cached so that later calls take the paging branch and skip rebuilding.
            concurrentHashMap.put("function", function);
            concurrentHashMap.put("qall", qall);
            concurrentHashMap.put("pageIndex", pageIndex);
            concurrentHashMap.put("pageSize", pageSize);
        }
        // 查询数据集合
        DynamicObject[] datas = ErOrm.load("kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke.querycriteria", function, new QFilter[]{qall},
                orderby, pageIndex, pageSize);
        // A null or empty result falls through and returns null, which tells the caller to stop
        // paging.
        if (null != datas && datas.length != 0) {
            return datas;
        }
        // An empty first page means the conditions matched nothing, so a message is recorded but
        // the status is not set to "B". An empty later page only means paging has ended.
        if (0 == pageIndex) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅字段映射“%s”，根据查询条件，查询金蝶云·星瀚对接功能，未查询到数据。", "AbstractPushInvoke_04", "fi-er-business"), number, function));
        } else {
            // 非首页未查到数据时清空日志信息
            tripSyncLogParam.setMessage("");
        }
        return null;
    }

    /**
     * 构建查询条件
     *
     * @param queryfield     查询字段
     * @param querycondition 查询条件
     * @param dynamicObject  查询条件分录
     * @param type           实体类型
     * @return 查询条件
     */
    private QFilter buildQFilter(String queryfield, String querycondition, DynamicObject dynamicObject, MainEntityType type) {
        // 查询字段补上子字段，适配辅助资料的情况
        queryfield = TripCommonUtil.isMulBasedataProp(type, queryfield);
        // 查询值
        Object queryValue = setQueryValue(dynamicObject, type);

        // buildValue turns "is null" into QEmptyValue for most types, so the operator becomes "="
        // against the empty value. For a text field with condition "is null", the filter becomes
        // field = empty value. For a DateTimeProp the marker string comes back unchanged, so the
        // original condition is kept.
        if (!queryValue.toString().contains("is null") && querycondition.contains("is null")) {
            querycondition = "=";
        }
        if (!queryValue.toString().contains("is not null") && querycondition.contains("is not null")) {
            querycondition = "!=";
        }
        // queryfield here is the name adjusted by isMulBasedataProp, which matches the name
        // setQueryValue used to resolve the property type.
        return new QFilter(queryfield, querycondition, queryValue);
    }

    /**
     * 根据属性类型，处理值
     *
     * @param queryValue 值
     * @param property   属性
     * @return 处理后的值
     */
    private Object buildValue(Object queryValue, DynamicProperty property) {
        // Converts a text value to the Java type the property compares against. The markers "is
        // null" and "is not null" become QEmptyValue for every listed type except DateTimeProp. A
        // null property fails every instanceof test and falls through to the raw value.
        if (property instanceof TextProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            }
            return queryValue;
        }
        if (property instanceof DecimalProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            }
            // An empty or non-numeric text makes the BigDecimal constructor throw
            // NumberFormatException.
            return new BigDecimal(queryValue.toString());
        }
        if (property instanceof LongProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            }
            // An empty text becomes 0, so "" gives 0L and "12" gives 12L. Other non-numeric text
            // throws NumberFormatException.
            return Long.parseLong(queryValue.toString().isEmpty() ? "0" : queryValue.toString());
        }
        if (property instanceof BooleanProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            }
            // Only "true" or "1" yield true. Any other text, such as "yes" or "", yields false.
            if (queryValue.toString().equals("true") || queryValue.toString().equals("1")) {
                return true;
            } else {
                return false;
            }
        }
        if (property instanceof ComboProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            }
            return queryValue;
        }
        if (property instanceof DateTimeProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                // The marker is returned as a string so that buildQFilter keeps the original null
                // operator for date fields.
                return queryValue;
            }
            return DateUtils.dateFomat(queryValue.toString(), "yyyy-MM-dd HH:mm:ss");
        }
        if (property instanceof BasedataProp) {
            if ("is null".equals(queryValue) || "is not null".equals(queryValue)) {
                return QEmptyValue.value;
            }
            // Base data is compared by its long id. Unlike LongProp there is no empty-to-zero
            // fallback, so "" throws NumberFormatException.
            return Long.parseLong(queryValue.toString());
        }
        // Property types not listed above, and a null property, receive the value unchanged.
        return queryValue;
    }

    /**
     * 与或操作
     *
     * @param fq    原查询条件
     * @param logic 与或（and，or）
     * @param q     当前查询条件
     * @return 处理过的查询条件
     */
    private QFilter andorQuery(QFilter fq, String logic, QFilter q) {
        // With no existing filter, the new condition becomes the base filter as it is.
        if (null == fq) {
            fq = q;
            return fq;
        }
        // Only the exact text "or" selects OR. Null, "and", "OR" or any other text combines with
        // AND.
        if ("or".equals(logic)) {
            fq.or(q);
        } else {
            fq.and(q);
        }
        // Returns fq itself. The and/or result is not assigned, so the combination depends on fq
        // being changed by the call.
        return fq;
    }

    /**
     * 根据查询条件映射组装值
     *
     * @param dynamicObject 查询条件分录
     * @param type          实体类型
     * @return 查询值
     */
    private Object setQueryValue(DynamicObject dynamicObject, DynamicObjectType type) {
        // 查询可扩展组件（扩展）
        String querypluginvalueext = dynamicObject.getString("querypluginvalueext");
        // 查询可扩展组件
        String querypluginvalue = dynamicObject.getString("querypluginvalue");
        // 查询值
        String queryvalue = dynamicObject.getString("queryvalue");
        // 查询条件
        String querycondition = dynamicObject.getString("querycondition");
        // 查询字段
        String queryfield = dynamicObject.getString("queryfield");
        // 查询字段补上子字段，适配辅助资料的情况
        queryfield = TripCommonUtil.isMulBasedataProp(type, queryfield);
        // 获取查询字段的属性类型
        DynamicProperty dataTye = TripCommonUtil.getDataTye(type, queryfield);
        // A non-empty extension plugin takes precedence over the base plugin.
        if (null != querypluginvalueext && !querypluginvalueext.isEmpty()) {
            querypluginvalue = querypluginvalueext;
        }
        // Plugin path: the plugin named in the row computes the value. It receives the row, the
        // adjusted field, the static value and params, plus whatever the subclass adds in
        // setQueryMap.
        if (null != querypluginvalue && !querypluginvalue.isEmpty()) {
            // 查询条件参数，实现动态查询条件内容
            Map<String, Object> map = new HashMap<>(8);
            map.put("fieldmap", dynamicObject);
            map.put("billfield", queryfield);
            map.put("billvalue", queryvalue);
            map.put("params", params);
            // 由子类补充查询参数
            setQueryMap(map);
            // 查询值，实现动态查询条件内容
            Object object = TripClassUtil.invokeClass(querypluginvalue, queryfield, map, tripSyncLogParam);
            // A plugin reports failure by setting status "B". This becomes an exception that
            // aborts the whole querycriteria call.
            if (tripSyncLogParam.getStatus().equals("B")) {
                throw new KDBizException(ResManager.loadKDString("商旅字段映射[%s],查询条件-字段映射存在业务异常：", "AbstractPushInvoke_06", "fi-er-business", tripSyncLogParam.getMessage()));
            }
            // An "in" condition with a String result is split on commas and each part is
            // converted. For a LongProp, "1,2,3" gives [1L, 2L, 3L]. Any other result type is used
            // as returned.
            if ("in".equals(querycondition) && object instanceof String) {
                String[] qvs = object.toString().split(",");
                List<Object> ls = new ArrayList<>(qvs.length);
                for (String qv : qvs) {
                    ls.add(buildValue(qv, dataTye));
                }
                return ls;
            } else {
                return object;
            }
        } else {
            if ("in".equals(querycondition)) {
                // Static path: an "in" value is split the same way. An empty queryvalue gives one
                // empty element, and for a LongProp that becomes 0L.
                String[] qvs = queryvalue.split(",");
                List<Object> ls = new ArrayList<>(qvs.length);
                for (String qv : qvs) {
                    ls.add(buildValue(qv, dataTye));
                }
                return ls;
            } else if ("is null".equals(querycondition) || "is not null".equals(querycondition)) {
                // For null conditions the condition text itself is passed as the value, so
                // buildValue can turn it into its marker form.
                return buildValue(querycondition, dataTye);
            }
            return buildValue(queryvalue, dataTye);
        }
    }

    /**
     * 字段映射
     *
     * @return 映射后的json
     */
    @SuppressWarnings("unchecked")
    public Object fieldmapping(Object datas) {
        // Returns null when checkFieldmap, the shared check outside this class, rejects the data
        // or the mapping.
        if (!checkFieldmap(datas, tripSyncLogParam, params)) {
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        DynamicObject dfunction = fieldmapping.getDynamicObject("function");
        String function = dfunction.getString("id");
        // 根据对接功能获取数据实体类型
        MainEntityType type = EntityMetadataCache.getDataEntityType(function);

        String primarykey = "";
        String sprimarykeykey = "";
        // Finds the primary key among the enabled mapping rows. If several rows are flagged, the
        // last one wins. Its source field later decides whether records come from entry rows.
        for (DynamicObject dynamicObject : fieldmapentry) {
            // 是否启用
            String mapstatus = dynamicObject.getString("mapstatus");
            if (!StringUtils.equals("1", mapstatus)) {
                continue;
            }
            String field = dynamicObject.getString("maptargetfield");
            Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
            if (mapprimarykey) {
                primarykey = field;
                sprimarykeykey = dynamicObject.getString("mapsourcefield");
            }
        }
        // 非常重要的参数，后续取业务数据需要用到
        if (StringUtils.isEmpty(primarykey)) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // 最后一个key，在后续赋值时给到map赋值
        String lastkey = "";
        // 传入主键主键，去掉有[]的 取出 考虑多单据情况的映射
        String pkey = JsonHelper.getZeroKey(primarykey);
        // 若传入主键有正则式，就不处理主键，否则就根据主键处理最后的key
        if (pkey.contains("]")) {
            // Keeps the target path up to and including the last ".[". For "items.[0].id",
            // lastIndexOf(".[") is 5 and substring(0, 7) gives "items.[". A key without "]" leaves
            // lastkey empty.
            lastkey = pkey.substring(0, pkey.lastIndexOf(".[") + 2);
        }

        // 分录取数据
        String entryname = sprimarykeykey.split("\\.")[0];
        DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
        // A LinkedHashMap keeps the flat keys in insertion order until they are converted to
        // nested JSON at the end.
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        // 循环处理数据，考虑分录
        int i = 0;
        // Collects bill numbers across all bills. setLogBillNo rewrites the log's billno after
        // each bill with the running list.
        StringBuilder bB=new StringBuilder();
        for (DynamicObject bill : dynamicObjects) {
            setLogBillNo(bB,bill);
            // 若主键有分录的内容，那就取分录
            if (type.getProperties().containsKey(entryname) && bill.get(entryname) instanceof DynamicObjectCollection) {
                int j = bill.getDynamicObjectCollection(entryname).size();
                for (int z = 0; z < j; z++) {
                    // 因为单据之间和分录之间是矩阵操作了，因此，分录数量需要临时处理分录
                    filedmapping(fieldmapping, fieldmapentry, lastkey, ret, z, bill, Boolean.TRUE);
                }
            } else {
                // 无分录，就死按数据操作
                filedmapping(fieldmapping, fieldmapentry, lastkey, ret, i, bill, Boolean.FALSE);
            }
            // The bill counter is only used as the position in the branch without entries.
            i++;
        }
        // Turns the flat path keys into the nested JSON that batpush later sends.
        return JsonHelper.newConvertMapToJson(ret);
    }



    private void filedmapping(DynamicObject fieldmapping, DynamicObjectCollection fieldmapentry, String lastkey, Map<String, Object> ret, int i, DynamicObject bill, Boolean isMoreKey) {
        // Each enabled mapping row is written under a key built by JsonHelper.getKey from lastkey,
        // the position and the target field, so one row can yield one value per record.
        for (DynamicObject fieldmap : fieldmapentry) {
            // 目标字段
            String field = fieldmap.getString("maptargetfield");
            String key = field;
            key = JsonHelper.getKey(lastkey, i, key);
            // 是否启用
            String mapstatus = fieldmap.getString("mapstatus");
            if (!mapstatus.equals("1")) {
                continue;
            }
            buildJsonMap(fieldmapping, key, ret, i, bill, fieldmap, isMoreKey);
        }
    }

    /**
     * 设置日志的单据编号；
     *
     * @param bill bill
     */
    private void setLogBillNo(StringBuilder bB,DynamicObject bill) {
        // Bills with billno, and other entities with number, contribute those values. For
        // bos_org_structure the number of the linked org is used instead. Two bills "A1" and "A2"
        // leave billno "A1,A2" after the trailing comma is cut.
        if (bill.getDataEntityType().getProperties().containsKey("billno")) {
            bB.append(bill.getString("billno"));
            bB.append(",");
        }
        String entityName = bill.getDataEntityType().getName();
        if (bill.getDataEntityType().getProperties().containsKey("number") && !"bos_org_structure".equals(entityName)) {
            bB.append(bill.getString("number"));
            bB.append(",");
        }
        if ("bos_org_structure".equals(entityName) && bill.getDynamicObject("org") != null) {
            bB.append(bill.getDynamicObject("org").getString("number"));
            bB.append(",");
        }
        String billnos=bB.toString();
        if (null != billnos && billnos.length() > 0) {
            tripSyncLogParam.setBillno(billnos.substring(0, billnos.length() - 1));
        }
    }

    /**
     * 添加到MAP
     *
     * @param fieldmapping 头字段映射
     * @param key          key el表达式
     * @param ret          json MAP结构
     * @param i            当前分录位置
     * @param bill         当前单据
     * @param fieldmap     字段映射
     * @param isMoreKey    是否是多单据对多分录情况
     */
    private void buildJsonMap(DynamicObject fieldmapping, String key, Map<String, Object> ret, int i, DynamicObject bill, DynamicObject fieldmap, Boolean isMoreKey) {
        // 映射类型 1-实体 2-固定值 3-单据 4-插件 5-按编码获取
        String maptype = fieldmap.getString("maptype");
        // 单据字段
        String mapdesign = fieldmap.getString("mapdesign");
        // 方案字段
        String mapsourcefield = fieldmap.getString("mapsourcefield");
        // 目标字段
        String maptargetfield = fieldmap.getString("maptargetfield");


        // If any of the three extension fields is non-empty, all three base values are replaced by
        // the extension values, even the empty ones. maptargetfield is never replaced.
        if ((null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty()) || (null != fieldmap.getString("mapdesignext") && !fieldmap.getString("mapdesignext").isEmpty()) || (null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext").isEmpty())) {
            // 映射类型 1-实体 2-固定值 3-单据 4-插件 5-按编码获取
            maptype = fieldmap.getString("maptypeext");
            // 单据字段
            mapdesign = fieldmap.getString("mapdesignext");
            // 方案字段
            mapsourcefield = fieldmap.getString("mapsourcefieldext");
        }

        switch (maptype) {
            case "1":
                // 1-实体
                Object expressionValue = TripCommonUtil.getDValueByfield(bill, mapsourcefield);
                // An array value comes from a field inside an entry. With isMoreKey true, element
                // i goes to this key. Otherwise the whole array is written, except that a
                // localized element at i, when present, is reduced to its text.
                if (expressionValue instanceof Object[]) {
                    Object[] os = (Object[]) expressionValue;
                    if (i < os.length && os[i] instanceof OrmLocaleValue) {
                        ret.put(key, ((OrmLocaleValue) os[i]).getLocaleValue());
                    } else {
                        if (isMoreKey) {
                            ret.put(key, os[i]);
                        } else {
                            ret.put(key, os);
                        }
                    }
                } else if (expressionValue instanceof OrmLocaleValue) {
                    ret.put(key, ((OrmLocaleValue) expressionValue).getLocaleValue());
                } else if (expressionValue instanceof BigDecimal && ((BigDecimal) expressionValue).compareTo(BigDecimal.ZERO) == 0) {
                    // 金额为0时统一放入BigDecimal.ZERO
                    ret.put(key, BigDecimal.ZERO);
                } else {
                    ret.put(key, expressionValue);
                }
                break;
            case "2":
                // 2-固定值
                ret.put(key, mapdesign);
                break;
            case "3":
                // 3-单据
                Object expressionValue1 = TripCommonUtil.getDValueByfield(bill, mapdesign);
                // Type 3 reads the path held in mapdesign instead of mapsourcefield. Null, or a
                // value whose text is "null", leaves the key out entirely.
                if (null != expressionValue1 && !expressionValue1.toString().equals("null")) {
                    ret.put(key, expressionValue1);
                }
                break;
            case "4":
                // 4-插件
                Map<String, Object> map = new HashMap<>(8);
                map.put("bill", bill);
                map.put("fieldmap", fieldmap);
                // 单据值
                map.put("billfield", mapsourcefield);
                // 转换目标
                map.put("jsonfield", maptargetfield);
                map.put("params", this.params);
                // billValue follows the same array and localized-text rules as type 1, but a zero
                // amount is not normalized.
                if (StringUtils.isNotEmpty(mapsourcefield)) {
                    Object billValue = "";
                    Object expressionValue2 = TripCommonUtil.getDValueByfield(bill, mapsourcefield);
                    if (expressionValue2 instanceof Object[]) {
                        Object[] os = (Object[]) expressionValue2;
                        if (i < os.length && os[i] instanceof OrmLocaleValue) {
                            billValue = ((OrmLocaleValue) os[i]).getLocaleValue();
                        } else {
                            if (isMoreKey) {
                                billValue = os[i];
                            } else {
                                billValue = os;
                            }
                        }
                    } else if (expressionValue2 instanceof OrmLocaleValue) {
                        billValue = ((OrmLocaleValue) expressionValue2).getLocaleValue();
                    } else {
                        billValue = expressionValue2;
                    }
                    map.put("billValue", billValue);
                }
                map.put("context", ret);
                Object object = TripClassUtil.invokeClass(mapdesign, maptargetfield, map, tripSyncLogParam);
                // Any status other than "A" after the plugin call throws. This is stricter than
                // the query plugin check, which only looks for "B".
                if (!tripSyncLogParam.getStatus().equals("A")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s%3$s商旅字段映射[%4$s],查询条件-字段映射存在业务异常。", "AbstractPushInvoke_03", "fi-er-business"), fieldmapping.getString("number"), ",", maptargetfield, tripSyncLogParam.getMessage()));
                }
                // A null plugin result leaves the key unset instead of writing null.
                if (null != object) {
                    ret.put(key, object);
                }
                break;
            case "5":
                // 字段映射值是，根据获取的编码获取对应名称
                // 返回json ：{"success": true,"message": "string","result": 0,"data": { }}
                String targetfield = key;
                // Only the last segment of the key is looked up in the response. For key
                // "a.[0].name" the field read is "name".
                if (!key.isEmpty() && key.contains(".")) {
                    String[] fields = key.split("\\.");
                    targetfield = fields[fields.length - 1];
                }
                // 字段映射指定编码，调用指定功能
                Map<String, Object> params = new HashMap<>();
                // 获取接口数据
                Object list = TripCommonUtil.invoke(fieldmapping.getDynamicObject("server").getString("number"), null, null, mapdesign, params);
                if (null != list && list instanceof List) {
                    List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                    Map<String, Object> result = ls.get(0);
                    // 检查返回结果
                    if (null != result && (Boolean) result.getOrDefault("success", Boolean.FALSE)) {
                        Map<String, Object> re = result;
                        Object success = re.get("success");
                        Object data = re.get("data");
                        if (null != success && success instanceof Boolean && null != data) {
                            JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
                            if (jsona.isEmpty()) {
                                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s%5$s", "AbstractPullInvoke_00", "fi-er-business"), fieldmapping.getString("number"), ",", maptargetfield, " :jsona:", null == jsona ? "" : JSON.toJSONString(jsona)));
                                tripSyncLogParam.setStatus("B");
                                // The break leaves the switch with the key unset and status "B".
                                // Mapping goes on with the remaining rows; nothing is thrown.
                                break;
                            }
                            JSONObject json = jsona.getJSONObject(0);
                            // 返回结果处理
                            if (null == json.getString(targetfield) || json.getString(targetfield).isEmpty()) {
                                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s%5$s", "AbstractPullInvoke_00", "fi-er-business"), fieldmapping.getString("number"), ",", maptargetfield, " :json:", null == json ? "" : JSON.toJSONString(json)));
                                tripSyncLogParam.setStatus("B");
                                break;
                            }
                            ret.put(key, json.getString(targetfield));
                        } else {
                            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s%5$s", "AbstractPullInvoke_00", "fi-er-business"), fieldmapping.getString("number"), ",", maptargetfield, " :result:", null == result ? "" : JSON.toJSONString(result)));
                            tripSyncLogParam.setStatus("B");
                        }
                    } else {
                        tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s", "AbstractPullInvoke_30", "fi-er-business"), fieldmapping.getString("number"), ",", maptargetfield, null == ls ? "" : JSON.toJSONString(ls)));
                        tripSyncLogParam.setStatus("B");
                    }
                } else {
                    logger.info("商旅集成,方案返回数据异常");
                    tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s%2$s%3$s商旅字段映射按编码获取异常%4$s", "AbstractPullInvoke_30", "fi-er-business"), fieldmapping.getString("number"), ",", maptargetfield, null == list ? "" : JSON.toJSONString(list)));
                    tripSyncLogParam.setStatus("B");
                }
                break;
            default:
                break;

        }
    }

    /**
     * 对接功能
     *
     * @return 对接结果
     */
    @SuppressWarnings({"rawtypes", "unused"})
    public Object batpush(Object o) {
        // The request body is logged before any check, so a null request is logged as an empty
        // string.
        tripSyncLogParam.setRequestdata(null == o ? "" : JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat));
        JSONObject backJson = new JSONObject();
        if (null == o) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("请求参数为空。", "AbstractPullInvoke_10", "fi-er-business"));
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // 字段映射 异常拦截
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
            return null;
        }
        String number = fieldmapping.getString("number");
        // 方法
        String method = fieldmapping.getString("method");
        // 方法 异常拦截
        if (null == method || method.isEmpty()) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，数据为空，无法映射。", "AbstractPullInvoke_04", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // 地址
        String url = fieldmapping.getString("url");
        // URL 异常拦截
        if (null == url || url.isEmpty()) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置URL。", "AbstractPullInvoke_13", "fi-er-business", number));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // 数据执行
        if (TripSyncConfigUtil.getBoolean("trip_isdev")) {
            // 若是开发模式则取模拟数据
            String datajson_tag = fieldmapping.getString("datajson_tag");
            // With trip_isdev set, no HTTP call is made; the canned JSON stored on the mapping is
            // used as the response.
            tripSyncLogParam.setResponsedata(datajson_tag);
            backJson = JSON.parseObject(null == datajson_tag ? "" : datajson_tag);
        } else {
            // Only the exact texts "POST" and "GET" send a request. Any other method returns an
            // empty JSONObject and leaves the status unchanged.
            if ("POST".equals(method)) {
                try {
                    String result = httpPost(url, o);
                    tripSyncLogParam.setResponsedata(result);
                    backJson = JSON.parseObject(result);
                } catch (Exception e) {
                    logger.info("商旅集成，接口请求异常：{}", ThrowableHelper.toString(e));
                    tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
                    tripSyncLogParam.setStatus("B");
                    // A transport failure returns the empty JSONObject, not null, with status "B"
                    // and the exception text as the message.
                    return backJson;
                }
            }
            if ("GET".equals(method)) {
                try {
                    String result = httpGet(url, o);
                    tripSyncLogParam.setResponsedata(result);
                    backJson = JSON.parseObject(result);
                } catch (Exception e) {
                    logger.info("商旅集成，接口请求异常：{}", ThrowableHelper.toString(e));
                    tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
                    tripSyncLogParam.setStatus("B");
                    return backJson;
                }
            }
        }
        return backJson;
    }


    public String httpGet(String url, Object o) {
        // The body is serialized and parsed back into a Map for the query parameters.
        // DisableCircularReferenceDetect writes repeated objects in full instead of "$ref"
        // markers, and WriteDateUseDateFormat writes dates as formatted text.
        return HttpRetryServiceHelper.httpGet(url, (Map<String, Object>) JSON.parseObject(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat), Map.class));

    }

    public String httpPost(String url, Object o) {
        // Same serialization as httpGet, but the body is sent as a JSONObject.
        return HttpRetryServiceHelper.httpPost(url, JSON.parseObject(JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat)));

    }

    /**
     * 排除不参与集成；处理接口结果，排除掉不需要推送的数据
     *
     * @param result 接口结果
     * @return 排除后的结果
     */
    public JSONObject ignoreex(Object result) {
        // Only JSONObject results are handled. Anything else, and null, yields null.
        if (null == result) {
            return null;
        }
        if (!(result instanceof JSONObject)) {
            return null;
        }
        // 获取字段映射配置的异常
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            // Without a mapping or exclusion rows, an unchanged copy made by a JSON round trip is
            // returned.
            return JSON.parseObject(JSON.toJSONString(result));
        }
        DynamicObjectCollection ignoreexentry = fieldmapping.getDynamicObjectCollection("ignoreexentry");
        if (null == ignoreexentry) {
            return JSON.parseObject(JSON.toJSONString(result));
        }
        List<Map<String, String>> filters = new ArrayList<>();
        Map<String, Object> jsonToMap = new LinkedHashMap<String, Object>();
        JsonHelper.convertJsonToMap(result, "", jsonToMap);

        for (int j = 0; j < ignoreexentry.size(); j++) {
            DynamicObject dynamicObject = ignoreexentry.get(j);
            // 状态
            String status = dynamicObject.getString("exstatus");
            // Each enabled exclusion row becomes the condition field != value, and all of them are
            // joined with "and", so an entry is dropped when it matches any excluded value.
            if ("1".equals(status)) {
                Map<String, String> filter = new HashMap<>(8);
                // 排除字段
                String field = dynamicObject.getString("exfield");
                // 排除值
                String value = dynamicObject.getString("exnumber");

                filter.put("field", field);
                filter.put("value", value);
                filter.put("condition", "!=");
                filter.put("logic", "and");
                filters.add(filter);
            }
        }

        JSONObject json = JSON.parseObject(result.toString());
        // Filters the parsed copy using the flattened original. The copy is then flattened again
        // and rebuilt, so the returned object reflects only what survived.
        TripCommonUtil.filter(jsonToMap, filters, json);
        jsonToMap = new LinkedHashMap<String, Object>();
        JsonHelper.convertJsonToMap(json, "", jsonToMap);

        return JsonHelper.newConvertMapToJson(jsonToMap);
    }

    /**
     * Hook called before each query plugin invocation, letting a subclass add entries to the map
     * that plugin receives.
     */
    protected abstract void setQueryMap(Map<String, Object> map);
}

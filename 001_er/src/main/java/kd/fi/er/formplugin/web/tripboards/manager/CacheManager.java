/*
 * Caches trip-board results in three tiers: a process-wide Guava cache of Java objects, the
 * platform's distributed sessionless cache, and er_index_result rows holding GZIP-compressed,
 * Base64-encoded bytes. put chooses a format by whether queryMap contains "isReal". With it, the
 * whole value is stored as Jackson JSON under one key. Without it, a SummaryModel list is split by
 * start/end date, and each group is stored as Kryo bytes under the key plus a date suffix.
 * getLocalCacheData reads local-first and refills from the table, and removeResultCache clears by
 * key prefix. The simple-data pair uses only the TRIP_BOARD hash.
 */
package kd.fi.er.formplugin.web.tripboards.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.io.IOUtils;

public class CacheManager {
    private static final Log logger = LogFactory.getLog(CacheManager.class);
    /**
     * Set only by the one-argument constructor and used only by removePageCache, so that method
     * needs an instance built with a page cache.
     */
    private IPageCache pageCache;

    public CacheManager(){}

    public CacheManager(IPageCache pageCache){
        this.pageCache = pageCache;
    }


    /**
     * 在业务层面定义缓存的key
     * value: java对象
     */
    public final static String hashKey = "TRIP_BOARD";

    /**
     * 缓存数据
     * guava存储java对象
     * guava > redis > 关系型数据库
     */
    protected final static Cache<String, Object> localDataCache = CacheBuilder.newBuilder().maximumSize(3000).expireAfterWrite(3 * 60, TimeUnit.SECONDS).concurrencyLevel(16).build();

    /**
     * Each thread gets its own Kryo instance because a Kryo instance must not be shared between
     * threads. Reference tracking lets repeated or cyclic objects be written once.
     */
    private static final ThreadLocal<Kryo> kryoThreadLocal = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setReferences(true);
        kryo.setRegistrationRequired(true);  // 要求注册所有类
        // Kryo assigns numeric IDs in registration order and writes them into the stream.
        // Reordering or inserting entries here leaves bytes already stored in er_index_result or
        // the distributed cache unreadable. Any class not listed makes serialize fail.
        kryo.register(SummaryModel.class);
        kryo.register(List.class);
        kryo.register(ArrayList.class);
        kryo.register(Set.class);
        kryo.register(HashSet.class);
        kryo.register(String.class);
        kryo.register(HashMap.class);
        kryo.register(BigDecimal.class);
        kryo.register(Date.class);
        kryo.register(Timestamp.class);
        kryo.register(JSONArray.class);
        kryo.register(JSONObject.class);
        return kryo;
    });

    /**
     * One mapper and writer are shared by all threads for the JSON path taken when queryMap
     * contains "isReal".
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final ObjectWriter objectWriter = objectMapper.writer();

    public static DistributeSessionlessCache getRedisCache(){
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public static Cache<String, Object> getLocalDataCache(){
        return localDataCache;
    }

    /**
     * 获取本地缓存或数据库缓存
     * @param key 缓存key
     * @param queryMap 查询条件
     * @param clazz 缓存对象类型
     * @return 缓存数据
     * @param <T> 缓存数据类型
     */
    public static <T> Object getLocalCacheData(String key, Map<String,Object> queryMap,Class<T> clazz) {
        try {
            // A local hit is returned as is, without checking it against clazz.
            Object ifPresent = localDataCache.getIfPresent(key);
            if (Objects.nonNull(ifPresent)) {
                return ifPresent;
            }
            // The fallback matches cachekey exactly. For SummaryModel lists, which are stored
            // under key plus date suffix, the caller must pass the suffixed key.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_index_result",
                    "result_tag",
                    new QFilter[]{new QFilter("cachekey", "=", key)});
            if (dynamicObject == null) {
                return null;
            } else {
               // queryMap must be non-null. Any failure here, including the NullPointerException
               // from a null map, is caught below and reported as null, the same as a miss.
               T t = getDBCache(clazz, dynamicObject, queryMap);
               // If the JSON path yields null, Guava rejects the null value with a
               // NullPointerException, which the catch turns into a null result.
               localDataCache.put(key,t);
               return t;
            }
        } catch (Exception exception) {
            return null;
        }
    }

    private static <T> T getDBCache(Class<T> clazz, DynamicObject dynamicObject, Map<String, Object> queryMap) {
        // Reverses compressData: Base64 decode, then GZIP decompress.
        String resultStr = dynamicObject.getString("result_tag");
        byte[] resultTag = Base64.getDecoder().decode(resultStr);
        byte[] decompressedValue = decompress(resultTag);
        // Only the presence of "isReal" matters, not its value; this must match the branch put
        // took when writing.
        if (queryMap.containsKey("isReal")) {
            return deserializeDynamicObject(decompressedValue, clazz);
        } else {
            // On the Kryo path clazz is ignored, and the unchecked cast returns a list of
            // SummaryModel.
            List<SummaryModel> returnData = new ArrayList<>(16);
            returnData.addAll(deserializeSummaryModel(decompressedValue));
            return (T) returnData;
        }
    }

    /**
     * 存储数据到缓存
     * @param key 缓存key
     * @param value 缓存value
     * @param queryMap 查询条件
     * @param <T> 缓存对象类型
     */
    public static <T> void  put(String key, T value,Map<String,Object> queryMap) {
        // Clears the exact key from the local and distributed caches. The table row is replaced
        // later by compressData's delete-then-save.
        CacheManager.remove(Collections.singletonList(key));
        // The unserialized value goes into the local cache first, so a JSON failure still leaves
        // it readable locally until expiry.
        if (queryMap.containsKey("isReal")){
            localDataCache.put(key,value);
            byte[] serializedValue = serializeDynamicObject(value);
            compressData(key, queryMap, serializedValue);
        }else {
            // Here value must be a List of SummaryModel. It is never cached under key itself, only
            // under key plus each date-group suffix.
            serializeSummaryModel(value, key, queryMap);
        }
    }

    /**
     * queryMap must hold LocalDate values under starttime and endtime, because of the casts, plus
     * orgid.
     */
    private static void compressData(String key, Map<String, Object> queryMap, byte[] serializedValue) {
        byte[] compressedValue = compress(serializedValue);
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType("er_index_result");
        DynamicObject dynamicObject = new DynamicObject(billEntityType);
        dynamicObject.set("cachekey", key);
        // compress returns null only when GZIP fails; that case is stored as an empty string.
        dynamicObject.set("result_tag", compressedValue == null ? "" : Base64.getEncoder().encodeToString(compressedValue));
        dynamicObject.set("starttime", TripBoardsUtil.converLocalDataToDate((LocalDate) queryMap.get("starttime")));
        dynamicObject.set("endtime", TripBoardsUtil.converLocalDataToDate((LocalDate) queryMap.get("endtime")));
        dynamicObject.set("orgid", queryMap.get("orgid"));
        // Delete and save run in one transaction so the key keeps a single row. On failure the
        // inner catch marks a rollback, and both levels wrap the error in a KDException.
        try (TXHandle txHandle = TX.required()) {
            try {
                DeleteServiceHelper.delete("er_index_result", new QFilter[]{new QFilter("cachekey", "=", key)});
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", e.getMessage()));
            }
        } catch (Exception e) {
            throw new KDException(new ErrorCode("TXException", e.getMessage()));
        }
    }

    private static <T> void serializeSummaryModel(T value, String key, Map<String, Object> queryMap) {
        Kryo kryo = kryoThreadLocal.get();
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             Output output = new Output(bos, 100 * 1024 * 1024)) {
            // A non-list value throws ClassCastException, which the catch below rethrows as a
            // KDException.
            List<SummaryModel> summaryModels = (List<SummaryModel>) value;
            // 根据 summaryStart 和 summaryEnd 分组
            Map<String, List<SummaryModel>> groupedData = summaryModels.stream()
                    .collect(Collectors.groupingBy(obj -> {
                        LocalDate localDate = TripBoardsUtil.convertDateToLocalDate(obj.getSummaryStart());
                        LocalDate localEndDate = TripBoardsUtil.convertDateToLocalDate(obj.getSummaryEnd());
                        int year = localDate.getYear();
                        int month = localDate.getMonthValue();
                        int day = localDate.getDayOfMonth();
                        String date = year + "-" + month + "-" + day;
                        int endYear = localEndDate.getYear();
                        int endMonth = localEndDate.getMonthValue();
                        int endDay = localEndDate.getDayOfMonth();
                        String endDate = endYear + "-" + endMonth + "-" + endDay;
                        return date + "-" + endDate;
                    }));

            for (Map.Entry<String, List<SummaryModel>> entry : groupedData.entrySet()) {
                List<SummaryModel> models = entry.getValue();
                // deserializeSummaryModel reads this count before the list. Removing either side
                // misaligns the stream.
                output.writeInt(models.size());
                kryo.writeObject(output, models);
                // Pushes the buffered bytes into bos; without it, toByteArray would return nothing
                // or a partial record.
                output.flush();
                // The group key is appended with no separator: key "K" and group "Y-3-5-Y-3-31"
                // give "KY-3-5-Y-3-31", which removeResultCache later matches by prefix.
                String dbKey = key + entry.getKey();
                localDataCache.put(dbKey,models);
                compressData(dbKey, queryMap,bos.toByteArray());
                // Resetting both streams keeps each group's row to its own count and list.
                // Otherwise every later row would repeat earlier groups.
                output.reset();
                bos.reset();
            }
        } catch (Exception e) {
            logger.error("Error in serializing SummaryModel", e);
            throw new KDException(new ErrorCode("TXException", e.getMessage()));
        }
    }

    /**
     * The count only sizes an empty list whose class becomes the read type. Any failure, including
     * null bytes from a failed decompress, yields an empty list rather than null, and
     * getLocalCacheData then caches that empty list.
     */
    private static List<SummaryModel> deserializeSummaryModel(byte[] bytes) {
        Kryo kryo = kryoThreadLocal.get();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             Input input = new Input(bis)) {
            int size = input.readInt();
            List<SummaryModel> summaryModels = new ArrayList<>(size);
            return (List<SummaryModel>) kryo.readObject(input, summaryModels.getClass());
        } catch (Exception e) {
            logger.error("Error in deserializing object", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns null on failure; compress turns that null into an empty array.
     */
    public static <T> byte[] serializeDynamicObject(T obj) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // 使用 writeValue()来序列化
            objectWriter.writeValue(bos, obj);
            return bos.toByteArray();
        } catch (Exception e) {
            logger.error("Error in serializing object", e);
            return null;
        }
    }

    /**
     * Returns null on failure, which getLocalCacheData's put then rejects.
     */
    public static <T> T deserializeDynamicObject(byte[] bytes, Class<T> clazz) {
        try {
            // 使用 readValue() 来反序列化成 T 类型的对象
            return objectMapper.readValue(bytes, clazz);
        } catch (Exception e) {
            logger.error("Error in deserializing object", e);
            return null;
        }
    }


    /**
     * 清除内存和redis的数据
     * @param cacheKeys 缓存key
     */
    public static void remove(List<String> cacheKeys) {
        // A null or empty list is a no-op.
        if (cacheKeys == null || cacheKeys.isEmpty()) {return;}
        localDataCache.invalidateAll(cacheKeys);
        // The keys are removed as String fields of the TRIP_BOARD hash and also as top-level keys.
        // The er_index_result table is not touched here; removeResultCache does that.
        getRedisCache().remove(hashKey, cacheKeys.toArray(new String[0]));
        getRedisCache().remove(cacheKeys.toArray(new String[0]));
    }

    /**
     * 清除页面缓存
     * @param cacheKeys 缓存key
     */
    public void removePageCache(List<String> cacheKeys) {
        pageCache.batchRemove(cacheKeys);

    }

    /**
     * 清除服务端缓存
     * @param cacheKeys 缓存key
     */
    public static void removeResultCache(List<String> cacheKeys) {
        // Runs the exact-key removal first, then widens to prefixes.
        remove(cacheKeys);
        if (cacheKeys != null) {
            // Prefix matching also drops the date-suffixed group entries. Key "K" removes "K" and
            // "KY-3-5-Y-3-31", and also any other key that starts with "K".
            localDataCache.asMap().keySet().removeIf(k -> cacheKeys.stream().anyMatch(k::startsWith));
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                for (String cacheKey : cacheKeys) {
                    // LIKE with a trailing % deletes every row whose cachekey starts with
                    // cacheKey. All keys are deleted in one transaction, so if any delete fails
                    // the whole transaction is rolled back.
                    DeleteServiceHelper.delete("er_index_result", new QFilter[]{new QFilter("cachekey", "like", cacheKey + "%")});
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", e.getMessage()));
            }
        } catch (Exception e) {
            throw new KDException(new ErrorCode("TXException", e.getMessage()));
        }
    }
    public static <T> T getSimpleDataCache(String key,Class<T> clazz){
        // The hash field is the Kryo-serialized key, and the value is GZIP-compressed Kryo bytes.
        // clazz must be registered with Kryo.
        byte[] hget = getRedisCache().hget(hashKey, serialize(key));
        if (hget != null) {
            byte[] decompressedValue = decompress(hget);
            return deserialize(decompressedValue,clazz);
        }else {
            return null;
        }
    }
    public static <T> void putSimpleDataCache(String cacheKey,T cacheModel){
        // Removes the field by its String form before writing the Kryo-encoded field below.
        getRedisCache().remove(hashKey,cacheKey);
        byte[] serializedValue = serialize(cacheModel);
        byte[] compressedValue = compress(serializedValue);
        // 30 * 60 = 1800 is the expiry passed to hset.
        getRedisCache().hset(hashKey, serialize(cacheKey),compressedValue , 30 * 60);
    }

    /**
     * close flushes the Output into bos before toByteArray. The second close from
     * try-with-resources then has nothing left to write. Returns null if writing fails, for
     * example on an unregistered class.
     */
    public static byte[] serialize(Object obj) {
        Kryo kryo = kryoThreadLocal.get();
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             Output output = new Output(bos)) {
            kryo.writeObject(output, obj);
            output.close();
            return bos.toByteArray();
        } catch (Exception e) {
            logger.error("Error in serializing object", e);
            return null;
        }
    }

    /**
     * Only IOException is caught, so Kryo's own runtime exceptions, such as on an unregistered
     * class or corrupt bytes, reach the caller.
     */
    public static <T> T deserialize(byte[] bytes, Class<T> clazz) {
        Kryo kryo = kryoThreadLocal.get();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             Input input = new Input(bis)) {
            return kryo.readObject(input, clazz);
        } catch (IOException e) {
            logger.error("Error in deserializing object", e);
            return null;
        }
    }

    /**
     * null input gives an empty array, and an IOException gives null. The explicit close writes
     * the GZIP trailer, without which the bytes could not be decompressed.
     */
    public static byte[] compress(byte[] data) {
        if (data == null) {
            return new byte[0];
        } else {
            byte[] compressed;
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
                 GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
                gzip.write(data);
                gzip.close();
                compressed = bos.toByteArray();
            } catch (IOException e) {
                logger.error("Error in compressing object", e);
                return null;
            }
            return compressed;
        }
    }

    /**
     * Returns null on an IOException. A null argument throws NullPointerException from
     * ByteArrayInputStream, which is not caught here.
     */
    public static byte[] decompress(byte[] compressedData) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
             GZIPInputStream gis = new GZIPInputStream(bis);) {
            return IOUtils.toByteArray(gis);
        } catch (IOException e) {
            logger.error("Error in decompressing object", e);
            return null;
        }
    }

    /**
     * Maps a cached list to SummaryModel elements. A non-list value, an empty list, or an unknown
     * element type returns the caller's returnData unchanged; the last two also log an error.
     */
    public static List<Object> typeCheckAndReturnData(Object localCacheData, List<Object> returnData) {
        if (localCacheData instanceof List) {
            List<?> dataList = (List<?>) localCacheData;  // 安全地将 localCacheData 转换为 List
            if (!dataList.isEmpty() && dataList.get(0) instanceof DynamicObject) {
                List<DynamicObject> cacheData = (List<DynamicObject>) localCacheData;  // 现在可以安全地进行类型转换
                String props;
                DynamicObject data = (DynamicObject) dataList.get(0);  // 现在可以安全地进行类型转换
                // The first element alone picks the date property for every element. The checks
                // run in order checkindate, takeofftime, departtime, with usetime as the fallback.
                if (data.containsProperty("checkindate")) {
                    props = "checkindate";
                } else if (data.containsProperty("takeofftime")) {
                    props = "takeofftime";
                } else if (data.containsProperty("departtime")) {
                    props = "departtime";
                } else {
                    props = "usetime";
                }

                // The parallel stream still keeps the source order, because collect with toList
                // preserves encounter order.
                returnData = cacheData.parallelStream()  // 使用并行流
                        .map(dynamicObject -> new SummaryModel(
                                dynamicObject.getBigDecimal("totalamount"),
                                dynamicObject.getString("expcommitdepnum"),
                                dynamicObject.getString("expcommitcomnum"),
                                dynamicObject.getDate(props)
                        ))
                        .collect(Collectors.toList());
            } else if (!dataList.isEmpty() && dataList.get(0) instanceof SummaryModel) {
                // 如果列表中的第一个元素是 SummaryModel 类型，直接使用 localCacheData
                returnData = (List<Object>) localCacheData;
            } else {
                // 其他类型的情况只记录错误日志，返回传入的 returnData
                logger.error("Unexpected element type in list: " +
                        (dataList.isEmpty() ? "empty list" : dataList.get(0).getClass().getName()));
            }
            return returnData;
        }
        return returnData;
    }
}

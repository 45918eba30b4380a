/*
 * Clears a trip board user's cached query results and records the board's current query filter in
 * the page cache. The clearing paths remove keys from the shared cache through CacheManager and
 * from the page cache. Keys are built from the current user id, the page id or the common prefix
 * that TripBoardsUtil returns for the page. putPageQueryParam writes an "org$start$end" string
 * that DataProcessUtils.getParamMap later reads back to override the form's own fields.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;

public class CacheManagerHelper {
    private static final String COMPARE_SUFFIX = "_compare";
    /**
     * Supplies the page cache and the form model. Every instance method except clearUserCache and
     * clearUserDataOnClose reads from it.
     */
    private final TripFinanceBoardPlugin plugin;
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public CacheManagerHelper(TripFinanceBoardPlugin plugin) {
        this.plugin = plugin;
    }

    // 清理用户缓存
    public void clearUserCache(Long currUserId, IPageCache pageCache) {
        // The Long user id is concatenated with the page id string, so user 42 on page "p1" gets
        // the prefix "42p1", with no separator.
        List<String> cacheKeys = createCacheKeys(currUserId + pageCache.getPageId());
        cacheKeys.addAll(createCompareCacheKeys(currUserId + pageCache.getPageId()));
        CacheManager.removeResultCache(cacheKeys); // 清除结果缓存及 `_compare` 缓存
        clearRedisCacheAndPageCache(pageCache);
    }
    public void clearUserDataOnClose(Long currUserId, IPageCache pageCache) {
        clearUserCache(currUserId, pageCache);
    }

    // 创建缓存 key
    private List<String> createCacheKeys(String cachePrefix) {
        // The list is wrapped in an ArrayList because the caller appends the compare keys to it,
        // and the fixed-size list from Arrays.asList would throw UnsupportedOperationException on
        // addAll.
        return new ArrayList<>(Arrays.asList(
                cachePrefix + "_TRIP_FINANCE_DATA_PLANE",
                cachePrefix + "_TRIP_FINANCE_DATA_HOTEL",
                cachePrefix + "_TRIP_FINANCE_DATA_TRAIN",
                cachePrefix + "_TRIP_FINANCE_DATA_VEHICLE"
        ));
    }

    // 创建 `_compare` 缓存 key
    private List<String> createCompareCacheKeys(String cachePrefix) {
        return Arrays.asList(
                cachePrefix + "_TRIP_FINANCE_DATA_PLANE" + COMPARE_SUFFIX,
                cachePrefix + "_TRIP_FINANCE_DATA_HOTEL" + COMPARE_SUFFIX,
                cachePrefix + "_TRIP_FINANCE_DATA_TRAIN" + COMPARE_SUFFIX,
                cachePrefix + "_TRIP_FINANCE_DATA_VEHICLE" + COMPARE_SUFFIX
        );
    }


    private static void clearRedisCacheAndPageCache(IPageCache pageCache) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Lists the cached keys for the current user's "userId_" prefix, passing "TRIP_BOARD" as
        // the first argument.
        List<String> keySet = CacheManager.getRedisCache().getKeysWithPrefix("TRIP_BOARD", getCachePrefix());
        // Nothing is removed unless at least one returned key contains the user id as text.
        boolean isOver = keySet.stream().anyMatch(key -> key.contains(currUserId + ""));
        if (isOver) {
            // Only keys containing this page's common prefix are removed. Other boards' entries
            // for the same user stay in both caches.
            String cachePrefix = TripBoardsUtil.returnCommonCacheFix(pageCache);
            List<String> needRemoveCacheKeys = new ArrayList<>(16);
            List<String> needRemovePageCacheKeys = new ArrayList<>(16);
            for (String key : keySet) {
                if (key.contains(cachePrefix)) {
                    needRemoveCacheKeys.add(key);
                }
            }
            Map<String, String> all = pageCache.getAll();
            for (Map.Entry<String, String> entry : all.entrySet()) {
                if (entry.getKey().contains(cachePrefix)) {
                    needRemovePageCacheKeys.add(entry.getKey());
                }
            }

            pageCache.batchRemove(needRemovePageCacheKeys);
            CacheManager.remove(needRemoveCacheKeys);
        }
    }

    /**
     * Each key gets the "userId_" prefix, so key "x" for user 42 becomes "42_x". The prefixed keys
     * are removed from the shared cache and the page cache alike. No arguments means two removals
     * of an empty list.
     */
    public void clearCache(String... resultKey) {
        String cachePrefix = getCachePrefix();
        // 需要带上用户id前缀
        List<String> cacheKeyList = new ArrayList<>(resultKey.length);
        for (String cacheKey : resultKey) {
            String newCacheKey = cachePrefix + cacheKey;
            cacheKeyList.add(newCacheKey);
        }
        CacheManager.remove(cacheKeyList);
        new CacheManager(plugin.getPageCache()).removePageCache(cacheKeyList);
    }

    private static String getCachePrefix() {
        return RequestContext.get().getCurrUserId() + "_";
    }

    // 将组织id及查询日期范围以 "组织$开始日期$结束日期" 存入页面缓存
    public void putPageQueryParam(String cacheKey) {
        IPageCache pageCache = plugin.getPageCache();
        IDataModel model = plugin.getView().getModel();

        Date startDateObj = (Date) model.getValue(plugin.returnStartDateKey());
        Date endDateObj = (Date) model.getValue(plugin.returnEndDateKey());
        Object org = model.getValue(plugin.returnOrgKey());
        if (org == null) {
            return;
        }
        // 获取开始日期结束日期
        LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(startDateObj);
        String startDateStr = DATE_FORMATTER.format(startDate);
        LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(endDateObj);
        String endDateStr = DATE_FORMATTER.format(endDate);
        Long pk = ErCommonUtils.getPk(org);
        // Produces a value such as "100$yyyy-MM-dd$yyyy-MM-dd" for org id 100. getParamMap splits
        // on "$" and only looks for this entry under the page id, so cacheKey must be the page id
        // for the override to take effect.
        pageCache.put(cacheKey, pk + "$" + startDateStr + "$" + endDateStr);
    }
}

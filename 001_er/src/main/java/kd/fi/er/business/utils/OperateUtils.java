/*
 * Adds every field of a bill entity to the field keys prepared for an operation. A per-thread
 * cache holds the resulting count, keyed by entity name and operation key, so repeat calls can
 * skip the work.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class OperateUtils {
    private static final Log logger = LogFactory.getLog(OperateUtils.class);

    @SdkDeprecated
	public static void addAllFields(PreparePropertysEventArgs e, MainEntityType billEntityType,
			Map<String, Object> operateMeta) {
		if (billEntityType == null) {
			return;
		}
		String operateKey = getOperateKey(operateMeta);
		String cacheKey = String.format("%1s%2s", billEntityType.getName(), operateKey);
		int fieldCount = e.getFieldKeys().size();
		// Fields are added when there is no operation key, no cached count, or the cached count
		// exceeds the current field count. Example: a cached count of 50 with 10 keys now triggers
		// a re-add, while 60 keys now skips it.
		if (operateKey == null || ThreadCache.get(cacheKey) == null
				|| Integer.parseInt(ThreadCache.get(cacheKey).toString()) > fieldCount) {
			List<String> fields = e.getFieldKeys();
			// 获取动态属性
			fields.addAll(billEntityType.getAllFields().keySet());
			ThreadCache.put(cacheKey, fields.size());
		}
	}

	/**
	 * <p>获取操作标识</p>
	 * @param operateMeta 调用操作时OperateMeta
	 */
	private static String getOperateKey(Map<String, Object> operateMeta) {
		String operateKey = null;
		if (operateMeta != null) {
			operateKey = (String) operateMeta.get("key");
			if (StringUtils.isNotBlank(operateKey)) {
				return operateKey;
			}
		}
		logger.info(operateMeta == null ? "null":operateMeta.toString());
		return null;
	}
}

/*
 * Stores an OperateOption in the page cache as a Base64 serialised string and reads it back. Both
 * methods build the key from a fixed prefix, the page id and the caller's key, so a get finds only
 * what a set with the same key stored on that page.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkDeprecated;

public class OperateOptionUtils {

	private final static String PAGECACHE_KEY = "optioncacheofsubmit";

	@SdkDeprecated
	public static OperateOption getCurrentOpration(IPageCache pageCache, String key) {
		String value = pageCache.get(PAGECACHE_KEY + pageCache.getPageId() + key);
		Object obj = SerializationUtils.deSerializeFromBase64(value);
		return (OperateOption) obj;
	}

	@SdkDeprecated
	public static void setCurrentOpration(IPageCache pageCache, OperateOption option, String key) {
		pageCache.put(PAGECACHE_KEY + pageCache.getPageId() + key, SerializationUtils.serializeToBase64(option));
	}
}

/*
 * Runs registered extension plugins for expense extension points by reflection. Each lookup finds
 * the enabled plugins of an extension case in bos_bizextplugin, treats each plugin's billno as a
 * fully qualified class name, and keeps the list in ThreadCache per case number. Classes, and one
 * shared instance per class, are cached in static maps; the invoke methods call a named public
 * method on each and log and skip any plugin that fails. invokeExpandAmount and
 * invokeExpandAmountDetail build on invokeExpandByName and fold its results into a sum or a flat
 * bean list.
 */
package kd.fi.er.business.ext.helper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.sdk.annotation.SdkDeprecated;

public class ErExtHelper {

	private static Log logger = LogFactory.getLog(ErExtHelper.class);

	/**
	 * class 对象缓存
	 */
	private static final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

	/**
	 * instance 对象缓存
	 */
	private static final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

	/**
	 * 获取差旅二开插件
	 * 
	 * @deprecated 改用 getExplandPluginsByName 按编号获取
	 * 
	 */
	@Deprecated
	private static List<String> getExplandPlugins(String appId, String entityId, ErExtcaseEnum erExtcaseEnum) {
		QFilter qFilter = new QFilter("bizextcase.number", "=", erExtcaseEnum.getCode())
				.and(new QFilter("bizextcase.status", "=", "C"))
				.and(new QFilter("bizextcase.enable", "in", "1"));
		qFilter.and(new QFilter("issysdisable", "=", "0")).and(new QFilter("enable", "=", "1"));
		// Reads straight from the database on each call, unlike getExplandPluginsByName, which
		// goes through the caches.
		DynamicObjectCollection collection = QueryServiceHelper.query("bos_bizextplugin", "billno",
				qFilter.toArray(), "pluginseq");

		List<String> plugins = new ArrayList<>(2);
		if (!CollectionUtils.isEmpty(collection)) {
			for (DynamicObject d : collection) {
				plugins.add(d.getString("billno"));
			}
		}
		return plugins;
	}

	/**
	 * 以支持多个参数类型进行反射调用（在同一扩展点注册多个扩展实现时，参数类型不通需要通过此方式调用）
	 * 
	 * @param erExtcaseEnum
	 * @param params
	 */
	@SdkDeprecated
	public static List<Object> invokeMutiParamsExpandPlugin(ErExtcaseEnum erExtcaseEnum, Object... params) {
		// Lookup is by the enum's code, so every constant sharing that code yields the same plugin
		// list; only the method name narrows the call.
		List<String> list = getExplandPluginsByName(erExtcaseEnum.getCode());

		List<Object> results = new ArrayList<>();
		for (String s : list) {
			Object result = null;
			try {
				Class<?> clazz = getClassInstance(s);
				if (clazz == null) {
					continue;
				}
				for (Method method : clazz.getMethods()) {
					// Takes the first public method, inherited ones included, whose name matches
					// and whose parameters accept params; overloads are not ranked, so which one
					// wins depends on the order getMethods returns.
					if (erExtcaseEnum.getMethod().equals(method.getName())
							&& typeEquals(params, method.getParameterTypes())) {
						result = method.invoke(getInstance(clazz), params);
						// Null results are dropped, so the list can be shorter than the number of
						// plugins.
						if (null != result) {
							results.add(result);
						}
						logger.info("二开插件{}执行结果：{}", s, results);
						break;
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return results;
	}

	/**
	 * 获取二开插件实例
	 * 
	 * @param s
	 * @return
	 */
	private static Class<?> getClassInstance(String s) {
		try {
			// Successful loads are cached by name; a failed Class.forName is not, so a missing
			// class is retried and logged on every call.
			Class<?> clazz = classes.get(s);
			if (clazz != null) {
				return clazz;
			}
			clazz = Class.forName(s);
			classes.put(s, clazz);
			return clazz;
		} catch (Exception e) {
			logger.error("实例化异常:{}", e.getMessage());
		}
		return null;
	}

	/**
	 * 调用该方法得到的结果是list
	 * 
	 * @param view
	 * @param erExtcaseEnum
	 * @return
	 */
	public static List invokeExpandPlugin(IFormView view, ErExtcaseEnum erExtcaseEnum) {
		FormShowParameter fsp = null;
		// The view is the sole argument when present; with a null view params stays empty and only
		// no-argument methods match.
		List params = new ArrayList<>(1);
		if (view != null) {
			params.add(view);
			fsp = view.getFormShowParameter();
		}

		String appId = fsp == null ? null : fsp.getAppId();
		String entityId = fsp == null ? null : fsp.getFormId();

		List<String> list = getExplandPluginsByName(erExtcaseEnum.getCode());

		logger.info("扩展点调用：appId: {}, entity: {}, erExtcase: {}, params: {}", appId, entityId, erExtcaseEnum, params);

		List results = new ArrayList<>(list.size());
		for (String s : list) {
			Object result = null;
			try {
				Class<?> clazz = getClassInstance(s);
				if (clazz == null) {
					continue;
				}
				List<Class> parameterTypes = new ArrayList<>(params.size());
				params.stream().forEach(e -> {
					parameterTypes.add(e.getClass());
				});

				for (Method method : clazz.getMethods()) {
					if (erExtcaseEnum.getMethod().equals(method.getName())
							&& typeEquals(params.toArray(new Object[0]), method.getParameterTypes())) {
						result = method.invoke(getInstance(clazz), params.toArray());
						logger.info("二开插件{}执行结果：{}", s, result);
						break;
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				// Collected in finally, but result stays null whenever invoke throws, so only
				// successful non-null results are kept.
				if (null != result) {
					results.add(result);
				}
			}
		}
		return results;
	}

	/**
	 * 值类型相等，可以传子类，不能传父类
	 * 
	 * @param params
	 * @param types
	 * @return
	 */
	private static boolean typeEquals(Object[] params, Class<?>... types) {
		// For example, an argument whose class implements IFormView matches a parameter typed
		// IFormView, but a boxed Integer does not match an int parameter, since isAssignableFrom
		// is false for primitives.
		if (params.length != types.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			// A null argument matches any parameter type here; passing it to a primitive parameter
			// then fails in invoke and is logged by the caller.
			if (params[i] != null && !types[i].isAssignableFrom(params[i].getClass())) {
				return false;
			}
		}
		return true;
	}

	/**
	 *
	 * 功能描述: 调用二开扩展插件
	 * 
	 * @param paramExt   map形式的参数
	 * @param service    调用的服务名 对应的二开插件管理唯一标识（编号）
	 * @param methodName 调用的方法
	 * @return
	 */
	public static List<Object> invokeExpandByName(Map<String, Object> paramExt, String service, String methodName) {
		try {
			List<String> list = getExplandPluginsByName(service);
			// Returns null, not an empty list, when no plugin is registered; an empty list means
			// plugins exist but none returned a value.
			if (list == null || list.size() <= 0) {
				return null;
			}

			List<Object> results = new ArrayList<>();
			for (String plugin : list) {
				Object result = null;
				Class<?> clazz = getClassInstance(plugin);
				if (clazz == null) {
					continue;
				}
				// The plugin must declare a public method with exactly one Map parameter;
				// otherwise getMethod throws and that plugin is logged and skipped.
				try {
					Method m = clazz.getMethod(methodName, new Class[] { Map.class });
					result = m.invoke(getInstance(clazz), new Object[] { paramExt });
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				if (result != null) {
					results.add(result);
				}
			}
			return results;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 获取实例对象
	 * 
	 * @param clazz
	 * @return
	 */
	private static Object getInstance(Class<?> clazz) {
		try {
			// One instance per class is created with the no-argument constructor and reused by
			// every caller and thread, so plugins share any fields they hold.
			Object obj = objects.get(clazz);
			if (obj != null) {
				return obj;
			}
			obj = clazz.newInstance();
			objects.put(clazz, obj);
			return obj;
		} catch (Exception e) {
			logger.error("实例化异常:{}", e.getMessage());
		}
		return null;
	}

	/**
	 * 根据获取插件集合 根据缓存获取激活的的插件ID
	 * 
	 * @param service
	 * @return
	 */
	private static List<String> getExplandPluginsByName(String service) {

		// A stored list is reused while ThreadCache holds the service key, skipping the query; a
		// null service skips this check.
		if (service != null && ThreadCache.exists(service)) {
			return (List<String>) ThreadCache.get(service);
		}

		// The case number must match, the case must have status C and be enabled, and the plugin
		// itself must be enabled and not system-disabled.
		QFilter qFilter = new QFilter("bizextcase.number", "=", service)
				.and(new QFilter("bizextcase.status", "=", "C"))
				.and(new QFilter("bizextcase.enable", "in", "1"));
		qFilter.and(new QFilter("issysdisable", "=", "0")).and(new QFilter("enable", "=", "1"));

		Map<Object, DynamicObject> collectionMap = BusinessDataServiceHelper.loadFromCache("bos_bizextplugin",
				"billno", qFilter.toArray(), "pluginseq");

		Collection<DynamicObject> collection = collectionMap.values();
		List<String> plugins = new ArrayList<>(2);
		if (!CollectionUtils.isEmpty(collection)) {
			for (DynamicObject d : collection) {
				plugins.add(d.getString("billno"));
			}
		}
		// Empty lists are cached as well, so a code with no plugins is not queried again while the
		// entry stays.
		ThreadCache.put(service, plugins);
		return plugins;
	}

	/**
	 * 基于可报销金额计算的二开插件获取
	 * 
	 * @param paramExt ID：代表报销单分录Id ,这样自己根据单据内容判断 情况
	 * @param code
	 * @return 可以金额
	 */
	public static BigDecimal invokeExpandAmount(Map<String, Object> paramExt, String code, String method) {

		List<Object> results = invokeExpandByName(paramExt, code, method);

		// Non-BigDecimal results are skipped; plugins returning 10.50, "x" and 2.00 give 12.50,
		// and no plugins or no results give ZERO.
		BigDecimal res = BigDecimal.ZERO;
		if (results != null && results.size() > 0) {
			for (Object o : results) {
				if (o instanceof BigDecimal) {
					res = res.add((BigDecimal) o);
				}
			}
			return res;
		}
		return res;
	}

	/**
	 * 可报销金额的二开插件，点击可报销金额时候的详情对象 维护
	 * 
	 * @param paramExt
	 * @param code
	 * @return 【{计算取值对象描述}{计算取值} {id}{number}】
	 */
	public static List<ReimburseAmountDetailBean> invokeExpandAmountDetail(Map<String, Object> paramExt, String code,
			String method) {

		List<Object> extResults = invokeExpandByName(paramExt, code, method);
		List<ReimburseAmountDetailBean> res = new ArrayList<>();
		if (extResults != null && !extResults.isEmpty()) {
			for (Object o : extResults) {
				// Only List results are read, and within them only ReimburseAmountDetailBean
				// elements; the returned list is never null and is empty when nothing qualifies.
				if (o instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) o;
					for (Object t : list) {
						if (t instanceof ReimburseAmountDetailBean) {
							res.add((ReimburseAmountDetailBean) t);
						}
					}
				}
			}
			return res;
		}
		return res;
	}
}

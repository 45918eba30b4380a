/*
 * Creates objects and calls methods by class name through reflection, for the configurable handler
 * and field-mapping classes of the trip integration. Three getNewInstance overloads build an
 * instance from a class name with a Map constructor, from a class name, or from a Class object.
 * The two invokeClass overloads take a "class#method" string, create a fresh instance through the
 * no-arg constructor and invoke the named method. They log the outcome and turn failures into
 * KDBizException. Two small helpers replace a null BigDecimal or Integer with zero.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.common.utils.ThrowableHelper;

public class TripClassUtil {
    private static Log logger = LogFactory.getLog(TripClassUtil.class);

    public static Object getNewInstance(String clazzName, Object param) {
        if (null == clazzName) {
            return null;
        }
        Object taskExcuteInstance;
        try {
            Class<?> clazz = Class.forName(clazzName);
            // The class must declare a public constructor that takes a Map. When it has none, the
            // NoSuchMethodException branch below reports this.
            Constructor<?> constructor = clazz.getConstructor(Map.class);
            taskExcuteInstance = constructor.newInstance(param);
        } catch (NoSuchMethodException e) {
            throw new KDBizException(ResManager.loadKDString("处理类没有“Map”入参构造器，请联系管理员检查并重新部署处理类。",
                    "TripClassUtil_0", "fi-er-business", new Object[0]));
        } catch (InvocationTargetException e) {
            throw new KDBizException(ResManager.loadKDString("字段映射。处理类不存在或处理类没有无参构造器。请联系管理员检查并重新部署处理类。",
                    "TripClassUtil_1", "fi-er-business", new Object[0]));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return taskExcuteInstance;
    }

    public static Object getNewInstance(String clazzName) {
        if (null == clazzName) {
            return null;
        }
        Object taskExcuteInstance;
        try {
            Class<?> clazz = Class.forName(clazzName);
            // Needs an accessible no-arg constructor. Any failure, including an unknown class
            // name, surfaces as a RuntimeException.
            taskExcuteInstance = clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return taskExcuteInstance;
    }

    public static Object getNewInstance(Class clazz) {
        if (null == clazz) {
            return null;
        }
        Object taskExcuteInstance;
        try {
            taskExcuteInstance = clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return taskExcuteInstance;
    }

    /**
     * 字段映射
     * 
     * @param plugin
     * @param field
     * @param params
     * @param tripSyncLogParam 日志参数
     * @return
     */
    public static Object invokeClass(String plugin, String field, Map<String, Object> params,
            TripSyncLogParam tripSyncLogParam) {
        // 后台插件字段映射返回值
        Object object = null;
        // 插件名称，不带方法名
        String classforname = plugin.substring(0, plugin.lastIndexOf("#"));
        // 插件方法名
        String methodName = plugin.substring(plugin.lastIndexOf("#") + 1);
        // The plugin string is split at the last '#'. For example, "a.b.Handler#mapField" gives
        // class "a.b.Handler" and method "mapField". Without a '#', substring(0, -1) throws before
        // this try block, so that error is not converted.
        try {
            Class<?> pluginClass = Class.forName(classforname);
            Method method = pluginClass.getMethod(methodName, Map.class, TripSyncLogParam.class);
            // The method must be public and take (Map, TripSyncLogParam). A new instance is
            // created on every call.
            object = method.invoke(pluginClass.newInstance(), params, tripSyncLogParam);
            String msg = "null";
            if (null != object) {
                msg = JSON.toJSONString(object);
                // Only the logged JSON text has these substrings removed. The returned object is
                // left as it is.
                msg = msg.replace("mobile", "").replace("phone", "").replace("Ticket", "").replace("password", "")
                        .replace("email", "").replace("Ticket", "");
            }

            logger.info("商旅集成，字段映射返回:billfield:{},jsonfield:{},value:{}", params.get("billfield"),
                    params.get("jsonfield"), null == object ? "null" : msg);
        } catch (Exception e) {
            // On failure the log parameter gets the stack trace and status B before the business
            // exception is thrown. Callers that persist tripSyncLogParam therefore record the
            // failure.
            tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
            tripSyncLogParam.setStatus("B");
            logger.info(ThrowableHelper.toString(e));
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "字段映射，处理类不存在或处理类没有无参构造器,请联系管理员检查并重新部署处理类。[%1$s],[%2$s]:%3$s", "TripServiceFactory_2",
                    "fi-er-business", new Object[0]), plugin, field, ThrowableHelper.toString(e)));
        }
        return object;
    }

    public static void invokeClass(Map<String, Object> params, List<Map<String, Object>> list,
            Map<String, Object> result, String plugin) {
        // This overload checks the format first, so a plugin string without '#' fails with a
        // readable message.
        if (!plugin.contains("#")) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("字段映射，插件格式错误。[%s]", "TripClassUtil_01", "fi-er-business", new Object[0]),
                    plugin));
        }
        String classforname = plugin.substring(0, plugin.lastIndexOf("#"));
        String methodName = plugin.substring(plugin.lastIndexOf("#") + 1);
        try {
            Class<?> pluginClass = Class.forName(classforname);
            Object pluginInstance = pluginClass.newInstance();
            Method method = pluginClass.getMethod(methodName, Map.class);
            Object data = method.invoke(pluginInstance, params);
            // The caller's result map is filled in and appended to the caller's list only after
            // the method returns. On failure neither collection is changed.
            result.put("success", Boolean.TRUE);
            result.put("data", data);
            list.add(result);
            // The whole accumulated list is logged, not only this call's result.
            logger.info("商旅集成，字段映射返回:{}", JSON.toJSONString(list));
        } catch (Exception e) {
            logger.info(ThrowableHelper.toString(e));
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "处理类不存在或处理类没有无参构造器。请联系管理员检查并重新部署处理类。%1$s%2$s%3$s", "TripServiceFactory_1",
                    "fi-er-business", new Object[0]), classforname, "]:", ThrowableHelper.toString(e)));
        }
    }

    public static BigDecimal getDefaultBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static Integer getDefaultInteger(Integer value) {
        return value == null ? 0 : value;
    }
}

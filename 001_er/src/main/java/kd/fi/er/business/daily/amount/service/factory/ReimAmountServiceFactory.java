/*
 * Hands out one cached instance per service class. For the two quota query interfaces, it reads
 * the single er_extamountquery configuration with enable "1" and status "C", then instantiates the
 * implementation class named for each interface. Any other class is created directly through its
 * no-argument constructor. getSingletonService and clearInvoiceServiceBean both run under the same
 * lock, so lookups and clearing do not interleave.
 */
package kd.fi.er.business.daily.amount.service.factory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.amount.service.DeptReimAmountService;
import kd.fi.er.business.daily.amount.service.EmployeeReimAmountService;

import org.apache.commons.lang3.StringUtils;

/**
 * 额度扩展接口创建工厂 （两个扩展接口，单例模式）
 */
public class ReimAmountServiceFactory {

    private static Log logger = LogFactory.getLog(ReimAmountServiceFactory.class);

    // 定义所有有效的额度查询的服务方法扩展接口
    private static Set<Class<?>> reimAmountServiceInterfaces = new HashSet<>(2);

    // 扩展服务实例缓存
    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    // 新建一个用于加锁的对象
    private static Object lock = new Object();

    // 初始化设定工厂实际上只需要生产两种代理
    static {
        reimAmountServiceInterfaces.add(DeptReimAmountService.class);
        reimAmountServiceInterfaces.add(EmployeeReimAmountService.class);
    }

    /**
     * Throwing here stops instances from being created even by reflection.
     */
    private ReimAmountServiceFactory(){
        throw new RuntimeException("factory couldn't be instanced...");
    }

    public static <T> T getSingletonService(Class<T> clazz){
        synchronized (lock){
            try {
                // Quota interfaces go through the configuration check on every call. Any other
                // class gets a new instance on every call, which overwrites the map entry.
                if (reimAmountServiceInterfaces.contains(clazz)) {
                    updateServiceFromConfig(clazz);
                } else {
                    // 如果是没有的则直接构建默认对象放入map里面
                    services.put(clazz, clazz.newInstance());
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                // Checked reflection errors are logged and rethrown as KDBizException.
                // RuntimeExceptions from updateServiceFromConfig pass through unchanged.
                logger.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
        return (T)services.get(clazz);
    }

    /**
     * 清空缓存中对应的扩展服务
     */
    public static void clearInvoiceServiceBean(){
        synchronized (lock){
            // Removes only the two quota interfaces. The next lookup rebuilds them from the
            // configuration.
            reimAmountServiceInterfaces.forEach(reimAmount -> services.remove(reimAmount));
        }
    }

    private static <T> void updateServiceFromConfig(Class<T> clazz) throws InstantiationException,
            IllegalAccessException, ClassNotFoundException{
        QFilter qFilter = QFilter.of("enable=? and status=?", new Object[]{"1", "C"});

        Map<Object, DynamicObject> serviceDOFromCache =
                BusinessDataServiceHelper.loadFromCache("er_extamountquery", new QFilter[]{qFilter});
        // Exactly one matching configuration is required. For example, zero or two matches raise
        // an error that reports that count.
        if(serviceDOFromCache == null || serviceDOFromCache.size() != 1){
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("可用的额度扩展配置有且只能有一个，当前扩展数量：%s。",
                                    "ReimAmountServiceFactory_0", "fi-er-business", new Object[0]),
                            serviceDOFromCache == null? 0 : serviceDOFromCache.size()));
        }
        DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
        // 获取定义的服务处理类，保存在扩展实体里面
        DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("extamountqueryentry");

        // 构建服务接口名称+实现类名称的Map
        Map<String, String> serviceMap =
                serviceEntrys.stream().collect(Collectors.toMap(entry -> entry.getString("servicename"),
                        entry -> entry.getString("serviceclass")));

        // serviceMap was built with Collectors.toMap, which throws IllegalStateException if two
        // entries share a servicename. The requested interface must also be listed in the
        // configuration.
        if(!serviceMap.containsKey(clazz.getName())){
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("额度查询没有实现此服务方法：%s。", "ReimAmountServiceFactory_2",
                            "fi-er-business", new Object[0]), clazz.getName()));
        }
        // 更新对应服务接口名称的实现类对象
        for(Map.Entry<String, String> entry : serviceMap.entrySet()){
            // Every configured entry is refreshed, not just the requested interface. Unknown class
            // names raise ClassNotFoundException.
            Class<?> serviceInterfaceClass = Class.forName(entry.getKey());
            // 如果接口名称对应实现类没有改变，则不重建
            if(services.containsKey(serviceInterfaceClass)
                    && StringUtils.equals(services.get(serviceInterfaceClass).getClass().getName(), entry.getValue())){
                continue;
            }
            services.put(Class.forName(entry.getKey()), Class.forName(entry.getValue()).newInstance());
        }
    }
}

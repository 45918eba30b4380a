/*
 * Resolves and caches one instance per service class. For the invoice-cloud interfaces in the
 * registered set, getSingletonService loads the single enabled provider record from
 * er_invoicecloudprovider and instantiates the implementation class named for that interface,
 * reusing the cached instance while the configured class name stays the same. Any other class is
 * instantiated directly. Refresh and clearInvoiceServiceBean both run under one lock, and clearing
 * makes the next lookup rebuild each registered service.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.ImageExtServiceI;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.WithholdingTaxServiceI;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class InvoiceServiceFactory {

    private static Log logger = LogFactory.getLog(InvoiceServiceFactory.class);

    /**
     * Holds one instance per requested class: the key is the interface for configured services and
     * the class itself otherwise.
     */
    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * Guards every refresh in getSingletonService and the removal in clearInvoiceServiceBean, so
     * the two never interleave.
     */
    private static Object lock = new Object();
    /**
     * Interfaces whose implementation comes from the provider configuration rather than from
     * direct instantiation; filled once in the static block and only read afterwards.
     */
    private static Set<Class<?>> invoiceServiceInterfaces = new HashSet<>(3);

    static {
        invoiceServiceInterfaces.add(CommonInvoiceService.class);
        invoiceServiceInterfaces.add(InvoiceServiceForPC.class);
        invoiceServiceInterfaces.add(InvoiceServiceForMob.class);
        invoiceServiceInterfaces.add(IAfterCreateInvoiceEntryService.class);
        invoiceServiceInterfaces.add(IBeforeCreateExpenseItemEntryService.class);
        invoiceServiceInterfaces.add(IAfterCreateExpenseItemEntryService.class);
        invoiceServiceInterfaces.add(IAfterProcessExtService.class);
        invoiceServiceInterfaces.add(IAfterCreateInvoiceInfoService.class);
        invoiceServiceInterfaces.add(IBeforeCreateInvoiceInfoService.class);
        invoiceServiceInterfaces.add(ImageExtServiceI.class);
        invoiceServiceInterfaces.add(WithholdingTaxServiceI.class);
    }

    private InvoiceServiceFactory() {
        throw new RuntimeException("factory couldn't be instanced...");
    }

    @SdkDeprecated
    public static <T> T getSingletonService(Class<T> clazz) {
        synchronized (lock) {

            // Membership is tested by Class identity: a registered interface is resolved from
            // configuration, and any other class is instantiated through its no-arg constructor.
            if (invoiceServiceInterfaces.contains(clazz)) {
                try {
                    // A wrong provider count surfaces as a plain RuntimeException, which is not in
                    // the catch list, so it propagates unwrapped.
                    updateServiceFromConfig(clazz);
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    logger.error(e);
                    // Reflection failures are rethrown as KDBizException with error code "0" and
                    // the original message.
                    throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
                }
            } else {
                try {
                    // Each call replaces the cached entry with a fresh instance, so two calls for
                    // an unregistered class return different objects.
                    services.put(clazz, clazz.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.error(e);
                    throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
                }
            }
        }
        // This read happens after the lock is released. It yields null when the configuration
        // lists no usable implementation for a registered interface.
        return (T) services.get(clazz);
    }

    public static void clearInvoiceServiceBean() {
        synchronized (lock) {
            // Only registered interfaces are evicted, so the next lookup of each re-reads the
            // configuration and builds a new instance.
            invoiceServiceInterfaces.forEach(inter -> services.remove(inter));
        }
    }


    private static void updateServiceFromConfig(Class clazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        QFilter qFilter = QFilter.of("enable=? and status=?", "1", "C");
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});
        // Only records with enable "1" and status "C" count; zero or several matches throw with
        // the count, for example two enabled providers give a message ending in 2.
        if (serviceDOFromCache == null || serviceDOFromCache.size() != 1) {
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s", "InvoiceServiceFactory_2", "fi-er-business", new Object[0]), (serviceDOFromCache == null ? 0 : serviceDOFromCache.size())));
        }

        DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
        DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
        // Duplicate servicename values make Collectors.toMap throw IllegalStateException, so each
        // interface may appear on only one row.
        Map<String, String> serviceMap = serviceEntrys.stream().collect(Collectors.toMap(entry -> entry.getString("servicename"), entry -> entry.getString("serviceclass")));

        // 配置中已删除的服务从缓存中移除
        if (!serviceMap.containsKey(clazz.getName()) && services.containsKey(clazz)) {
            // After this eviction no row matches in the loop, so nothing is stored and
            // getSingletonService returns null.
            services.remove(clazz);
        }

        for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
            if (StringUtils.isBlank(entry.getKey())) {
                //什么也不做
            } else {
                if (StringUtils.equals(clazz.getName(), entry.getKey())) {

                    Class<?> serviceInterfaceClass = Class.forName(entry.getKey());
                    if (services.containsKey(serviceInterfaceClass)) {
                        // For example, with A cached and A configured, the existing instance is
                        // kept; with B configured, a new B replaces A. A blank implementation name
                        // leaves the cached instance untouched.
                        if (!StringUtils.equals(services.get(serviceInterfaceClass).getClass().getName(), entry.getValue())) {
                            String implClassName = entry.getValue();
                            if (StringUtils.isNotEmpty(implClassName)) {
                                services.put(Class.forName(entry.getKey()), Class.forName(implClassName).newInstance());
                            }
                        }
                    } else {
                        String implClassName = entry.getValue();
                        if (StringUtils.isNotEmpty(implClassName)) {
                            // When nothing is cached, a non-empty class name is instantiated and
                            // stored; an empty one leaves the interface uncached.
                            services.put(Class.forName(entry.getKey()), Class.forName(implClassName).newInstance());
                        }
                    }
                }
            }
        }

    }


    /**
     * Performs the same provider lookup but returns the configured implementation Class for clazz
     * without instantiating or caching it. It returns null when the interface has no row or its
     * implementation name is empty.
     */
    private static Class updateServiceFromConfigNew(Class clazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        QFilter qFilter = QFilter.of("enable=? and status=?", "1", "C");
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});
        if (serviceDOFromCache == null || serviceDOFromCache.size() != 1) {
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s", "InvoiceServiceFactory_2", "fi-er-business", new Object[0]), (serviceDOFromCache == null ? 0 : serviceDOFromCache.size())));
        }

        DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
        DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
        Map<String, String> serviceMap = serviceEntrys.stream().collect(Collectors.toMap(entry -> entry.getString("servicename"), entry -> entry.getString("serviceclass")));

        for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
            if (!StringUtils.isBlank(entry.getKey())) {
                if (clazz.getName().equals(entry.getKey())) {
                    Class<?> serviceInterfaceClass = null;
                    if (StringUtils.isNotEmpty(entry.getValue())) {
                        serviceInterfaceClass = Class.forName(entry.getValue());
                    }
                    return serviceInterfaceClass;
                }
            }
        }

        return null;
    }

}

/*
 * Intercepts calls on an IErTripStdService. When a bill is present, each call is first offered to
 * the ErExpandServiceFacade trip-standard hook together with the method, its arguments, the bill
 * and extMap. Any result other than the string "-1" is returned directly; otherwise the wrapped
 * service runs. getInstance builds the proxy over the service class's own interfaces.
 */
package kd.fi.er.business.tripstd.service.imp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.sdk.annotation.SdkDeprecated;

public class ErTripStdServiceProxy implements InvocationHandler{
    private IErTripStdService  service;
    private DynamicObject bill;
    /**
     * The constructor replaces this initial map, so extMap can be null.
     */
    private Map<String,Object> extMap = new HashMap<>(1);

    @SdkDeprecated
    public ErTripStdServiceProxy(IErTripStdService  service,DynamicObject bill){
        this(service, bill,null);
    }

    public ErTripStdServiceProxy(IErTripStdService service,DynamicObject bill,Map<String,Object> extMap){
        this.service = service;
        this.bill = bill;
        this.extMap = extMap;
    }

    @SdkDeprecated
    public IErTripStdService getInstance(){
        Class<? extends IErTripStdService> cls= service.getClass();
        // getInterfaces lists only interfaces declared directly on the service class, not those
        // inherited from superclasses.
        return (IErTripStdService) Proxy.newProxyInstance(cls.getClassLoader(),cls.getInterfaces(),this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if(bill!=null){
            Object invokeTripStdService = ErExpandServiceFacade.get().invokeTripStdService(method, args, bill, extMap);
            if(!"-1".equals(invokeTripStdService)){
                return invokeTripStdService;
            }
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the service's own exception.
            throw e.getTargetException();
        }
    }

}

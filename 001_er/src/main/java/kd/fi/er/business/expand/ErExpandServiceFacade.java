/*
 * Routes calls to optional extension classes whose names come from ErStdConfig. Each class is
 * loaded by reflection, a new instance is created per call, and a method looked up by name and
 * parameter types is invoked on it. A single eagerly created instance is reached through get().
 * When no class is configured or the reflective call throws one of the caught exceptions, the
 * string -1 comes back instead of a result, so callers compare the result against FAILD. Each
 * SERVICE constant is a config key and its METHOD constant names the method to call on the class
 * configured under that key.
 */
package kd.fi.er.business.expand;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 标准单据扩展服务类
 */
@Deprecated
public class ErExpandServiceFacade {
    private static Log logger = LogFactory.getLog(ErExpandServiceFacade.class);
    /**
     * This instance is created at class load, and the private constructor keeps get() the only way
     * to reach an instance.
     */
    private static final ErExpandServiceFacade facade = new ErExpandServiceFacade();
    public static final String SERVICE_PAYAMOUNT_CALC = "ext.service.er.payamountCalc";
    /**
     * 计算付款金额extService方法名
     */
    public static final String METHOD_PAYAMOUNT_CALC = "payamountCalc";
    /**
     * 金额控制
     */
    public static final String SERVICE_AMOUNT_CONTROL = "ext.service.er.amountControl";
    /**
     * 金额控制extService方法名
     */
    public static final String METHOD_AMOUNT_CONTROL = "amountControl";
    /**
     * 收款金额变更
     */
    public static final String SERVICE_CHANGE_RECIVEAMOUNT = "ext.service.er.changeReciveAmount";
    /**
     * extService方法名
     */
    public static final String METHOD_CHANGE_RECIVEAMOUNT = "changeReciveAmount";
    /**
     * 是否启用差标控制
     */
    public static final String SERVICE_ENABLE_TRIPSTRANDCTRL = "ext.service.er.enableTripStandCtrl";
    /**
     * Enable trip stand ctrl ext service method.
     */
    public static final String METHOD_ENABLE_TRIPSTRANDCTRL = "enableTripStandCtrl";
    /**
     * 收款信息过滤
     */
    public static final String SERVICE_RECEIVE_BANKINFOF7 = "ext.service.er.receiveBankInfoF7";
    public static final String METHOD_RECEIVE_BANKINFOF7 = "receiveBankInfoF7";
    /**
     * 移动端切换申请人
     */
    public static final String SERVICE_RECEIVE_SWITCHAPPLIERMOB = "ext.service.er.switchApplierMob";
    public static final String METHOD_RECEIVE_SWITCHAPPLIERMOB = "switchApplierMob";
    /**
     * 移动端选择账户
     */
    public static final String SERVICE_RECEIVE_ACCOUNTSELECTMOB = "ext.service.er.accountSelectMob";
    public static final String METHOD_RECEIVE_ACCOUNTSELECTMOB = "accountSelectMob";
    /**
     * 账户信息行点击
     */
    public static final String SERVICE_RECEIVE_ACCOUNTINFOROWCLICK = "ext.service.er.accountInfoRowClick";
    public static final String METHOD_RECEIVE_ACCOUNTINFOROWCLICK = "accountInfoRowClick";
    /**
     * 填充银行信息
     */
    public static final String SERVICE_RECEIVE_FILLBANKINFO_PC = "ext.service.er.fillbankInfoPC";
    public static final String METHOD_RECEIVE_FILLBANKINFO_PC = "fillbankInfoPC";

    public static final String SERVICE_RECEIVE_FILLBANKINFO_MB = "ext.service.er.fillbankInfoMB";
    public static final String METHOD_RECEIVE_FILLBANKINFO_MB = "fillbankInfoMB";

    /**
     * 业务表单扩展方法key
     */
    public static final String SERVICE_GET_BILLTYPECODE = "ext.service.er.getBillTypeCode";
    public static final String METHOD_GET_BILLTYPECODE = "extendHandle";

    /**
     * Prefix for trip standard config keys; invokeTripStdService joins it with the called method's
     * name.
     */
    private static final String EXT_SUBFIX = "IErTripStdService.";

    /**
     * Sentinel that invokeExtService returns when no extension result is available;
     * invokeTripStdService returns the same literal.
     */
    public static final String FAILD = "-1";

    private ErExpandServiceFacade() {

    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    @SdkDeprecated
    public static ErExpandServiceFacade get() {
        return facade;
    }

    /**
     * Invoke ext service object.
     *
     * @param serviceName   the service name
     * @param methodName    the method name
     * @param params        the params
     * @param paramterTypes the paramter types
     * @return the object, or FAILD when no extension is configured or the call fails
     */
    @SdkDeprecated
    public Object invokeExtService(String serviceName, String methodName, Object[] params, Class<?>[] paramterTypes) {
        // The config value is a fully qualified class name; a blank or missing value skips
        // reflection and leaves FAILD as the result.
        String extClazz = ErStdConfig.get(serviceName);
        Object result = FAILD;
        if (StringUtils.isNotBlank(extClazz)) {
            try {
                Class<?> clazz = Class.forName(extClazz);
                // The class needs an accessible no-argument constructor and a public method whose
                // declared parameter types equal paramterTypes. params must line up with those
                // types, otherwise invoke throws IllegalArgumentException, which is caught below.
                result = clazz.getMethod(methodName, paramterTypes).invoke(clazz.newInstance(), params);
            } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException
                    | InstantiationException e) {
                // Exceptions thrown inside the extension method arrive wrapped in
                // InvocationTargetException and are logged here rather than rethrown, leaving
                // FAILD as the return value.
                logger.error(String.format("extService 【%s】 error:", methodName), e); // NOSONAR;
            }
        }
        return result;
    }


    /**
     * invoke ext Service initnewDataMap
     *
     * @param view    the view
     * @param billMap the bill map
     */
    public void invokeInitNewDataMap(IFormView view, Map<String, Object> billMap) {
        // This uses the fixed key ext.service.er rather than a per-service key. Nothing is
        // returned, so the extension can act only through the view and billMap it receives.
        String extClazz = ErStdConfig.get("ext.service.er");
        if (StringUtils.isNotBlank(extClazz)) {
            try {
                Class<?> clazz = Class.forName(extClazz);
                clazz.getMethod("initNewDataMap", IFormView.class, Map.class).invoke(clazz.newInstance(), view, billMap);
            } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException
                    | InstantiationException e) {
                logger.error("extService error:", e);
            }
        }
    }

    /**
     * 调用差标服务的扩展实现
     *
     * @param method            the method
     * @param args              the args
     * @param constructorParams the constructor params
     * @return the object
     */
    public Object invokeTripStdService(Method method, Object[] args, Object... constructorParams) {
        // 方法名
        String methodName = method.getName();
        // The key is the prefix plus the method name, so a method named check looks up
        // IErTripStdService.check.
        String extServiceName = ErStdConfig.get(EXT_SUBFIX.concat(methodName));
        Object result = "-1";
        if (StringUtils.isNotBlank(extServiceName)) {
            try {
                Class<?> extCls = Class.forName(extServiceName);
                // The extension class must declare a public constructor that takes a DynamicObject
                // and a Map. constructorParams is passed through as the argument array, so it
                // needs exactly two values of those types.
                Constructor<?> constructor = extCls.getConstructor(DynamicObject.class, Map.class);
                // 调用构造方法
                Object extInstance = constructor.newInstance(constructorParams);
                // 调用方法
                Method extMethod = extCls.getMethod(method.getName(), method.getParameterTypes());
                // The extension method is found by the same name and parameter types as the given
                // Method, so the extension class only has to mirror that signature and need not
                // implement its interface.
                result = extMethod.invoke(extInstance, args);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
                    | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // On any caught failure the result stays -1, the same value as FAILD.
                logger.error("extService error:", e);
            }
        }
        return result;
    }

}

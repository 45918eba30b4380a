/*
 * getInstance wraps the given IFormView in a java.lang.reflect.Proxy. The handler checks the
 * method name against MESSAGE_METHODS. A listed method whose first argument is a String has that
 * text stored in ErCloudFrameworkCache under the view's page id and TASK_MESSAGE, and returns
 * null. Every other call is forwarded to the wrapped view with the same arguments.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.business.cache.ErCloudFrameworkCache;

/**
 * 后台线程导入发票时给扩展服务使用的视图：提示类方法不直接发往前端（后台线程没有前端请求），
 * 提示内容记入页面的框架缓存 task_message（进度条页面关闭后由单据取出显示），其余方法照常调用原视图。
 */
public class SynInvoiceViewProxy {

    /**
     * 记录后台导入期间提示内容的缓存键
     */
    public static final String TASK_MESSAGE = "task_message";

    private static final Set<String> MESSAGE_METHODS = new HashSet<>(Arrays.asList(
            "showMessage", "showTipNotification", "showErrorNotification", "showSuccessNotification"));

    private final IFormView view;

    public SynInvoiceViewProxy(IFormView view) {
        this.view = view;
    }

    /**
     * 代理视图
     */
    public IFormView getInstance() {
        return (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[]{IFormView.class},
                (proxy, method, args) -> {
                    // A message method called with no arguments, or with a non-String first
                    // argument, is not diverted and reaches the real view.
                    if (MESSAGE_METHODS.contains(method.getName()) && args != null && args.length > 0 && args[0] instanceof String) {
                        ErCloudFrameworkCache.putValueByPageId(view.getPageId(), TASK_MESSAGE, (String) args[0]);
                        return null;
                    }
                    try {
                        return method.invoke(view, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping InvocationTargetException makes callers see the exception the
                        // view itself threw, not the reflection wrapper.
                        throw e.getTargetException();
                    }
                });
    }
}

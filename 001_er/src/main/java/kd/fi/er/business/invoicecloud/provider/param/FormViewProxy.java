package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 视图代理类，用于标记部分方法外部不允许调用
 */
public class FormViewProxy {

	/**
	 * Protected and held as given. The proxy passes on only controls, show parameters, entity id,
	 * page cache and prompts of the wrapped view.
	 */
	protected IFormView viewProxy;

	@SdkDeprecated
	public FormViewProxy(IFormView viewProxy) {
		this.viewProxy = viewProxy;
	}

	/**
	 * 根据控件标识来获取控件
	 * 
	 * @param controlKey
	 *            控件标识
	 * @return 控件对象
	 */
	public Control getControl(String controlKey) {
		// Not cloned, unlike the collections and types returned by the other proxies.
		return viewProxy.getControl(controlKey);
	}

	/**
	 * 获取页面的初始参数.
	 * 
	 * @return 返回初始参数值.
	 */
	public FormShowParameter getFormShowParameter() {
		return viewProxy.getFormShowParameter();
	}

	/**
	 * 获取页面的实体id
	 * 
	 * @return 实体id
	 */
	public String getEntityId() {
		return viewProxy.getEntityId();
	}

	/**
	 * 获取页面缓存
	 * 
	 * @param controlKey
	 *            未使用
	 * @return 页面缓存管理器
	 */
	public IPageCache getPageCache(String controlKey) {
		return viewProxy.getPageCache();
	}

	/**
	 * 显示提示
	 * 
	 * @param msg
	 *            提示信息内容
	 */
	public void showTipNotification(String msg) {
		viewProxy.showTipNotification(msg);
	}

	/**
	 * 显示一个对话框，根据ConfirmTypes的设置返回不同的选项按钮
	 * 
	 * @param msg
	 *            提示信息
	 * @param options
	 *            MessageBoxOptions
	 * @param confirmTypes
	 *            ConfirmTypes
	 * @param callBack
	 *            按钮点击后回调方法
	 */
	public void showConfirm(String msg, MessageBoxOptions options,
			ConfirmTypes confirmTypes, ConfirmCallBackListener callBack) {
		// The callback is passed on unchanged, so handling the button result is left entirely to
		// the listener.
		viewProxy.showConfirm(msg, options, confirmTypes, callBack);
	}

	/**
	 * 显示一个确认对话框，点确认时回调相关的方法
	 * 
	 * @param msg
	 *            提示信息内容
	 * @param options
	 *            MessageBoxOptions
	 * @param callBack
	 *            按钮点击后回调方法
	 */
	public void showConfirm(String msg, MessageBoxOptions options,
			ConfirmCallBackListener callBack) {
		viewProxy.showConfirm(msg, options, callBack);
	}

}

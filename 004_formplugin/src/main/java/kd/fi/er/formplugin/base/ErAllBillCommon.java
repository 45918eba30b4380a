/*
 * Writes a data log of the bill's current data entity before and after each save, submit,
 * saveapprove, approveandsubmit, checking, audit or isc_save operation. Each record is tagged with
 * the entity id, the operation key, the event stage and the form id, and all other operations pass
 * through without logging.
 */
package kd.fi.er.formplugin.base;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.log.LogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 所有单据表单插件的公共插件实现类
 */
public class ErAllBillCommon extends AbstractFormPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String opKey = ((FormOperate) args.getSource()).getOperateKey();
		// The same seven operation keys are listed in afterDoOperation, so a key added here should
		// be added there too if both snapshots are to be logged.
		if(StringUtils.equalsAny(opKey, "save", "submit",
				"saveapprove", "approveandsubmit", "checking", "audit", "isc_save")){
			// 打印DataModel里db存储数据
			IFormView view = this.getView();
			LogUtils.insertDataLog(this.getModel().getDataEntity(), view.getEntityId(), opKey, "form plugin in beforeDoOperation", view.getFormShowParameter().getFormId());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = ((FormOperate) args.getSource()).getOperateKey();
		if(StringUtils.equalsAny(opKey, "save", "submit",
				"saveapprove", "approveandsubmit", "checking", "audit", "isc_save")){
			// 打印DataModel里db存储数据
			IFormView view = this.getView();
			LogUtils.insertDataLog(this.getModel().getDataEntity(), view.getEntityId(), opKey, "form plugin in afterDoOperation", view.getFormShowParameter().getFormId());
		}
	}

}

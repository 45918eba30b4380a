/*
 * List plugin that marks the next bill opened from the list as international when it is started
 * from the newinternational toolbar item or operation. Either entry point stores a flag in the
 * page cache. beforeShowBill reads and removes the flag and passes it to the bill form as a custom
 * parameter, which TripAreaEdit.afterCreateNewData turns into the isinternational field.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 行政区域单据列表插件
 */
public class TripAreaListPlugin extends AbstractListPlugin {

	private static final String NEW_INTERNATIONAL = "newinternational";

	private static final Log logger = LogFactory.getLog(TripAreaListPlugin.class);
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[] { NEW_INTERNATIONAL });
	}

	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		if ((args.getSource() instanceof New)) {
			New newSource = (New) args.getSource();
			if (NEW_INTERNATIONAL.equals(newSource.getOperateKey())) {
				this.getView().getPageCache().put("newinternational", "true");
			}
		}
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
		String newinternational = this.getPageCache().get("newinternational");
		// The flag is removed on every bill opening, so it applies to one opening only and later
		// bills open without it.
		this.getPageCache().remove("newinternational");
		if ("true".equals(newinternational))
			e.getParameter().setCustomParam("newinternational", "true");
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * 点击新增国际区域时在页面缓存中做标记
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String itemKey = evt.getItemKey();
		if ("newinternational".equals(itemKey)) {
			this.getView().getPageCache().put("newinternational", "true");
		}
	}
}

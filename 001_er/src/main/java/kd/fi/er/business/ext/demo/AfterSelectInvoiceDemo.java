/*
 * Receives the JSON that the invoice cloud returns for a chosen invoice: cacheJsonFromInvoiceCloud
 * stores it on the instance, and a later finish call on that same instance parses it into a map
 * and reads its "data" entry as a list of maps.
 */
package kd.fi.er.business.ext.demo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * 发票云指定开票的结果回传处理
 *
 */
public class AfterSelectInvoiceDemo implements AfterSelectInvoice {
	private static final Log logger = LogFactory.getLog(AfterSelectInvoiceDemo.class);

	private String jsonFromInvoiceCloud = null;

	@Override
	public void cacheJsonFromInvoiceCloud(String jsonFromInvoiceCloud) {
		this.jsonFromInvoiceCloud = jsonFromInvoiceCloud;
	}

	public void finish(IFormView view) {
		view.getModel();
		// A null or empty payload ends finish before any parsing.
		if (StringUtils.isEmpty(jsonFromInvoiceCloud)) {
			return;
		}
		Map<String, Object> mapFromInvoiceCloud = SerializationUtils.fromJsonString(jsonFromInvoiceCloud, Map.class);
		List<Map> invoiceInfos = (List<Map>) mapFromInvoiceCloud.get("data");
	}
}

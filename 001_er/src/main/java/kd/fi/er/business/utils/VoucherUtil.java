/*
 * Opens the general-ledger vouchers generated from the given bills, with voucher ids supplied by
 * DapVoucherUtil. A single voucher opens as a gl_voucher bill on a new tab, in edit or view status
 * depending on a permission check for its organization. Several vouchers open as a gl_voucher list
 * restricted to those ids. Every path returns null, so the outcome is visible only on the view.
 */
package kd.fi.er.business.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class VoucherUtil {
	public static OperationResult findVoucher(Collection<Object> billIds, String billType,IFormView view){

		Set<Long> voucherids = DapVoucherUtil.getBuildVch(billIds, billType);

		// With no vouchers, a tip is shown and nothing opens.
		if (voucherids == null || voucherids.size() == 0) {
			view.showTipNotification(
					(ResManager.loadKDString("单据没有关联的凭证。", "VoucherUtil_0", "bos-ext-fi", new Object[0])));
			return null;
		}
		if (voucherids.size() == 1) {
            long billId = voucherids.iterator().next();
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(billId);
			showParameter.setFormId("gl_voucher");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

			// orgId stays 0 when no voucher row matches the id, and that 0 is then passed to the
			// permission check.
			long orgId = 0;
			// The try-with-resources block closes the DataSet after the org is read.
			try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org",
					new QFilter[] { new QFilter("id", "=", billId) }, (String) null)) {
				Iterator rowIterator = ds.iterator();
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					orgId = row.getLong("org");
				}
			}
			long userId = Long.parseLong(RequestContext.get().getUserId());

			int permissionResult = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac",
					"gl_voucher", "4715a0df000000ac");
			// Only a check result of 1 opens the voucher for editing; any other value opens it
			// read-only.
			if (permissionResult == 1) {
				showParameter.setStatus(OperationStatus.EDIT);
			} else {
				showParameter.setStatus(OperationStatus.VIEW);
			}
			showParameter.setHasRight(true);
			view.showForm(showParameter);
		} else {
            ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId("gl_voucher");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			// Each voucher id is added as a link-query key, so the list shows just those vouchers,
			// with both filter panels hidden.
			for (Iterator<Long> lt = voucherids.iterator(); lt.hasNext();) {
				Long pkid = lt.next();
				showParameter.addLinkQueryPkId(pkid);
			}
			showParameter.getCustomParams().put("org", "");
			showParameter.getCustomParams().put("booktype", "");
			view.showForm(showParameter);
		}
		return null;
	}
}

/*
 * Merges the source bill reports of several push results into the first result's report list and
 * shows a single push report from it; an empty or null list shows nothing.
 */
package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 合并多个下推结果的源单报告并显示下推报告
 */

public class ErEnhancedConvertReportUtil {

	@SdkDeprecated
	public static void showEnhancedConvertReport(List<ConvertOperationResult> convertResults, DrawArgs args,
			IFormView view) {
		if (CollectionUtils.isNotEmpty(convertResults)) {
			ConvertOperationResult result = convertResults.get(0);
			List<SourceBillReport> billReports = result.getBillReports();
			if (convertResults.size() > 1) {
				for (int i = 1; i < convertResults.size(); i++) {
					// Reports from every later result are appended to the first result's list, and
					// only that first result is passed to showReport.
					billReports.addAll(convertResults.get(i).getBillReports());
				}
			}
			Push.showReport(view, args, result);
		}
	}

}

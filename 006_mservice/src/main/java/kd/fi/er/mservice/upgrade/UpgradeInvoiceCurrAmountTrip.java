/*
 * Upgrade hook that runs the shared invoice rate and local-amount update for T_ER_ReimburseBill
 * and records the returned text in the upgrade result.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 更新差旅报销单发票的汇率和本位币金额
 *
 */
public class UpgradeInvoiceCurrAmountTrip implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            result.setLog("upgrade UpgradeInvoiceCurrAmountTrip ");
            // Index 0 pairs T_ER_ReimburseBill with T_ER_INVOICEINFO.
            result.setLog(new UpgradeInvoiceCurrAmount().execute(0));
        }catch (Exception ex){
            // execute turns failures inside updateBill into returned text, so only exceptions
            // outside it reach here.
            result.setErrorInfo(ex.getMessage());
            result.setLog(ex.getMessage());
        }
        return result;
    }

}

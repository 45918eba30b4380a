/*
 * Upgrade hook that runs the shared invoice rate and local-amount update for t_er_pubreimbill and
 * records the returned text in the upgrade result.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 更新 t_er_pubreimbill 单据发票的汇率和本位币金额
 *
 */
public class UpgradeInvoiceCurrAmountPub implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            result.setLog("upgrade UpgradeInvoiceCurrAmountPub ");
            // Index 2 pairs t_er_pubreimbill with t_er_pubreiminvoiceinfo.
            result.setLog(new UpgradeInvoiceCurrAmount().execute(2));
        }catch (Exception ex){
            // execute turns failures inside updateBill into returned text, so only exceptions
            // outside it reach here.
            result.setErrorInfo(ex.getMessage());
            result.setLog(ex.getMessage());
        }
        return result;
    }

}

/*
 * Picks the before-share generator for a reimbursement entity name, compared case-insensitively:
 * daily, trip and public reimbursement bills each get their own subclass, built with the given
 * name. Any other name, null included, raises KDBizException with a localized message carrying
 * that name.
 */
package kd.fi.er.business.share.befshare;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

public class BeforeShareBillGeneratorFactory {

    @SdkDeprecated
    public static AbstractBeforeShareBillGenerator get(String entityName) {
        if ("er_dailyreimbursebill".equalsIgnoreCase(entityName)) {
            return new DailyReimburseBillBeforeShareBillGenerator(entityName);

        } else if ("er_tripreimbursebill".equalsIgnoreCase(entityName)) {
            return new TripReimburseBillBeforeShareBillGenerator(entityName);

        } else if ("er_publicreimbursebill".equalsIgnoreCase(entityName)) {
            return new PublicReimburseBillBeforeShareBillGenerator(entityName);
        }
        String errMsg = String.format(ResManager.loadKDString("实体类型[%1$s]未定义事前分摊单生成实现类。",
                "BeforeShareBillGeneratorFactory_0", "fi-er-business", new Object[0]), entityName);
        throw new KDBizException(errMsg);
    }
}

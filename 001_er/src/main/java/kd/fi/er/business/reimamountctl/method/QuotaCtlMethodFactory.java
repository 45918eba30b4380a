/*
 * Picks the quota control strategy by code: "A" accumulative, "B" monthly, "E" quarterly and "C"
 * yearly, returning a new instance on every call.
 */
package kd.fi.er.business.reimamountctl.method;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 额度控制方式 service 工厂
 */
public class QuotaCtlMethodFactory {

    @SdkDeprecated
    public static QuotaCtlMethodService get(String cltMethod){

        QuotaCtlMethodService quotaCtlMethodService;
        if ("A".equals(cltMethod)) {
            quotaCtlMethodService = new AccumulativeQuotaCtlMethodServiceImpl();

        } else if ("B".equals(cltMethod)) {
            quotaCtlMethodService = new MonthlyQuotaCtlMethodServiceImpl();

        }else if ("E".equals(cltMethod)) {
            quotaCtlMethodService = new QuarterlyQuotaCtlMethodServiceImpl();

        }else if ("C".equals(cltMethod)) {
            quotaCtlMethodService = new YearlyQuotaCtlMethodServiceImpl();

        } else {
            // Any other code, including null, falls back to the accumulative strategy, since each
            // check calls equals on the literal.
            quotaCtlMethodService = new AccumulativeQuotaCtlMethodServiceImpl();
        }

        return quotaCtlMethodService;
    }

}

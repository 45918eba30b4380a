/*
 * Reuses the base class's invoice report data logic unchanged and only forwards the bill type,
 * plus an optional permission org map, to the inherited constructors.
 */
package kd.fi.er.report.invoice.service;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 报销单据发票查询报表取数逻辑
 */
public class TripReimburseInvoiceInfoImpl extends AbstractInvoiceInfoDataSet {
    @Deprecated
    @SdkDeprecated
    public TripReimburseInvoiceInfoImpl(String billType) {
        super(billType);
    }
    protected TripReimburseInvoiceInfoImpl(String billType,Map<String, Set<Long>> permOrgMap){
        super(billType,permOrgMap);
    }
}

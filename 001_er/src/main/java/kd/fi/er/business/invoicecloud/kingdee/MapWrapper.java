package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票云返回的原始发票json Map 的包装（旧版发票解析使用）
 */
@Deprecated
public class MapWrapper {
}

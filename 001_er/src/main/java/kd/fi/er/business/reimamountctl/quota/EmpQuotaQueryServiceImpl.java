package kd.fi.er.business.reimamountctl.quota;

/**
 * 人员额度查询：使用接口的默认实现（er_reimburseamount）
 */
public class EmpQuotaQueryServiceImpl implements QuotaQueryService {
}

/*
 * Contract for reading write-off history records of the billing pool, either for one billing id
 * and entry id pair or for collections of them.
 */
package kd.fi.er.business.dao.billing;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.dao.IErDao;

public interface IBillingPoolDao extends IErDao {

	/**
	 * 查询回冲历史明细
	 * @param billingid
	 * @param tentryid
	 * @return
	 */
	public List<DynamicObject> queryHistoryWriteOffRecord(Long billingid, Long tentryid);

	/**
	 * Collection form of the lookup; its records must also carry billingid and tentryid so that
	 * callers can group the mixed result by pair.
	 */
	public List<DynamicObject> queryHistoryWriteOffRecord(Collection<Long> billingid, Collection<Long> tentryid);
}

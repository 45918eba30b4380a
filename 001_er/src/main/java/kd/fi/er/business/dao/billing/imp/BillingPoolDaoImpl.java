/*
 * Reads rows from the er_billing_writeoff_rec entity through QueryServiceHelper, keeping the
 * entity name it was built with for the inherited ErDaoOrmImpl operations. Both lookups return
 * plain query rows holding only the listed amount, reason, operation and date fields, ordered by
 * createDate, oldest first.
 */
package kd.fi.er.business.dao.billing.imp;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.billing.IBillingPoolDao;
import kd.fi.er.business.dao.impl.ErDaoOrmImpl;

public class BillingPoolDaoImpl extends ErDaoOrmImpl implements IBillingPoolDao{
	public BillingPoolDaoImpl(String entityName) {
		super(entityName);
	}

	@Override
	public List<DynamicObject> queryHistoryWriteOffRecord(Long billingid, Long tentryid) {
		// Both filters must match, so a row is returned only when billingid and tentryid both
		// equal the given values.
		return QueryServiceHelper.query("er_billing_writeoff_rec",
				"poolreimburseamount,execamount,offsetamount,execoffsetamount,inoutamount,execinoutamount,reasonfortransferout,operateType,createDate",
				new QFilter[] { new QFilter("billingid","=",billingid), new QFilter("tentryid","=",tentryid) }, "createDate");
	}

	@Override
	public List<DynamicObject> queryHistoryWriteOffRecord(Collection<Long> billingid, Collection<Long> tentryid) {
		// Uses "in" on each column separately, so any billingid in the first set combined with any
		// tentryid in the second set matches, not only the pairs passed together.
		return QueryServiceHelper.query("er_billing_writeoff_rec",
				"poolreimburseamount,execamount,offsetamount,execoffsetamount,inoutamount,execinoutamount,reasonfortransferout,operateType,createDate,billingid,tentryid",
				new QFilter[] { new QFilter("billingid","in",billingid), new QFilter("tentryid","in",tentryid) }, "createDate");
	}
}

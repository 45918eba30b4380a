/*
 * Binds the shared trip ORM data access base to the er_tripreqbill entity by passing its name to
 * super.
 */
package kd.fi.er.business.dao.impl;

import kd.fi.er.business.dao.IErTripReqBillDao;

/**
 * 出差申请单（er_tripreqbill）DB操作
 */
public class ErTripReqBillDaoOrmImpl extends ErTripBaseDaoOrmImpl implements IErTripReqBillDao {

    public ErTripReqBillDaoOrmImpl() {
        super("er_tripreqbill");
    }
}

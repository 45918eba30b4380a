/*
 * Bill-level DAO for trip bills built on the inherited ErDaoOrmImpl helpers. The lookup method
 * finds a bill by its billno. Most update methods load a partial object holding only the fields
 * they change, set the new values and save it through SaveServiceHelper. Every update method
 * returns true once the save call returns.
 */
package kd.fi.er.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErTripBaseDao;
import kd.fi.er.common.ErBillStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

public class ErTripBaseDaoOrmImpl extends ErDaoOrmImpl implements IErTripBaseDao {

    @SdkDeprecated
    public ErTripBaseDaoOrmImpl(String entityName) {
        super(entityName);
    }

    

    @Override
    public DynamicObject queryOneByBillNo(String billNo) {
        QFilter filter = new QFilter("billno", "=", billNo);
        return this.queryOne(filter);
    }
    
    

    @Override
    public boolean update4WorkFlow(Object pk, ErBillStatusEnum billStatus, Object auditorPK){
        
        // Only billstatus and auditor are loaded, so the save writes back just these fields. The
        // status is stored as the enum's string form.
        DynamicObject dobj = dao.generateDynamicObject(pk, comma("billstatus","auditor"));
        dobj.set("billstatus",billStatus.toString());
        dobj.set(id("auditor"),auditorPK);
        SaveServiceHelper.save(new DynamicObject[]{dobj});

        return true;
    }
    
    @Override
    public boolean update4WorkFlow(DynamicObject erBaseBill, Object auditorPK){
        // A null auditorPK leaves the auditor as it is, and the bill is saved with whatever
        // changes the caller already made.
        if(auditorPK != null){
            erBaseBill.set(id("auditor"), auditorPK);
        }
        SaveServiceHelper.save(new DynamicObject[]{erBaseBill});
        return true;
    }

	@Override
	public boolean updateNumber(Object pk, String billNo) {
		DynamicObject dobj = dao.generateDynamicObject(pk, comma("billno"));
        dobj.set("billno", billNo);
        SaveServiceHelper.save(new DynamicObject[]{dobj});
		return true;
	}
	
	@Override
	public boolean updateStatus(Object pk, ErBillStatusEnum billStaus){
		// Loads only billstatus, sets the given pk on the object again, and stores the status as
		// the enum's string form.
		DynamicObject dbobj = dao.generateDynamicObject(pk, "billstatus");
		dbobj.set("id", pk);
		dbobj.set("billstatus", billStaus.toString());
		SaveServiceHelper.save(new DynamicObject[]{dbobj});
		return true;
	}  
}

/*
 * Declares travel-bill data access on top of IErDao. One update4WorkFlow overload takes a primary
 * key and an explicit status, the other the bill object; both take the auditor's key.
 */
package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 差旅单据DB操作接口：按单号查询，工作流回写状态与审核人，更新单号、状态
 */
public interface IErTripBaseDao extends IErDao {

    DynamicObject queryOneByBillNo(String billNo);

    boolean update4WorkFlow(Object pk, ErBillStatusEnum billStatus, Object auditorPK);

    boolean update4WorkFlow(DynamicObject erBaseBill, Object auditorPK);

    boolean updateNumber(Object pk, String billNo);

    boolean updateStatus(Object pk, ErBillStatusEnum billStaus);
}

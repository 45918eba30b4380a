/*
 * After a checking pay bill is deleted, unlinks the hotel, plane, train and vehicle checking bills
 * that pointed to it by clearing their pay bill number and id.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillDeletePlugin;

public class DeletePlugin extends BillDeletePlugin {
    protected String getInvoiceOrgName() {
        return "company";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the delete operation with at least one bill goes further; any other key or an empty
        // batch leaves linked bills untouched.
        if (!"delete".equals(e.getOperationKey()) || e.getDataEntities() == null
                || e.getDataEntities().length <= 0) {
            return;
        }
        if(!"er_checkingpaybill".equals(billEntityType.getName())){
            return;
        }
        // Collects the deleted bills' primary keys; for example, deleting bills 11 and 12 resets
        // every row of the four types whose paybillid is 11 or 12.
        List<Object> ids = Arrays.stream(e.getDataEntities()).map(m -> m.getPkValue()).collect(Collectors.toList());
        for (String billtype : Arrays.asList("er_hotelcheckingbill",
                "er_planecheckingbill",
                "er_traincheckingbill",
                "er_vehiclecheckingbill")) {
            IErDao CheckingBillDao = ErDaoFactory.getInstance(billtype);
            QFilter filter = new QFilter("paybillid", "in", ids);
            CheckingBillDao.update("paybillnum", "", filter);
            CheckingBillDao.update("paybillid", 0, filter);
        }
    }
}

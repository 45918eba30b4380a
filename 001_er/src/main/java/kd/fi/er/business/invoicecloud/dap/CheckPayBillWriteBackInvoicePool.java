/*
 * Writes voucher numbers onto check-pay bills, then sends one voucher message per bill. After the
 * inherited write-back, create, submit and bill-number adjustment store each bill's voucher number
 * in FVoucherNum by bill id. Delete blanks that column for all given ids, and other operations
 * leave it unchanged.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.fi.er.business.utils.AbstractErDAPWriteBackUtils;

public class CheckPayBillWriteBackInvoicePool extends AbstractErDAPWriteBackUtils {

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        super.writeBack(operation, billEntityNumber, billToVch);
        // The table name in both updates is the entity's alias, looked up from its metadata.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation || VoucherOperation.AdjustBillno == operation) {
            List<Object[]> params = new ArrayList<>(billToVch.size());
            for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
                Long billId = entry.getKey();
                Voucher voucher = entry.getValue();

                Object[] param = new Object[] {voucher.getVoucherNo(), billId};
                params.add(param);
            }
            // One parameter row per bill: voucher number, then bill id.
            DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set FVoucherNum = ?  where fid =?", params);

        } else if (VoucherOperation.Delete == operation) {
            // Ids are joined into the IN list, so bills 3 and 9 give fid in (3,9), and the column
            // is set to a single space.
            DB.execute(getDBRoute(), "update " + mt.getAlias() + " set FVoucherNum = ' '  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',')+")", new Object[]{});
        }

        // Each voucher is wrapped in a one-element list to match the list-valued map that
        // sendVoucherMsg takes.
        Map<Long, List<Voucher>> billToVchList = new HashMap<>(billToVch.size());
        billToVch.forEach((k, v) -> {
            List<Voucher> voucherLst = new ArrayList<>();
            voucherLst.add(v);
            billToVchList.put(k, voucherLst);
        });
        
        SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(), billEntityNumber, billToVchList);
    }

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {

    }

    @Override
    protected void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {

    }

}

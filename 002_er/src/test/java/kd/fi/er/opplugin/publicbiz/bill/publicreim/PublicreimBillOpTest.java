package kd.fi.er.opplugin.publicbiz.bill.publicreim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class PublicreimBillOpTest {

    private static final String ENTITY = "er_publicreimbursebill";

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void submitStopsAssetBillsWithoutOrgAndContractRowsWithoutPayee() {
        DynamicObject asset = Ops.entity(ENTITY, 1L);
        asset.set("billstatus", "A");
        asset.set("detailtype", "biztype_other");
        asset.set("reimbursetype", "asset");

        DynamicObject contract = Ops.entity(ENTITY, 2L);
        contract.set("billstatus", "A");
        contract.set("detailtype", "biztype_contract");
        DynamicObject exp = contract.getDynamicObjectCollection("expenseentryentity").addNew();
        exp.set("seq", 1);
        exp.set("wbsrcentryid", 6L);
        contract.getDynamicObjectCollection("accountentry").addNew().set("recsrcentryid", 5L);
        contract.getDynamicObjectCollection("writeoffmoney");

        OperationResult result = Ops.operate(PublicreimBillOp.class, ENTITY, "submit", "submit", asset, contract);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("资产组织不能为空。", "费用明细分录第1行：没有找到对应的收款信息。"), Ops.messages(result));
        assertTrue(MemoryStore.find(ENTITY).isEmpty());
    }
}

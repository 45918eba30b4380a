package kd.fi.er.opplugin.publicbiz.bill.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class ContractToChangeBillOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject contract(long id, String code, String projectAmount) {
        DynamicObject bill = Ops.entity("er_contractbill", id);
        bill.set("billno", "C" + id);
        bill.set("detailtype", "biztype_stopbill");
        bill.set("contractcode", code);
        bill.set("frameworkcontract", false);
        bill.getDynamicObjectCollection("termentry");
        bill.getDynamicObjectCollection("expenseentryentity");
        DynamicObject project = bill.getDynamicObjectCollection("projectentryentity").addNew();
        project.set("entrycontractamount", new BigDecimal(projectAmount));
        project.set("projectcanamount", new BigDecimal("1000"));
        return bill;
    }

    @Test
    public void aContractMayNotTakeMoreThanTheProjectHasLeftNorReuseACode() {
        OperationResult over = Ops.operate(ContractToChangeBillOp.class, "er_contractbill", "submit", "submit", contract(1L, "HT-1", "1200"));
        assertEquals(Arrays.asList("关联立项第1行的合同金额1200超出立项可用金额1000。"), Ops.messages(over));

        Ops.stored("er_contractbill", 9L, "billno", "C9", "contractcode", "HT-2", "detailtype", "biztype_applybill");
        OperationResult reused = Ops.operate(ContractToChangeBillOp.class, "er_contractbill", "submit", "submit", contract(2L, "HT-2", "500"));
        assertEquals(Arrays.asList("合同号已存在，请修改后提交。"), Ops.messages(reused));

        OperationResult ok = Ops.operate(ContractToChangeBillOp.class, "er_contractbill", "submit", "submit", contract(3L, "HT-3", "500"));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }
}

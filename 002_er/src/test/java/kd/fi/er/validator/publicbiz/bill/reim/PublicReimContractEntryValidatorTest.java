package kd.fi.er.validator.publicbiz.bill.reim;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class PublicReimContractEntryValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject reimbursement(long id, boolean withContract) {
        DynamicObject bill = Ops.entity("er_publicreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.set("detailtype", "biztype_contract");
        bill.set("ispush", false);
        bill.getDynamicObjectCollection("contractentry");
        if (withContract) {
            bill.getDynamicObjectCollection("contractentry").addNew().set("contractno", "HT-1");
        }
        return bill;
    }

    /** With contract binding on, a contract reimbursement without contract rows is warned about but still passes. */
    @Test
    public void aContractReimbursementWithoutContractsIsWarned() {
        ErCommonUtils.saveEMParameter(10L, "relationcontract", "1");
        OperationResult result = Ops.validate(new PublicReimContractEntryValidator(), "er_publicreimbursebill", "submit",
                reimbursement(1L, false), reimbursement(2L, true));
        assertEquals(Arrays.asList("关联合同分录未添加合同台账。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(1L, 2L), result.getSuccessPkIds());
    }
}

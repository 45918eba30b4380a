/*
 * Submits trip reimbursements through NewTripReimburseSubmitOp against business item 5. Item 5
 * bans the word 机密 in the description field and requires an attachment 行程单 on the attachmentpanel.
 * A sensitive description must bring the sensitive-word text. A plain description without an
 * upload must bring the attachment text. After a file is uploaded for bill 3, neither text may
 * appear.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.testsupport.Ops;

public class NewTripReimburseSubmitOpTest {

    /**
     * Built fresh in setUp; its two rule collections are also passed to the stored copy of type 5.
     */
    private DynamicObject bizItem;

    @Before
    public void setUp() {
        Ops.reset();
        // Attachments are kept apart from Ops, so they are cleared separately; the third case
        // uploads one.
        AttachmentServiceHelper.clear();
        bizItem = Ops.entity("er_standard_type", 5L);
        DynamicObject word = bizItem.getDynamicObjectCollection("sensetiveentity").addNew();
        word.set("verifyfield", "description");
        word.set("sensetivefield", "机密");
        DynamicObject attachment = bizItem.getDynamicObjectCollection("attachmententity").addNew();
        attachment.set("attachno", "attachmentpanel");
        attachment.set("attachname", "行程单");
        // Stores type 5 with the sensitive-word and attachment rows, so the rules can be found in
        // the store by that id.
        Ops.stored("er_standard_type", 5L, "sensetiveentity", bizItem.getDynamicObjectCollection("sensetiveentity"),
                "attachmententity", bizItem.getDynamicObjectCollection("attachmententity"));
    }

    private DynamicObject reimbursement(long id, String description) {
        // Stores company 10 again on every call and uses it as both company and cost company.
        DynamicObject company = Ops.stored("bos_org", 10L, "name", "公司A");
        DynamicObject bill = Ops.entity("er_tripreimburse_cardgrid", id);
        bill.set("billno", "TR" + id);
        bill.set("company", company);
        bill.set("costcompany", company);
        bill.set("bizitem", Ops.entity("er_standard_type", 5L));
        bill.set("description", description);
        // Reads the three entry collections without adding rows, so every bill has no trips,
        // payees or loan clearances.
        bill.getDynamicObjectCollection("tripentry");
        bill.getDynamicObjectCollection("accountentry");
        bill.getDynamicObjectCollection("clearloanentry");
        return bill;
    }

    @Test
    public void theBusinessItemsSensitiveWordsAndAttachmentsAreChecked() {
        List<String> sensitive = Ops.messages(Ops.operate(NewTripReimburseSubmitOp.class, "er_tripreimburse_cardgrid", "submit", "submit",
                reimbursement(1L, "机密会议")));
        // Only containment is checked, so other messages from the same submit do not fail the
        // test.
        assertTrue(sensitive.toString(), sensitive.contains("“description”包含敏感字“机密”。"));

        List<String> noAttachment = Ops.messages(Ops.operate(NewTripReimburseSubmitOp.class, "er_tripreimburse_cardgrid", "submit", "submit",
                reimbursement(2L, "客户拜访")));
        assertTrue(noAttachment.toString(), noAttachment.contains("请上传附件“行程单”。"));

        // Uploads one file named 行程单.pdf for bill id 3 on the attachmentpanel key, the id and
        // panel the third bill uses.
        AttachmentServiceHelper.upload("er_tripreimburse_cardgrid", 3L, "attachmentpanel",
                java.util.Collections.singletonList(java.util.Collections.singletonMap("name", "行程单.pdf")));
        List<String> clean = Ops.messages(Ops.operate(NewTripReimburseSubmitOp.class, "er_tripreimburse_cardgrid", "submit", "submit",
                reimbursement(3L, "客户拜访")));
        // Neither the sensitive-word text nor the upload text may appear for the third bill.
        assertFalse(clean.toString(), clean.stream().anyMatch(m -> m.contains("敏感字") || m.contains("请上传附件")));
    }
}

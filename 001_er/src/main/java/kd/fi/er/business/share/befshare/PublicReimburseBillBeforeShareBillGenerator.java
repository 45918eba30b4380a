/*
 * Turns a public reimbursement bill into a new share bill that is filled in before sharing.
 * getSelectProperties gives the comma-separated list of header, expense-entry and share-rule
 * fields to load from the reimbursement bill. fillFields then fills the share bill in a fixed
 * order: header fields and one wait entry per expense entry, then fresh wait-entry ids, then
 * copied share-rule rows relinked to those ids, then the source link row and the done entries.
 * Registered plugins are called after the property list is built, after fields are filled and
 * after the done entries are built.
 */
package kd.fi.er.business.share.befshare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.business.share.ShareBillService;
import kd.fi.er.common.utils.Er;
import kd.sdk.fi.er.extpoint.share.IAfterHandleShareLogic;

public class PublicReimburseBillBeforeShareBillGenerator extends AbstractBeforeShareBillGenerator {

	/**
	 * The entity name is handed to the base class; this class later uses entityName as the plugin
	 * argument and as the key for the table-define lookup.
	 */
	public PublicReimburseBillBeforeShareBillGenerator(String entityName) {
		super(entityName);
	}

	/**
	 * Names under expenseentryentity_rule are prefixed with the entry name, while header and
	 * expense-entry fields are plain. The result must cover every field that fillFields and
	 * setFieldByReimBOTP read.
	 */
	String getSelectProperties() {
		List<String> preparePropertys = new ArrayList<>(58);
		preparePropertys.add("company");
		preparePropertys.add("applier");
		preparePropertys.add("org");
		preparePropertys.add("applierpositionstr");
		preparePropertys.add("sharerule");
		preparePropertys.add("sharemethod");
		preparePropertys.add("sharerule_startdate");
		preparePropertys.add("sharerule_enddate");
		preparePropertys.add("autogenshare");

		preparePropertys.add("costcompany");
		preparePropertys.add("costdept");
		preparePropertys.add("iscurrency");
		preparePropertys.add("currency");
		preparePropertys.add("billno");

		preparePropertys.add("expenseitem");
		preparePropertys.add("std_project");
		preparePropertys.add("happendate");
		preparePropertys.add("entrycurrency");
		preparePropertys.add("exchangerate");
		preparePropertys.add("expenseamount");
		preparePropertys.add("currexpenseamount");
		preparePropertys.add("expeapproveamount");
		preparePropertys.add("expeapprovecurramount");
		preparePropertys.add("taxrate");
		preparePropertys.add("taxamount");
		preparePropertys.add("orientryamount");
		preparePropertys.add("remark");
		preparePropertys.add("is_special_invoice");
		preparePropertys.add("offset");
		preparePropertys.add("deductibletax");
		preparePropertys.add("invoiceno_entry");
		preparePropertys.add("invoicelink");
		preparePropertys.add("serialno_entry");
		preparePropertys.add("invoicetypeitem");
		preparePropertys.add("expensegoodsname");
		preparePropertys.add("taxclasscode");
		preparePropertys.add("airportconstructionfee");
		preparePropertys.add("itemfrom");
		preparePropertys.add("price");
		preparePropertys.add("expsharedamount");
		preparePropertys.add("curprice");
		preparePropertys.add("expquotetype");
		preparePropertys.add("std_entrycostcenter");
		preparePropertys.add("approvetax");
		preparePropertys.add("iteminoutamount");
		preparePropertys.add("entrycostcompany");
		preparePropertys.add("entrycostdept");

		preparePropertys.add("expenseentryentity_rule");
		preparePropertys.add("expenseentryentity_rule.entrycostcompany_orgrule");
		preparePropertys.add("expenseentryentity_rule.entrycostdept_orgrule");
		preparePropertys.add("expenseentryentity_rule.entryexpenseitem");
		preparePropertys.add("expenseentryentity_rule.std_entrycostcenter_crule");
		preparePropertys.add("expenseentryentity_rule.entrymonth_monthrule");
		preparePropertys.add("expenseentryentity_rule.std_project_comrule");
		preparePropertys.add("expenseentryentity_rule.sharecurrency_comrule");
		preparePropertys.add("expenseentryentity_rule.shareamount_comrule");
		preparePropertys.add("expenseentryentity_rule.shareappamount_comrule");
		preparePropertys.add("expenseentryentity_rule.sharewaitseq_comrule");
		preparePropertys.add("expenseentryentity_rule.sharewaitid_comrule");
		preparePropertys.add("expenseentryentity_rule.sharerate_comrule");

		// Plugins get the list itself, so they can add or remove names before it is joined;
		// callReplace's return value is ignored here.
		shareLogicPluginProxy.callReplace(logic -> {
			logic.handleLogicAfterGetPreparePropertys(entityName, preparePropertys);
			return null;
		});
		return Er.join(preparePropertys, ",");

	}

	/**
	 * The steps depend on each other: wait entries must exist before ids are handed out, and the
	 * id map must be complete before the rule rows are copied.
	 */
	void fillFields(DynamicObject shareBill, DynamicObject reimburseBill) {
		// 1、表单字段合并
		setFieldByReimBOTP(shareBill, reimburseBill);

		shareBill.set("sharerule", reimburseBill.get("sharerule"));
		shareBill.set("sharemethod", reimburseBill.get("sharemethod"));
		shareBill.set("sharerule_startdate", reimburseBill.get("sharerule_startdate"));
		shareBill.set("sharerule_enddate", reimburseBill.get("sharerule_enddate"));

		// 生成wait 分录的分摊规则明细分录出来 t_er_expensesharewait

		DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
		// An empty expense entry list gives zero wait entries, so genLongIds is asked for zero ids
		// and the loop does nothing.
		int waitSize = waitEntries.size();
		long[] waitIds = DB.genLongIds("t_er_expensesharewait", waitSize);
		int i = 0;

		// Maps each wait entry's source expense-entry id to its newly generated wait id, for
		// example expense entry 1001 to wait id 5001.
		Map<Long, Long> srcEntryIdAndId = new HashMap<>();
		for (DynamicObject waitEntry : waitEntries) {
			long waitId = waitIds[i];
			// 生成分录id
			waitEntry.set("id", waitId);
			// sourceentryid was set from the expense entry's primary key in setFieldByReimBOTP, so
			// it works as the lookup key for the old reference.
			srcEntryIdAndId.put(waitEntry.getLong("sourceentryid"), waitId);
			i++;
		}

		DynamicObjectCollection shareEntries = shareBill.getDynamicObjectCollection("expenseentryentity_rule");
		DynamicObjectCollection srcEntries = reimburseBill.getDynamicObjectCollection("expenseentryentity_rule");
		// Builds one share-rule row per rule row on the reimbursement bill, in the same order,
		// copying all values as they are except the wait reference.
		for (DynamicObject srcEntry : srcEntries) {
			// 生成分摊规则
			DynamicObject shareEntry = shareEntries.addNew();
			shareEntry.set("entrycostcompany_orgrule", srcEntry.get("entrycostcompany_orgrule"));
			shareEntry.set("entrycostdept_orgrule", srcEntry.get("entrycostdept_orgrule"));
			shareEntry.set("entryexpenseitem", srcEntry.get("entryexpenseitem"));
			shareEntry.set("std_entrycostcenter_crule", srcEntry.get("std_entrycostcenter_crule"));
			shareEntry.set("entrymonth_monthrule", srcEntry.get("entrymonth_monthrule"));
			shareEntry.set("std_project_comrule", srcEntry.get("std_project_comrule"));
			shareEntry.set("sharecurrency_comrule", srcEntry.get("sharecurrency_comrule"));
			shareEntry.set("shareamount_comrule", srcEntry.get("shareamount_comrule"));
			shareEntry.set("shareappamount_comrule", srcEntry.get("shareappamount_comrule"));
			shareEntry.set("sharewaitseq_comrule", srcEntry.get("sharewaitseq_comrule"));
			// On the reimbursement bill this reference holds an expense-entry id. Here it is
			// swapped for the new wait id: a rule row pointing at 1001 gets 5001. If no wait entry
			// came from that id, the map lookup gives null.
			Long oldWaitId = srcEntry.getLong("sharewaitid_comrule");
			shareEntry.set("sharewaitid_comrule", srcEntryIdAndId.get(oldWaitId));
			shareEntry.set("sharerate_comrule", srcEntry.get("sharerate_comrule"));
		}

		// Plugins see the share bill with its wait and rule entries filled in, before the link row
		// and the done entries are added.
		shareLogicPluginProxy.callReplace(logic -> {
			logic.handleLogicAfterFillFields(shareBill,reimburseBill);
			return null;
		});

		DynamicObjectCollection billHeads = shareBill.getDynamicObjectCollection("billhead_lk");
		// The source table id is looked up from entityName, so the link row follows whatever
		// entity this generator was built for.
		Long srcTableId = EntityMetadataCache.loadTableDefine(entityName, entityName).getTableId();
		// Adds exactly one link row per call, with seq 1, whose bill id and sid are both the
		// reimbursement bill's primary key.
		DynamicObject billHead = billHeads.addNew();
		billHead.set("billhead_lk_stableid", srcTableId);
		billHead.set("billhead_lk_sbillid", reimburseBill.getPkValue());
		billHead.set("billhead_lk_sid", reimburseBill.getPkValue());
		billHead.set("seq", 1);

		// Done entries are built only after the wait entries, rule rows and link row are in place,
		// including any changes made by plugins.
		ShareBillService.buildDoneEntry(shareBill);

		shareLogicPluginProxy.callReplace(logic -> {
			logic.handleLogicAfterBuildDoneEntry(shareBill);
			return null;
		});
	}

	/**
	 * Copies the header cost company, cost department, iscurrency flag and currency, then appends
	 * one wait entry per expense entry. It runs before any wait ids exist; fillFields assigns them
	 * afterwards.
	 */
	private void setFieldByReimBOTP(DynamicObject shareBill, DynamicObject reimburseBill) {
		shareBill.set("costcompany", reimburseBill.get("costcompany"));
		shareBill.set("costdept", reimburseBill.get("costdept"));
		shareBill.set("iscurrency", reimburseBill.get("iscurrency"));
		shareBill.set("currency", reimburseBill.get("currency"));
		DynamicObjectCollection srcEntries = reimburseBill.getDynamicObjectCollection("expenseentryentity");
		DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");

		for (DynamicObject srcEntry : srcEntries) {
			// 生成wait 分录
			DynamicObject waitEntry = waitEntries.addNew();
			// An entry without its own cost company falls back to the header cost company, so each
			// wait entry carries a company whenever the header has one.
			if (srcEntry.getDynamicObject("entrycostcompany") != null) {
				waitEntry.set("entrycostcompany_wait", srcEntry.getDynamicObject("entrycostcompany"));
			} else {
				// 为空取抬头成本公司
				waitEntry.set("entrycostcompany_wait", reimburseBill.getDynamicObject("costcompany"));
			}
			// The cost department falls back to the header in the same way; the company and
			// department fall back independently of each other.
			if (srcEntry.getDynamicObject("entrycostdept") != null) {
				waitEntry.set("entrycostdept_wait", srcEntry.getDynamicObject("entrycostdept"));
			} else {
				// 取抬头成本部门
				waitEntry.set("entrycostdept_wait", reimburseBill.getDynamicObject("costdept"));
			}
			// The source bill type is a fixed string and does not depend on entityName.
			waitEntry.set("srcbilltype", "er_publicreimbursebill");
			waitEntry.set("sourcebillid", reimburseBill.getPkValue());
			waitEntry.set("sourceentryid", srcEntry.getPkValue());
			waitEntry.set("sourcebillno", reimburseBill.get("billno"));
			waitEntry.set("expenseitem_wait", srcEntry.get("expenseitem"));
			waitEntry.set("std_project_wait", srcEntry.get("std_project"));
			waitEntry.set("happendate_wait", srcEntry.get("happendate"));
			waitEntry.set("entrycurrency_wait", srcEntry.get("entrycurrency"));
			waitEntry.set("exchangerate_wait", srcEntry.get("exchangerate"));
			waitEntry.set("expenseamount_wait", srcEntry.get("expenseamount"));
			waitEntry.set("currexpenseamount_wait", srcEntry.get("currexpenseamount"));
			waitEntry.set("expeapproveamount_wait", srcEntry.get("expeapproveamount"));
			// A few target fields use shortened suffixes such as _w, and the shared amount goes to
			// entrysharedamount, so these names cannot be built by adding _wait to the source
			// name.
			waitEntry.set("expeapprovecurramount_w", srcEntry.get("expeapprovecurramount"));
			waitEntry.set("taxrate_wait", srcEntry.get("taxrate"));
			waitEntry.set("taxamount_wait", srcEntry.get("taxamount"));
			waitEntry.set("orientryamount_wait", srcEntry.get("orientryamount"));
			waitEntry.set("remark_wait", srcEntry.get("remark"));
			waitEntry.set("is_special_invoice_wait", srcEntry.get("is_special_invoice"));
			waitEntry.set("offset_wait", srcEntry.get("offset"));
			waitEntry.set("deductibletax_wait", srcEntry.get("deductibletax"));
			waitEntry.set("iteminoutamount_wait", srcEntry.get("iteminoutamount"));
			waitEntry.set("invoiceno_entry_wait", srcEntry.get("invoiceno_entry"));
			waitEntry.set("invoicelink_wait", srcEntry.get("invoicelink"));
			waitEntry.set("serialno_entry_wait", srcEntry.get("serialno_entry"));
			waitEntry.set("invoicetypeitem_wait", srcEntry.get("invoicetypeitem"));
			waitEntry.set("expensegoodsname_wait", srcEntry.get("expensegoodsname"));
			waitEntry.set("taxclasscode_wait", srcEntry.get("taxclasscode"));
			waitEntry.set("airportconstructionfee_w", srcEntry.get("airportconstructionfee"));
			waitEntry.set("itemfrom_wait", srcEntry.get("itemfrom"));
			waitEntry.set("price_wait", srcEntry.get("price"));// 审批金额 含税金额
			waitEntry.set("entrysharedamount", srcEntry.get("expsharedamount"));// 分摊金额 不含税金额
			waitEntry.set("curprice_wait", srcEntry.get("curprice"));
			waitEntry.set("expquotetype_wait", srcEntry.get("expquotetype"));
			waitEntry.set("std_entrycostcenter_wait", srcEntry.get("std_entrycostcenter"));
			waitEntry.set("approvetax_wait", srcEntry.get("approvetax"));
		}

	}
}

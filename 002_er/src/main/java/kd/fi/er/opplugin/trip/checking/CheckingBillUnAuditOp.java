/*
 * Clears invoice data when checking bills are unaudited. Before the transaction, each bill that
 * passes the validator gets hasinvoice set to "0". After it, updatAllCheckingBillStatus runs
 * first: it finds the invoices linked to these bills, keeps those with status "1" or "5", then
 * finds every bill linked to those invoices. It resets those bills' invoice flag and tax, and
 * deletes the invoices and their links. Only then does endOperationTransaction set billstatus "A"
 * on the entities and on the matching er_allcheckingbill records, saving the latter, and pass the
 * distinct checking bill numbers to CheckingBillServiceHelper.
 */
package kd.fi.er.opplugin.trip.checking;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CheckingBillServiceHelper;
import kd.fi.er.validator.trip.checking.CheckingBillUnAuditValidator;

/**
 * 对账单反审核
 *
 */
public class CheckingBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the fields later steps touch on the operation's entities: hasinvoice is written before
     * the transaction and checkingbillnum is read after it.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("hasinvoice");
        e.getFieldKeys().add("totaltax");
        e.getFieldKeys().add("checkingbillnum");
    }

    /**
     * The validator filters the batch, so only bills that pass it appear in
     * getValidExtDataEntities below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new CheckingBillUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Only entities that passed validation are reset here; rejected ones keep their hasinvoice
        // value.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            validExtDataEntity.setValue("hasinvoice", "0");
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The invoice cleanup runs before the status updates below, so it reads the relation table
        // before this method changes anything else.
        super.endOperationTransaction(e);

        //更新所有对账单单据状态
        updatAllCheckingBillStatus(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // Sets drop duplicates, so a bill number shared by several bills reaches the helper once.
        Set<String> checkingbillnumList = new HashSet<>(dataEntities.length);

        Set<String> checkingBillIds = new HashSet<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            // 反审核后单据状态：已审批->已保存
            dataEntity.set("billstatus", "A");

            String checkingbillnum = dataEntity.getString("checkingbillnum");

            checkingbillnumList.add(checkingbillnum);

            // Primary keys are collected as strings here, unlike the Long keys used by the invoice
            // cleanup.
            checkingBillIds.add(String.valueOf(dataEntity.getPkValue()));

        }

        // Loads the er_allcheckingbill records whose checkingid matches one of these bills; each
        // one is moved to status "A" and saved, and a null map skips the save.
        Map<Object, DynamicObject> checkings = BusinessDataServiceHelper.loadFromCache("er_allcheckingbill", "id,billstatus,checkingid", new QFilter[]{new QFilter("checkingid", "in", checkingBillIds)});

        if (null != checkings) {
            for (DynamicObject value : checkings.values()) {
                value.set("billstatus", "A");
            }
            SaveServiceHelper.save(checkings.values().toArray(new DynamicObject[0]));
        }

        CheckingBillServiceHelper.updatCheckingHeaderBillStatusList(checkingbillnumList);
    }


    /**
     * 清除关联单据的发票标记与税额，并删除相关发票及其关联关系
     */
    private void updatAllCheckingBillStatus(EndOperationTransactionArgs e) {
        // The three queries chain: bill ids give invoice ids, these are narrowed by invoice
        // status, and the narrowed invoice ids give back every linked bill id.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> checkingBillIdSet = Sets.newHashSetWithExpectedSize(32);

        String entryname = "";

        for (DynamicObject dataEntity : dataEntities) {
            // The cast needs the primary keys to be Long; another key type throws
            // ClassCastException.
            Long checkingBillId = (Long) dataEntity.getPkValue();
            checkingBillIdSet.add(checkingBillId);

            // Overwritten on every pass, so the last entity's type name picks the DAO used below.
            entryname = dataEntity.getDataEntityType().getName();

        }

        ORM orm = ORM.create();

        // One WithDistinctable instance is shared by all three queries.
        WithDistinctable withDistinctable = WithDistinctable.get();


        // Receives the invoiceid of each relation row whose settleid is one of the unaudited
        // bills.
        Set<Long> invoiceidSet = Sets.newHashSetWithExpectedSize(32);
        //获取所有发票id
        DataSet er_invoicesettle_rel1 = orm.queryDataSet("updatAllCheckingBillStatus-er_invoicesettle_rel1",
                "er_invoicesettle_rel",
                "invoiceid",
                new QFilter[]{new QFilter("settleid", "in", checkingBillIdSet)},
                "",
                -1,
                withDistinctable
        );
        // The original exception is kept, so an error from close() is attached to it as suppressed
        // instead of replacing it; on success a close() error propagates normally.
        Throwable relFailure = null;
        try{
            if (null != er_invoicesettle_rel1) {
                while (er_invoicesettle_rel1.hasNext()) {
                    Row next = er_invoicesettle_rel1.next();
                    Long invoiceid = next.getLong("invoiceid");
                    invoiceidSet.add(invoiceid);
                }
            }
        }catch (Throwable failure){
            relFailure = failure;
            throw failure;
        }
        finally {
            if (er_invoicesettle_rel1 != null){
                if (relFailure != null){
                    try {
                        er_invoicesettle_rel1.close();
                    } catch (Throwable closeFailure){
                        relFailure.addSuppressed(closeFailure);
                    }
                }else {
                    er_invoicesettle_rel1.close();
                }
            }
        }
        Set<Long> invoiceids = Sets.newHashSetWithExpectedSize(32);

        // Only invoices with invoicestatus "1" or "5" go on to the reset and the deletes; linked
        // invoices in other states and their relation rows are left as they are.
        QFilter qFilter = new QFilter("id", "in", invoiceidSet);
        qFilter.and(new QFilter("invoicestatus", "in", new String[]{"1", "5"}));
        DataSet er_invoiceorderbill = orm.queryDataSet("updatAllCheckingBillStatus-er_invoiceorderbill",
                "er_invoiceorderbill",
                "id",
                new QFilter[]{
                        qFilter
                },
                "",
                -1,
                withDistinctable
        );
        Throwable invoiceFailure = null;
        try{
            if (null != er_invoiceorderbill) {
                while (er_invoiceorderbill.hasNext()) {
                    Row next = er_invoiceorderbill.next();
                    Long id = next.getLong("id");
                    invoiceids.add(id);
                }
            }
        }catch (Throwable failure){
            invoiceFailure = failure;
            throw failure;
        }
        finally {
            if (er_invoiceorderbill != null){
                if (invoiceFailure != null){
                    try {
                        er_invoiceorderbill.close();
                    } catch (Throwable closeFailure){
                        invoiceFailure.addSuppressed(closeFailure);
                    }
                }else {
                    er_invoiceorderbill.close();
                }
            }
        }


        //获取所有单据id
        Set<Long> settleidSet = Sets.newHashSetWithExpectedSize(32);

        // Reverse lookup over the narrowed invoices. It can return bills outside this operation:
        // if bills A and B share invoice 9 and only A is unaudited, B's id is still collected.
        DataSet er_invoicesettle_rel2 = orm.queryDataSet("updatAllCheckingBillStatus-er_invoicesettle_rel2",
                "er_invoicesettle_rel",
                "settleid",
                new QFilter[]{
                        new QFilter("invoiceid", "in", invoiceids)
                },
                "",
                -1,
                withDistinctable
        );
        Throwable settleFailure = null;
        try{
            if (null != er_invoicesettle_rel2) {
                while (er_invoicesettle_rel2.hasNext()) {
                    Row next = er_invoicesettle_rel2.next();
                    Long id = next.getLong("settleid");
                    settleidSet.add(id);
                }
            }
        }catch (Throwable failure){
            settleFailure = failure;
            throw failure;
        }
        finally {
            if (er_invoicesettle_rel2 != null){
                if (settleFailure != null){
                    try {
                        er_invoicesettle_rel2.close();
                    } catch (Throwable closeFailure){
                        settleFailure.addSuppressed(closeFailure);
                    }
                }else {
                    er_invoicesettle_rel2.close();
                }
            }
        }



        //更新关联单据的发票标记与税额
        IErDao settlesDao = ErDaoFactory.getInstance(entryname);
        // The DAO comes from the entity type name. Every bill found through the shared invoices is
        // reset to hasinvoice "0" and totaltax zero.
        DynamicObject[] settleDyns = settlesDao.query("id,hasinvoice,totaltax", new QFilter("id", "in", settleidSet));
        if (settleDyns != null) {
            for (DynamicObject settleDyn : settleDyns) {
                settleDyn.set("hasinvoice", "0");
                settleDyn.set("totaltax", BigDecimal.ZERO);
            }

            // Save is only called when the query returned at least one bill.
            if (settleDyns.length > 0) {
                settlesDao.save(settleDyns);
            }
        }


        //删除发票数据、删除发票关联
        QFilter invoiceFilter = new QFilter("id", "in", invoiceids);
        // Invoices are deleted first, then every relation row that points at them, including rows
        // that belong to other bills.
        QFilter[] invoiceFilters = {invoiceFilter};
        DeleteServiceHelper.delete("er_invoiceorderbill", invoiceFilters);
        QFilter invoiceRelFilter = new QFilter("invoiceid", "in", invoiceids);
        QFilter[] invoiceRelFilters = {invoiceRelFilter};
        DeleteServiceHelper.delete("er_invoicesettle_rel", invoiceRelFilters);

    }
}

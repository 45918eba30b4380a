/*
 * Converts selected trip settlement rows (plane, train and other checking bills) into a settlement
 * payment bill during a push. beforeBuildRowCondition narrows the selection when any chosen row is
 * not ready. afterBuildQueryParemeter asks for the source fields that afterCreateLink later reads
 * through the field-property map. afterFieldMapping stamps the current user's applier data on each
 * target bill. afterCreateLink rebuilds the settlement entry rows from the source rows, totals
 * them into header amounts and, when the company parameter allows, pulls loan and prepay balances
 * into write-off rows, spreads the settlement amount over them and refreshes the head amounts;
 * subclasses adjust it through the protected hooks.
 */
package kd.fi.er.business.trip.botp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.CheckingPayBillWriteOffMoneyUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 结算单行程单上推核算-结算单相关字段上推
 */
public class CheckingBillBOTPCheckingPay extends AbstractConvertPlugIn {
    /**
     * Receives the cumulative elapsed-time messages written while afterCreateLink pulls
     * settlement, loan and prepay data, plus per-entry skip reasons from drawBill.
     */
    private static Log logger = LogFactory.getLog(CheckingBillBOTPCheckingPay.class);
    /**
     * Key of the target entry that afterCreateLink prunes, refills with TICKET and SERVICE rows
     * and then totals into the header amounts.
     */
    protected static final String CHECKINGENTRY = "entryentity";
    /**
     * Name of the link sub-entry under each settlement row; buildLkEntry appends "_stableid",
     * "_sbillid" and "_sid" to it to form the link field names.
     */
    protected static final String CHECKINGENTRY_LK = "entryentity_lk";

    /**
     * Checks all selected source rows in one query; a single row that fails any of the readiness
     * tests changes the row condition for the whole push.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        /* 选中行中存在未结算、未确认或已有结算单的行程时，不允许下推 */
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Selected rows are reduced to their primary keys so the query below only inspects what
        // the user picked.
        List<Object> pkLists = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        String selectProperties = "id, ordernum, billstatus, isbalance, paybillnum, paybillid";
        // The three tests are isbalance not "1", billstatus not "C" and a non-zero paybillid; they
        // are combined with the id restriction on the next lines.
        QFilter filter = new QFilter("isbalance", "!=", "1");
        filter.or("billstatus", "!=", "C");
        filter.or("paybillid", "!=", 0);
        filter.and("id", "in", pkLists);
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(getSrcMainType().getName(), selectProperties, new QFilter[]{filter});
        // Instead of raising an error, the push gets a custom description, expression and QFilter
        // that all require billstatus '-1'; the description text is loaded from the resource key
        // CheckingBillBOTPCheckingPay_0.
        if (sourceBills != null && sourceBills.size() > 0) {
            e.setCustFilterDesc(ResManager.loadKDString("无", "CheckingBillBOTPCheckingPay_0", "fi-er-business", new Object[0]));
            e.setCustFilterExpression(" billstatus = '-1' ");
            QFilter qFilter = new QFilter("billstatus", "=", "-1");
            e.getCustQFilters().add(qFilter);
        }
    }

    /**
     * Each field added here becomes a key in the property map that afterCreateLink reads from; the
     * lookups there that have no null check (formid, ordernum, settlemain, totalamount, servicefee
     * and others) expect these keys to be present.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // formid picks the plane or train branch in afterCreateLink and setTicketNum, and names
        // the source entity whose table define is loaded for link rows.
        e.addSrcField("formid");
        e.addSrcField("id");
        e.addSrcField("settledept");//报销部门
        e.addSrcField("sourcebookedid");//预定人
        e.addSrcField("totalamount");//价税合计
        e.addSrcField("servicefee");//服务费含税价
        e.addSrcField("serviceamounttax");//服务费金额（补助）
        e.addSrcField("servicedeductrate");//服务费扣税率
        e.addSrcField("orderamounttax");//机票款
        e.addSrcField("orderdeductrate");//机票扣税率
        e.addSrcField("orderstatus");//订单状态
        e.addSrcField("paybillnum");//结算单号
        e.addSrcField("appliercompany");//申请人公司
        e.addSrcField("applierdept");//申请人部门
        e.addSrcField("applier");//申请人
        e.addSrcField("ticketnum");//机票票号
        e.addSrcField("ticketstatus");//机票状态
        e.addSrcField("checkingbillnum");//飞机结算单号
        e.addSrcField("trainticketnum");//火车
        e.addSrcField("ticketprice");//票价
        e.addSrcField("airportprice");//机建
        e.addSrcField("fuelprice");//燃油
        e.addSrcField("endorsementamount");//改签金额
        e.addSrcField("otheramount");//其他
        e.addSrcField("assuranceamount");//意外险
        e.addSrcField("refundamount");
        e.addSrcField("std_project");
        e.addSrcField("std_costcenter");
        e.addSrcField("parentordernum");//主订单号
        e.addSrcField("ordertype");//订单类型
        e.addSrcField("orderamounttax");//机票总金额
        e.addSrcField("serviceamounttax");//服务费合计
        e.addSrcField("refundamounttax");//退票费合计
        e.addSrcField("allorderbase");//总申请单
        e.addSrcField("oabillnum");//审批单号
        // The dotted path reads a field of the referenced allorderbase; afterCreateLink looks it
        // up under this same dotted key.
        e.addSrcField("allorderbase.reimbursenum");//报销单号
        e.addSrcField("settlemain");
        e.addSrcField("ordernum");
        e.addSrcField("operationtype");
    }

    /**
     * Overrides the applier, applier company and applier department of every generated bill with
     * the current user's defaults, whatever was mapped from the source rows.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        BillEntityType targetEntityType = getTgtMainType();
        String targetEntityNumber = targetEntityType.getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            Long userId = CommonServiceHelper.getCurrentUserID();
            // The returned map must hold a Long under "company" and a DynamicObject under "org";
            // otherwise the casts or getPkValue call below throw.
            Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(userId);
            Long appliercompanyId = (Long) userMap.get("company");
            Long applierdeptId = (Long) ((DynamicObject) userMap.get("org")).getPkValue();
            targetBill.set("applier_id", userId);
            targetBill.set("appliercompany_id", appliercompanyId);
            targetBill.set("applierdept_id", applierdeptId);
        }
    }

    /**
     * For each generated bill: prune stale entry rows, build new rows per source row, total them,
     * then optionally draw loan and prepay balances and allocate the settlement amount across them
     * before refreshing head amounts.
     */
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        // Taken once before the bill loop, so the later timing logs show time since the method
        // began, accumulated across bills.
        Long startTime = System.currentTimeMillis();
        // Entry type used to create the new TICKET and SERVICE rows so they match the target
        // entry's schema.
        EntryType targetEntryType = (EntryType) getTgtMainType().getAllEntities().get(CHECKINGENTRY);
        //原值字段Map, key为字段标识，value为字段原值属性
        Map<String, DynamicProperty> propMap = e.getFldProperties();
        String targetEntityNumber = getTgtMainType().getName();
        // Only target data entities of the main bill type are processed; each carries its own
        // source rows under "ConvertSource".
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection checkingEntrys = targetBill.getDynamicObjectCollection(CHECKINGENTRY);
            // A bill with no entry collection is skipped entirely, so no totals, draws or refresh
            // happen for it.
            if (checkingEntrys == null || checkingEntrys.size() < 0) {
                continue;
            }
            //单据行集合
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Rows with a blank checkingbillnum are dropped, and rows whose checkingbillnum equals
            // a current source ordernum are dropped so they are rebuilt below; any other row is
            // kept and later counted in the totals. Example: source ordernums A1 and B2, existing
            // rows A1, C3 and blank: A1 and blank are removed, C3 stays.
            Iterator<DynamicObject> iterator = checkingEntrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (null != next.get("checkingbillnum") && !next.getString("checkingbillnum").trim().isEmpty()) {
                    for (DynamicObject srcRow : srcRows) {
                        // String.valueOf turns a null ordernum into the text "null", so such a
                        // source row only matches an entry whose checkingbillnum is literally
                        // "null".
                        String ordernum = String.valueOf(propMap.get("ordernum").getValue(srcRow));
                        if (next.getString("checkingbillnum").equals(ordernum)) {
                            iterator.remove();
                            break; // 一旦移除一个元素就跳出内部循环
                        }
                    }
                } else {
                    iterator.remove(); // 直接在循环中移除元素
                }
            }


            // settlemain is read from source rows only until one gives a non-null value; only that
            // first organization is checked, and paycompany is set only when it is flagged
            // fisbankroll.
            Long settlemain = null;
            for (DynamicObject srcRow : srcRows) {
                String formid = String.valueOf(propMap.get("formid").getValue(srcRow));
                String ordernum = String.valueOf(propMap.get("ordernum").getValue(srcRow));
                // The source entity's main table define supplies the table id stored in link rows;
                // a source row whose formid has no table define produces no entry rows at all.
                TableDefine tableDefine = EntityMetadataCache.loadTableDefine(formid, formid);
                if (null == tableDefine) continue;
                Long sourceTableId = tableDefine.getTableId();
                Long billid = srcRow.getLong("id");
                if (null == settlemain) {
                    settlemain = (Long) propMap.get("settlemain").getValue(srcRow);
                    if (null != settlemain) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(settlemain, "bos_org", "id,fisbankroll");
                        if (null != dynamicObject && dynamicObject.getBoolean("fisbankroll")) {
                            targetBill.set("paycompany_id", settlemain);
                        }
                    }
                }
                String parentordernum = (String) propMap.get("parentordernum").getValue(srcRow);
                String ordertype = (String) propMap.get("ordertype").getValue(srcRow);
                //审批单号,报销单号
                String oabillnum = (String) propMap.get("oabillnum").getValue(srcRow);
                String reimbursenum = (String) propMap.get("allorderbase.reimbursenum").getValue(srcRow);
                String operationType = (String) propMap.get("operationtype").getValue(srcRow);

                //机票税额
                BigDecimal orderamounttax = (BigDecimal) propMap.get("orderamounttax").getValue(srcRow);
                //服务费税额
                BigDecimal serviceamounttax = (BigDecimal) propMap.get("serviceamounttax").getValue(srcRow);
                // Only refundamounttax is null-guarded; orderamounttax, totalamount, servicefee
                // and serviceamounttax are used in arithmetic below and must be non-null.
                BigDecimal refundamounttax = null == propMap.get("refundamounttax").getValue(srcRow) ? BigDecimal.ZERO : (BigDecimal) propMap.get("refundamounttax").getValue(srcRow);
                Long costOrg = (Long) propMap.get("settledept").getValue(srcRow);
                Long project = (Long) propMap.get("std_project").getValue(srcRow);
                Long std_costcenter = (Long) propMap.get("std_costcenter").getValue(srcRow);
                //获取结算单用户
                Long bookUser = getCheckingPayUser(propMap, srcRow);
                //总额
                BigDecimal totalAmount = (BigDecimal) propMap.get("totalamount").getValue(srcRow);
                //服务费
                BigDecimal servicefee = (BigDecimal) propMap.get("servicefee").getValue(srcRow);
                //服务费扣税率
                BigDecimal servicefeeRate = (BigDecimal) propMap.get("servicedeductrate").getValue(srcRow);
                //服务费增值税专用发票费用
                BigDecimal servicefeeTax = (BigDecimal) propMap.get("serviceamounttax").getValue(srcRow);

                // These optional amounts default to zero only when the field key is absent from
                // the map; a present key with a null value leaves the variable null.
                BigDecimal ticketprice = BigDecimal.ZERO;
                if (null != propMap.get("ticketprice")) {
                    ticketprice = (BigDecimal) propMap.get("ticketprice").getValue(srcRow);
                }
                BigDecimal airportprice = BigDecimal.ZERO;
                if (null != propMap.get("airportprice")) {
                    airportprice = (BigDecimal) propMap.get("airportprice").getValue(srcRow);
                }
                BigDecimal fuelprice = BigDecimal.ZERO;
                if (null != propMap.get("fuelprice")) {
                    fuelprice = (BigDecimal) propMap.get("fuelprice").getValue(srcRow);
                }
                BigDecimal endorsementamount = BigDecimal.ZERO;
                if (null != propMap.get("endorsementamount")) {
                    endorsementamount = (BigDecimal) propMap.get("endorsementamount").getValue(srcRow);
                }

                BigDecimal refundamount = BigDecimal.ZERO;
                if (null != propMap.get("refundamount")) {
                    refundamount = (BigDecimal) propMap.get("refundamount").getValue(srcRow);
                }

                BigDecimal otheramount = BigDecimal.ZERO;
                if (null != propMap.get("otheramount")) {
                    otheramount = (BigDecimal) propMap.get("otheramount").getValue(srcRow);
                }

                BigDecimal assuranceamount = BigDecimal.ZERO;
                if (null != propMap.get("assuranceamount")) {
                    assuranceamount = (BigDecimal) propMap.get("assuranceamount").getValue(srcRow);
                }

                //服务费增值税专用发票费用不含税
                BigDecimal servicefeeNotTax = servicefee.subtract(servicefeeTax);
                //机票
                BigDecimal ticketAmount = totalAmount.subtract(servicefee);
                //机票扣税率
                BigDecimal ticketRate = (BigDecimal) propMap.get("orderdeductrate").getValue(srcRow);
                //机票不含税 = 总额 - 服务费 - 机票税额 - 退票费税额
                BigDecimal ticketNotTax = totalAmount.subtract(servicefee).subtract(orderamounttax).subtract(refundamounttax);
                //结算单号
                Object checkingBillNum = propMap.get("checkingbillnum").getValue(srcRow);

                // A TICKET row is made whenever the ticket amount is non-zero, so negative amounts
                // also produce a row; a zero amount produces none.
                if (ticketAmount.compareTo(BigDecimal.ZERO) != 0) {
                    DynamicObject checkingRowTicket = new DynamicObject(targetEntryType);
                    // seq is computed from the current size right before appending, so new rows
                    // continue numbering after the rows kept by the pruning loop.
                    checkingRowTicket.set("seq", checkingEntrys.size() + 1);
                    checkingRowTicket.set("checkingbillid", billid);
                    // checkingbillnum carries the source ordernum; this is the value the pruning
                    // loop compares against on a later conversion, while the source
                    // checkingbillnum goes to checkingbillno below.
                    checkingRowTicket.set("checkingbillnum", ordernum);
                    checkingRowTicket.set("dept_id", costOrg);
                    checkingRowTicket.set("user_id", bookUser);
                    checkingRowTicket.set("std_project_id", project);
                    checkingRowTicket.set("std_costcenter_id", std_costcenter);
                    // The TICKET marker is what the totals loop uses to route this row into the
                    // per-operation-type amounts.
                    checkingRowTicket.set("serviceitem", "TICKET");
                    checkingRowTicket.set("actentryamount", ticketAmount);
                    checkingRowTicket.set("taxrate", ticketRate);
                    // Order and refund tax are combined here, so the header settaxamount includes
                    // refund tax through this row.
                    checkingRowTicket.set("taxamount", orderamounttax.add(refundamounttax));
                    checkingRowTicket.set("notaxoriamount", ticketNotTax);
                    // Base perationtype returns null, so with no override none of the "1" to "5"
                    // branches of the totals loop pick up TICKET rows.
                    checkingRowTicket.set("entry_operationtype", perationtype(propMap, srcRow));
                    checkingRowTicket.set("checkingbillno", checkingBillNum);

                    // 主订单号
                    checkingRowTicket.set("parentordernum", parentordernum);
                    //订单类型
                    checkingRowTicket.set("ordertype", ordertype);
                    //机票款金额（含税)
                    checkingRowTicket.set("orderamounttax", orderamounttax);
                    //服务费金额（含税）
                    checkingRowTicket.set("serviceamounttax", BigDecimal.ZERO);
                    //退票费金额（含税）
                    checkingRowTicket.set("refundamounttax", refundamounttax);
                    //审批单号
                    checkingRowTicket.set("oabillnum", oabillnum);
                    //报销单号
                    checkingRowTicket.set("reimbursenum", reimbursenum);
                    checkingRowTicket.set("businesstype", operationType);

                    // Plane rows get the full fare breakdown; route, time and flight number are
                    // copied only when the source exposes those fields, with the flight number
                    // stored in vendorname.
                    if ("er_planecheckingbill".equals(formid)) {
                        checkingRowTicket.set("ticketprice", ticketprice);
                        checkingRowTicket.set("airportprice", airportprice);
                        checkingRowTicket.set("fuelprice", fuelprice);
                        checkingRowTicket.set("endorsementamount", endorsementamount);
                        checkingRowTicket.set("refundamount", refundamount);
                        checkingRowTicket.set("otheramount", otheramount);
                        checkingRowTicket.set("assuranceamount", assuranceamount);
                        if (null != propMap.get("fromcityname")) {
                            checkingRowTicket.set("fromcity", propMap.get("fromcityname").getValue(srcRow));
                        }
                        if (null != propMap.get("tocityname")) {
                            checkingRowTicket.set("tocity", propMap.get("tocityname").getValue(srcRow));
                        }
                        if (null != propMap.get("takeofftime")) {
                            checkingRowTicket.set("departtime", propMap.get("takeofftime").getValue(srcRow));
                        }
                        if (null != propMap.get("landingtime")) {
                            checkingRowTicket.set("arrivetime", propMap.get("landingtime").getValue(srcRow));
                        }
                        if (null != propMap.get("flightno")) {
                            checkingRowTicket.set("vendorname", propMap.get("flightno").getValue(srcRow));
                        }
                    }

                    // Train rows carry only ticket price and refund amount from the fare
                    // breakdown; route, times and vendor are again copied only when present.
                    if ("er_traincheckingbill".equals(formid)) {
                        checkingRowTicket.set("ticketprice", ticketprice);
                        checkingRowTicket.set("refundamount", refundamount);
                        if (null != propMap.get("departaddress")) {
                            checkingRowTicket.set("fromcity", propMap.get("departaddress").getValue(srcRow));
                        }
                        if (null != propMap.get("arriveaddress")) {
                            checkingRowTicket.set("tocity", propMap.get("arriveaddress").getValue(srcRow));
                        }
                        if (null != propMap.get("departtime")) {
                            checkingRowTicket.set("departtime", propMap.get("departtime").getValue(srcRow));
                        }
                        if (null != propMap.get("arrivetime")) {
                            checkingRowTicket.set("arrivetime", propMap.get("arrivetime").getValue(srcRow));
                        }
                        if (null != propMap.get("vendorname")) {
                            checkingRowTicket.set("vendorname", propMap.get("vendorname").getValue(srcRow));
                        }
                    }

                    setTicketNum(propMap, srcRow, checkingRowTicket);
                    // Each generated row gets one link row back to its source bill before it is
                    // added to the entry collection.
                    buildLkEntry(sourceTableId, billid, checkingRowTicket);
                    checkingEntrys.add(checkingRowTicket);


                }

                // The SERVICE row is created after the ticket row is appended, so its seq follows
                // it: with 3 kept rows the ticket row is 4 and the service row 5.
                if (servicefee.compareTo(BigDecimal.ZERO) != 0) {
                    DynamicObject checkingRowService = new DynamicObject(targetEntryType);
                    checkingRowService.set("seq", checkingEntrys.size() + 1);
                    checkingRowService.set("checkingbillid", billid);
                    checkingRowService.set("checkingbillnum", ordernum);
                    checkingRowService.set("dept_id", costOrg);
                    checkingRowService.set("user_id", bookUser);
                    checkingRowService.set("std_project_id", project);
                    checkingRowService.set("std_costcenter_id", std_costcenter);
                    checkingRowService.set("serviceitem", "SERVICE");
                    checkingRowService.set("actentryamount", servicefee);
                    checkingRowService.set("taxrate", servicefeeRate);
                    checkingRowService.set("taxamount", servicefeeTax);
                    checkingRowService.set("notaxoriamount", servicefeeNotTax);
                    checkingRowService.set("entry_operationtype", perationtype(propMap, srcRow));
                    checkingRowService.set("checkingbillno", checkingBillNum);


                    // 主订单号
                    checkingRowService.set("parentordernum", parentordernum);
                    //订单类型
                    checkingRowService.set("ordertype", ordertype);
                    //机票款金额（含税)
                    checkingRowService.set("orderamounttax", BigDecimal.ZERO);
                    //服务费金额（含税）
                    checkingRowService.set("serviceamounttax", serviceamounttax);
                    //退票费金额（含税）
                    checkingRowService.set("refundamounttax", BigDecimal.ZERO);
                    //审批单号
                    checkingRowService.set("oabillnum", oabillnum);
                    //报销单号
                    checkingRowService.set("reimbursenum", reimbursenum);
                    checkingRowService.set("businesstype", operationType);

                    buildLkEntry(sourceTableId, billid, checkingRowService);
                    checkingEntrys.add(checkingRowService);


                }
            }

            //数据转换汇总
            BigDecimal planetotalamount = BigDecimal.ZERO;//机票总金额（含科目维度的费用类型为“飞机票款”、“服务费”、“机票燃油费”）
            BigDecimal rplanetotalamount = BigDecimal.ZERO;//退票总金额（含科目维度的费用类型为“改签费用”、“退票费用”）
            BigDecimal hoteltotalamount = BigDecimal.ZERO;//酒店总金额（含科目维度的费用类型为“酒店预定费”）
            BigDecimal traintotalamount = BigDecimal.ZERO;//火车总金额（含科目维度的费用类型为“购买票款”、“服务费”）
            BigDecimal rtraintotalamount = BigDecimal.ZERO;//火车退票总金额（含科目维度的费用类型为“退票费用”）
            BigDecimal vehicletotalamount = BigDecimal.ZERO;//用车总金额（含科目维度的费用类型为“网约车费用”）
            BigDecimal mealtotalamount = BigDecimal.ZERO;//餐饮总金额（含科目维度的费用类型为“餐饮费用”）
            BigDecimal servicetotalamount = BigDecimal.ZERO;//服务费总金额（含科目维度的费用类型为服务费）
            BigDecimal settaxamount = BigDecimal.ZERO;//方案税额

            // Totals cover every row in the entry, including rows kept by the pruning loop, not
            // only rows built above.
            for (DynamicObject checkingEntry : checkingEntrys) {
                String entry_operationtype = checkingEntry.getString("entry_operationtype");
                String serviceitem = checkingEntry.getString("serviceitem");
                BigDecimal ticketprice = checkingEntry.getBigDecimal("ticketprice");
                BigDecimal fuelprice = checkingEntry.getBigDecimal("fuelprice");
                BigDecimal endorsementamount = checkingEntry.getBigDecimal("endorsementamount");
                BigDecimal refundamount = checkingEntry.getBigDecimal("refundamount");
                BigDecimal actentryamount = checkingEntry.getBigDecimal("actentryamount");
                BigDecimal taxamount = checkingEntry.getBigDecimal("taxamount");

                // Plane totals add ticketprice and fuelprice only, so airportprice is not
                // included; example: ticketprice 800 and fuelprice 50 add 850. Endorsement and
                // refund amounts feed the separate refund total.
                if ("TICKET".equals(serviceitem) && "2".equals(entry_operationtype)) {
                    // 关注机票
                    planetotalamount = planetotalamount.add(ticketprice).add(fuelprice);
                    rplanetotalamount = rplanetotalamount.add(endorsementamount).add(refundamount);
                }
                // Train totals use ticketprice for purchases and refundamount for refunds,
                // mirroring the plane split.
                if ("TICKET".equals(serviceitem) && "4".equals(entry_operationtype)) {
                    //关注火车
                    traintotalamount = traintotalamount.add(ticketprice);
                    rtraintotalamount = rtraintotalamount.add(refundamount);
                }
                // Hotel, vehicle and meal totals take the whole row amount rather than a
                // breakdown.
                if ("TICKET".equals(serviceitem) && "1".equals(entry_operationtype)) {
                    //关注酒店
                    hoteltotalamount = hoteltotalamount.add(actentryamount);
                }
                if ("TICKET".equals(serviceitem) && "3".equals(entry_operationtype)) {
                    //关注用车
                    vehicletotalamount = vehicletotalamount.add(actentryamount);
                }
                if ("TICKET".equals(serviceitem) && "5".equals(entry_operationtype)) {
                    //关注餐费
                    mealtotalamount = mealtotalamount.add(actentryamount);
                }

                // SERVICE rows are summed regardless of their operation type.
                if ("SERVICE".equals(serviceitem)) {
                    //关注服务费
                    servicetotalamount = servicetotalamount.add(actentryamount);
                }
                //方案税额为各个费用类型的抵扣/不可抵扣金额之和
                settaxamount = settaxamount.add(taxamount);
            }

            targetBill.set("planetotalamount", planetotalamount);
            targetBill.set("rplanetotalamount", rplanetotalamount);
            targetBill.set("hoteltotalamount", hoteltotalamount);
            targetBill.set("traintotalamount", traintotalamount);
            targetBill.set("rtraintotalamount", rtraintotalamount);
            targetBill.set("vehicletotalamount", vehicletotalamount);
            targetBill.set("mealtotalamount", mealtotalamount);
            targetBill.set("servicetotalamount", servicetotalamount);

            //方案税额：差额三方协议 按照行程单明细金额/费用累计
            targetBill.set("settaxamount", settaxamount);
            // Without invoice rows the difference field keeps settaxamount as set here; with
            // invoice rows it is recomputed below.
            targetBill.set("differentffsettax", settaxamount);
            // 增值税发票抵扣金额 差额 = 增值税发票抵扣金额 - 方案税额
            BigDecimal invffsettaxamount = BigDecimal.ZERO;

            //增值税发票抵扣金额默认为0
            targetBill.set("invffsettaxamount", invffsettaxamount);

            // 遍历发票分录累计抵扣金额
            DynamicObjectCollection invoiceentry = targetBill.getDynamicObjectCollection("invoiceentry");
            // Every invoice row's offsetamount must be non-null for the sum; example: offsets 30
            // and 20 with settaxamount 55 give invffsettaxamount 50 and differentffsettax -5.
            if (invoiceentry != null && !invoiceentry.isEmpty()) {
                for (DynamicObject invoice : invoiceentry) {
                    invffsettaxamount = invffsettaxamount.add(invoice.getBigDecimal("offsetamount"));
                }
                targetBill.set("invffsettaxamount", invffsettaxamount);
                targetBill.set("differentffsettax",invffsettaxamount.subtract(settaxamount));
            }

            // The company set in afterFieldMapping drives both system parameters; a missing
            // company is passed as 0.
            Long companyId = targetBill.get("appliercompany_id") == null ? 0L : targetBill.getLong("appliercompany_id");
            Boolean autoDrawLoanBill = SystemParamterUtil.getAutoDrawLoanBill(companyId);
            // When automatic draw is off, no loan or prepay rows are pulled and no write-off
            // allocation runs; only the head amounts are refreshed.
            if (!autoDrawLoanBill) {
                // 系统参数不自动上提借款单，直接刷新整单并返回
                CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(targetBill);
                continue;
            }
            // When the action-local flag drawchecking is true, pulling is skipped, but any
            // existing write-off rows are still allocated below.
            Boolean drawchecking = (Boolean) ActionLocalCache.get().getDefaultIfNull("drawchecking", false);
            if (!drawchecking) {
                // setPayInfo may replace payer with the service provider, and payer is read after
                // this call for the supplier filter.
                setPayInfo(targetBill);
                logger.info("上拉耗费结算单：{}",System.currentTimeMillis()-startTime);
                Boolean isTripUpFilterBySupplier = SystemParamterUtil.getIsTripUpFilterBySupplier(companyId);
                DynamicObject currency = targetBill.getDynamicObject("currency");
                String payerType = targetBill.getString("payertype");
                DynamicObject payer = targetBill.getDynamicObject("payer");
                DynamicObject costcompany = targetBill.getDynamicObject("company");
                // Drawn bills must match the target currency on both the header and the expense
                // entry, have status "G" and a positive remaining balance.
                QFilter selectedEntryQfilter = new QFilter("expenseentryentity.entrycurrency", "=", ErCommonUtils.getPk(currency));
                selectedEntryQfilter.and("currency", "=", ErCommonUtils.getPk(currency));
                selectedEntryQfilter.and("billstatus", "=", "G");
                selectedEntryQfilter.and("expenseentryentity.orgiexpebalanceamount", ">", 0);
                ActionLocalCache.get().put("setFilter.entityId", "er_checkingpaybill");
                QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(CommonServiceHelper.getCurrentUserID(), companyId, ErCommonUtils.getPk(costcompany), "costcompany");
                // The extra filter from PublicUpBillUtil is ANDed in only when the helper returns
                // one.
                Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
                logger.info(String.format("结算单下推商旅付款申请单自动带出借款单companyId:%1$s,costcompany:%2$s,selectedEntryQfilter:%3$s", companyId, ErCommonUtils.getPk(costcompany), selectedEntryQfilter));
                // Loan bills are drawn before the payer restriction is added to the same filter
                // object, so that restriction applies only to the prepay draw below.
                drawBill(targetBill, "er_dailyloanbill", selectedEntryQfilter);
                logger.info("上拉耗费借款：{}", System.currentTimeMillis() - startTime);


                // ids stays empty unless the payer is a supplier or customer with a master id.
                Set<Long> ids = new HashSet<>();
                // 如果按供应商过滤，收款人为供应商或客户时取同一主数据的全部收款人
                if (isTripUpFilterBySupplier) {
                    if (StringUtils.equalsAny(payerType, "bd_supplier", "bd_customer")) {
                        Long billpayer_masterid = payer != null ? (Long) payer.get("masterid") : null;
                        if (billpayer_masterid != null) {
                            // All payer records sharing the bill payer's master id are collected,
                            // so prepay bills paid to any of them qualify; rows without an id are
                            // skipped and duplicates collapse in the set.
                            ids = QueryServiceHelper.query(payerType, "id",
                                            new QFilter[]{new QFilter("masterid", "=", billpayer_masterid)})
                                    .stream()
                                    .filter(payerRow -> payerRow != null && payerRow.get("id") != null)
                                    .map(payerRow -> payerRow.getLong("id"))
                                    .collect(Collectors.toSet());
                        }
                    }
                    selectedEntryQfilter.and("billpayerid", "in", ids);
                }
                drawBill(targetBill, "er_prepaybill", selectedEntryQfilter);
                logger.info("上拉耗费预付：{}", System.currentTimeMillis() - startTime);
            }

            // Spreads the settlement amount across write-off rows in order. Example: amount 1000
            // with balances 600 and 700: first row 600 leaving 400, second row 400 leaving 0, and
            // any later rows 0. An exact match such as 600 against 600 takes the else branch and
            // leaves 0.
            DynamicObjectCollection writeoffmoney = targetBill.getDynamicObjectCollection("writeoffmoney");
            if (writeoffmoney != null && writeoffmoney.size() > 0){
                // 借款核销本币金额精度
                int precision = AmountUtils.getAmountFieldPrecision(writeoffmoney.get(0), "curraccloanamount");
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                // 结算单金额
                BigDecimal actentryamount = AmountUtils.getEntryAmount(entryentity, "actentryamount");

                for (int i = 0; i < writeoffmoney.size(); i++){
                    DynamicObject entry = writeoffmoney.get(i);
                    BigDecimal loanamount = entry.getBigDecimal("loanamount");
                    // 对行核销金额进行分摊
                    if(actentryamount.compareTo(loanamount) > 0){
                        entry.set("accloanamount", loanamount);
                        // 本币
                        BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(loanamount,entry.getBigDecimal("loanexchangerate"),precision,entry.getString("writeoffquotetype"));
                        entry.set("curraccloanamount",currLoanAmount);
                        actentryamount = actentryamount.subtract(loanamount);
                    }
                    else{
                        entry.set("accloanamount", actentryamount);
                        // 本币
                        BigDecimal currLoanAmount = AmountUtils.getCurrencyAmount(actentryamount,entry.getBigDecimal("loanexchangerate"),precision,entry.getString("writeoffquotetype"));
                        entry.set("curraccloanamount",currLoanAmount);
                        // 结算单核销完毕;
                        actentryamount = BigDecimal.ZERO;
                    }
                }

            }

            // Runs after allocation so the head amounts reflect the final write-off values.
            CheckingPayBillWriteOffMoneyUtil.refreshCheckingPayHeadAmount(targetBill);
        }
    }

    /**
     * Loads bills of the given entity and appends one write-off row per expense entry that still
     * has a positive balance in the target bill's currency; rows are added in load order after any
     * existing write-off rows.
     */
    private void drawBill(DynamicObject targetBill, String srcEntity, QFilter selectedEntryQfilter) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntity, getBillSelectFileds(srcEntity), new QFilter[]{selectedEntryQfilter});
        // The expense entry's table id is what each write-off link row records as its source
        // table.
        Long targetTableId = EntityMetadataCache.loadTableDefine(srcEntity, "expenseentryentity").getTableId();
        logger.info("结算单下推商旅付款申请单自动带出借款单billSize:{}",bills.length);
        DynamicObject currency = targetBill.getDynamicObject("currency");
        // A target bill without currency compares as 0 against each entry's currency.
        long currencyId = currency == null ? 0L : currency.getLong("id");
        for (DynamicObject bill : bills) {
            DynamicObjectCollection loanBillExpenses = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject loanBillExpense : loanBillExpenses) {
                BigDecimal balanceAmount = loanBillExpense.getBigDecimal("orgiexpebalanceamount");
                // Balance and currency are checked again here on each loaded entry.
                if (balanceAmount == null || balanceAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    logger.info("结算单下推商旅付款申请单自动带出借款单balanceAmount<=0,pk:" + loanBillExpense.getPkValue());
                    continue;
                }
                // The entry currency must be present, since longValue is called on its primary
                // key.
                long entrycurrencyId = ErCommonUtils.getPk(loanBillExpense.getDynamicObject("entrycurrency")).longValue();
                if (currencyId != entrycurrencyId) {
                    logger.info("结算单下推商旅付款申请单自动带出借款单币种不一致,pk:" + loanBillExpense.getPkValue());
                    continue;
                }
                DynamicObjectCollection offRows = targetBill.getDynamicObjectCollection("writeoffmoney");
                DynamicObject offRow = createWriteOffLoanRow(loanBillExpense, targetTableId);
                // seq continues from the current size, so prepay rows are numbered after loan
                // rows.
                offRow.set("seq",offRows.size() + 1);
                //核销结算单上带出借款信息
                offRows.add(offRow);
            }

        }
    }


    /**
     * Builds one write-off row from a loan or prepay expense entry and its parent bill; the
     * allocated amounts start at the full remaining balance and are overwritten by the allocation
     * in afterCreateLink.
     */
    private DynamicObject createWriteOffLoanRow(DynamicObject loanExpense, Long sTableId) {
        EntryType offEntryType = (EntryType) getTgtMainType().getAllEntities().get("writeoffmoney");
        // The parent of the expense entry is the loaded loan or prepay bill, which supplies header
        // values such as bill number, applier and date.
        DynamicObject loanBill = (DynamicObject) loanExpense.getParent();

        DynamicObject offRow = new DynamicObject(offEntryType);

        String loanbillnov1 = loanBill.getString("billno");
        // The parent bill's applier must be set, otherwise getString is called on null.
        String loanperson = loanBill.getDynamicObject("applier").getString("name");
        Date loanapplydatev1 = loanBill.getDate("bizdate");
        String loandescriptionv1 = loanBill.getString("description");
        DynamicObject entrycostdept = loanExpense.getDynamicObject("entrycostdept");
        DynamicObject entrycostcompany = loanExpense.getDynamicObject("entrycostcompany");
        DynamicObject std_srcentrycostcenter = loanExpense.getDynamicObject("std_entrycostcenter");
        DynamicObject loancurrency = loanExpense.getDynamicObject("entrycurrency");
        DynamicObject expenseitem = loanExpense.getDynamicObject("expenseitem");
        BigDecimal loanexchangerate = loanExpense.getBigDecimal("exchangerate");
        BigDecimal loanamount = loanExpense.getBigDecimal("orgiexpebalanceamount");
        BigDecimal currloanamount = loanExpense.getBigDecimal("expebalanceamount");
        String expquotetype = loanExpense.getString("expquotetype");

        offRow.set("loanbillnov1", loanbillnov1);
        offRow.set("sourceentrycostdept", entrycostdept);
        offRow.set("sourceentrycostcompany", entrycostcompany);
        offRow.set("std_srcentrycostcenter", std_srcentrycostcenter);
        offRow.set("sourceexpenseitem", expenseitem);
        offRow.set("writeoffquotetype", expquotetype);
        offRow.set("loanperson", loanperson);
        offRow.set("loanapplydatev1", loanapplydatev1);
        offRow.set("loandescriptionv1", loandescriptionv1);
        offRow.set("loancurrency", loancurrency);
        offRow.set("loanexchangerate", loanexchangerate);
        offRow.set("loanamount", loanamount);
        offRow.set("currloanamount", currloanamount);
        offRow.set("accloanamount", loanamount);
        offRow.set("curraccloanamount", currloanamount);
        offRow.set("sourcebillid", loanBill.getPkValue());
        offRow.set("sourceentryid", loanExpense.getPkValue());
        // 记录来源单据的实体标识
        offRow.set("srcbilltype", loanBill.getDataEntityType().getName());
        // 如果是商旅预付款申请单上拉过来的，需要处理预付款特殊的字段 工程号，合同号
        if (loanBill.getDataEntityType().getName().equals("er_prepaybill")){
            //工程号
            offRow.set("loanprojectno", loanExpense.getString("entryprojectno"));
            //合同号
            offRow.set("loancontractno", loanExpense.getString("entrycontractno"));
            //收款人类型、收款单位
            offRow.set("srcentrywltype", loanBill.getString("billpayertype"));
            offRow.set("srcentrywlunit", loanBill.getDynamicObject("billpayerid"));
        }
        // One link row ties the write-off row to the source bill and expense entry, using the
        // expense entry table id passed in.
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffmoney_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("writeoffmoney_lk_stableid", sTableId);
        offLinkRow.set("writeoffmoney_lk_sbillid", loanBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", loanExpense.getPkValue());

        offLinkRows.add(offLinkRow);

        return offRow;
    }

    /**
     * Marks a generated ticket row as a travel ticket and copies its number: plane rows qualify
     * with ticket status UNUSED, USED or CHANGED, and train rows qualify unless orderstatus is
     * "3"; other rows are left unchanged.
     */
    private void setTicketNum(Map<String, DynamicProperty> propMap, DynamicObject srcRow, DynamicObject checkingRowTicket) {
        if ("er_planecheckingbill".equals(propMap.get("formid").getValue(srcRow)) && Arrays.asList(new String[]{"UNUSED", "USED", "CHANGED"}).contains(propMap.get("ticketstatus").getValue(srcRow))) {
            checkingRowTicket.set("travelbill", true);
            checkingRowTicket.set("ticketnum", propMap.get("ticketnum").getValue(srcRow));
        }

        if ("er_traincheckingbill".equals(propMap.get("formid").getValue(srcRow)) && !"3".equals(propMap.get("orderstatus").getValue(srcRow))) {
            checkingRowTicket.set("travelbill", true);
            checkingRowTicket.set("ticketnum", propMap.get("trainticketnum").getValue(srcRow));
        }
    }

    /**
     * 是否退票单
     */
    protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        // Base implementation answers false for every row; subclasses may override it.
        return false;
    }

    /**
     * Base value is null; an override supplies the operation type that the totals loop matches
     * against "1" to "5".
     */
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return null;
    }

    /**
     * Adds a single link row with seq 1, the source main table id and billid in both the source
     * bill id and source row id fields.
     */
    protected void buildLkEntry(Long sourceTableId, Long billid, DynamicObject checkingRow) {
        DynamicObjectCollection checkingRowTicketLinkRows = checkingRow.getDynamicObjectCollection(CHECKINGENTRY_LK);
        DynamicObject offLinkRow = new DynamicObject(checkingRowTicketLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set(CHECKINGENTRY_LK + "_stableid", sourceTableId);
        offLinkRow.set(CHECKINGENTRY_LK + "_sbillid", billid);
        offLinkRow.set(CHECKINGENTRY_LK + "_sid", billid);
        checkingRowTicketLinkRows.add(offLinkRow);
    }

    /**
     * getPassengerUser must not return null, since comparing it with 0L unboxes the value.
     */
    private Long getCheckingPayUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
        Long passenger = getPassengerUser(propMap, srcRow);
        return passenger != 0L ? passenger : (Long) propMap.get("sourcebookedid").getValue(srcRow);
    }

    /**
     * Base value 0 makes getCheckingPayUser fall back to the booked-by user.
     */
    protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
        return 0L;
    }

    /**
     * Looks up er_biz_info by the bill's server number, takes its provider and that provider's
     * bank accounts for the current payer type; any missing step returns with payer and bank
     * fields unchanged.
     */
    private void setPayInfo(DynamicObject targetBill) {
        String server = targetBill.getString("server");
        if (StringUtils.isBlank(server)) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{new QFilter("number", "=", server)});
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        Object provider = dynamicObject.get("provider");
        if (Objects.isNull(provider)) {
            return;
        }
        List<AccountInfo> accountInfo = PublicReimbursePayerAcctUtils.getAccountInfoByPayerId(targetBill.getString("payertype"), ErCommonUtils.getPk(provider));
        if (CollectionUtils.isEmpty(accountInfo)) {
            return;
        }

        //获取收款人的默认银行账户，无默认账户时取第一个
        AccountInfo tmpAccountInfo = accountInfo.get(0);
        // The first account flagged default wins; without any, the first account is kept.
        for (AccountInfo info : accountInfo) {
            if (info.isDefault()) {
                tmpAccountInfo = info;
                break;
            }
        }
        fillBankInfo(targetBill, tmpAccountInfo);
        // payer is set after the bank fields, and only when an account was found.
        targetBill.set("payer", provider);
    }


    /**
     * A null account clears the account number, bank and account name.
     */
    private void fillBankInfo(DynamicObject targetBill, AccountInfo accountInfo) {
        if (accountInfo != null) {
            targetBill.set("payeraccount", accountInfo.getAccount());
            targetBill.set("payerbank_id", ErCommonUtils.getPk(accountInfo.getBeBank()));
            targetBill.set("payeraccountname", accountInfo.getAccountName());
        } else {
            targetBill.set("payeraccount", null);
            targetBill.set("payerbank", null);
            targetBill.set("payeraccountname", null);
        }
    }

    /**
     * Returns the fields drawBill loads for loan and prepay bills, covering what
     * createWriteOffLoanRow reads; prepay bills also get payer, project and contract fields. Any
     * other entity loads only id.
     */
    protected String getBillSelectFileds(String srcEntity) {
        if (ErEntityTypeUtils.isDailyLoanBill(srcEntity)) {
            return "id, billno, billstatus, applier, bizdate," + "description, expenseentryentity.entrycurrency, " + "expenseentryentity.entrycostdept, " + "expenseentryentity.entrycostcompany," + "expenseentryentity.std_entrycostcenter," + " expenseentryentity.exchangerate, " + "expenseentryentity.orgiexpebalanceamount, " + "expenseentryentity.expebalanceamount," + "expenseentryentity.expenseitem,expenseentryentity.expquotetype";
        } else if (ErEntityTypeUtils.isPrePayBill(srcEntity)) {
            return "id, billno, billstatus, applier, bizdate," + "description, expenseentryentity.entrycurrency, " + "expenseentryentity.entrycostdept, " + "expenseentryentity.entrycostcompany,expenseentryentity.std_entrycostcenter," + "expenseentryentity.exchangerate, " + "expenseentryentity.orgiexpebalanceamount, " + "expenseentryentity.expebalanceamount,expenseentryentity.expenseitem,expenseentryentity.expquotetype," + "billpayertype,billpayerid," + "expenseentryentity.entryprojectno, expenseentryentity.entrycontractno";
        }
        return "id";
    }
}

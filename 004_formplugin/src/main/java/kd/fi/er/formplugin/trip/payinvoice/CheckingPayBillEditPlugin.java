/*
 * Runs the edit form of a bill that pays travel-service statements. It fills in the applier, the
 * payment mode and the payee bank account, shows an amount panel for each service type, and
 * reconciles statement rows against invoice rows. Invoice matching runs from the
 * invoicedetailmatch toolbar item and after rows are deleted from either entry. It writes match
 * flags, linked numbers, invoice totals and differences back onto both entry collections. Header
 * totals are rebuilt on row add and delete and on tax, amount and offset edits. Child forms (bank
 * pickers, applier change, checking confirmation) report back through closedCallBack keyed by
 * action id, and hyperlinks open source bills read-only.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEdit;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.StringUtils;

/**
 * Bill form plug-in that also serves as the tab-select and hyperlink listener for the controls it
 * registers in registerListener.
 */
public class CheckingPayBillEditPlugin extends AbstractBillPlugIn implements TabSelectListener,HyperLinkClickListener {

    /**
     * Control keys shown or hidden together in afterBindData. The plane list follows row type "2",
     * train "4", hotel "1", vehicle "3" and meal "5"; the service list is shown whenever the
     * statement has any rows.
     */
    private static List<String> PLANEAMOUNTLAB = Lists.newArrayList("tabplane", "labplane", "planetotalamount", "labplane1", "labrplane", "rplanetotalamount", "labrplane1");
    private static List<String> TRAINAMOUNTLAB = Lists.newArrayList("tabtrain", "labtrain", "traintotalamount", "labtrain1", "labrtrain", "rtraintotalamount", "labrtrain1");
    private static List<String> HOTELAMOUNTLAB = Lists.newArrayList("tabhotel", "labhotel", "hoteltotalamount", "labhotel1");
    private static List<String> VEHICLEAMOUNTLAB = Lists.newArrayList("tabvehicle", "labvehicle", "vehicletotalamount", "labvehicle1");
    private static List<String> MEALAMOUNTLAB = Lists.newArrayList("tabmeal", "labmeal", "mealtotalamount", "labmeal1");
    private static List<String> SERVICEMOUNTLAB = Lists.newArrayList("labservice", "servicetotalamount");
    public static final String CHANGE_APPLIER = "changeapplier";// 修改申请人

    /**
     * Wires each control to a handler in this class: the payeraccount button to click and
     * selectAccountByPayer, the advcontoolbarap toolbar to itemClick, the tabtrip tab to
     * tabSelected, entryentity hyperlinks to hyperLinkClick, and changeapplier to click. The null
     * checks let the form load when a control is absent from the layout.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听收款人账号
        TextEdit payerAccount = this.getControl("payeraccount");
        if (null!=payerAccount){
            payerAccount.addButtonClickListener(this);
        }
        this.addItemClickListeners("advcontoolbarap");
        // 监听Tab page改变事件
        Tab tab=this.getView().getControl("tabtrip");
        if (null!=tab){
            tab.addTabSelectListener(this);
        }
        // 监听行超链接事件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (null!=entryGrid){
            entryGrid.addHyperClickListener(this);
        }
        this.addClickListeners("changeapplier");//修改申请人
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the invoicedetailmatch item is handled here; every other item gets just the base
        // behaviour already run by super.
        if ("invoicedetailmatch".equals(itemKey)) {
            // 发票明细匹配：和行程单票号进行匹配
            this.ticketNumMatch();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control) evt.getSource();
        String keyName = key.getKey();
        // Dispatches on the clicked control's key. The applier dialog opens modal with
        // showProps=applierprops, and the er_changeapplier branch of closedCallBack reads the map
        // it returns.
        switch (keyName){
            case "payeraccount":
                selectAccountByPayer();
                break;
            case "changeapplier":
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("showProps", "applierprops");
                FormModel formModel = new FormModel("er_changeapplier", ResManager.loadKDString("个人信息", "ErExpenseBaseEdit_0", "fi-er-formplugin", new Object[0]), "1", true, customParam);
                formModel.setShowType(ShowType.Modal);
                ShowPageUtils.showPage(formModel, this);
                break;
            default:
                break;
        }
    }

    /**
     * 匹配发票明细
     */
    private void ticketNumMatch() {
        // Works in two passes. A parallel pass resets and rematches each domestic (type "2") or
        // international (type "4") TICKET row against the invoices and fills the shared concurrent
        // maps. A sequential pass then rolls type "4" rows up by parent order. Invoice rows get
        // ordernum, ordernum_tag and invoicematch; statement rows get match, invoicenum, invoice
        // totals and differences. Rows of other service items or types are not touched.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
        // 1.1组装匹配条件
        Map<String, List<DynamicObject>> invoiceMatchMap = invoiceentry.stream().collect(Collectors.groupingBy(e -> (e.getString("passengername") +
                e.getString("flighttrainnums") + "_" + e.getString("invoiceno"))));
        // Invoices are grouped under the key passengername + flighttrainnums + "_" + invoiceno,
        // e.g. "LiCA1501_0008123456", so a prefix test finds them by passenger and flight and a
        // suffix test by ticket number. setSize collects each distinct invoice number matched by
        // any row; its size is the count shown in the final tip.
        Set<String> setSize =ConcurrentHashMap.newKeySet(invoiceentry.size());
        // These maps are shared by the parallel tasks, hence concurrent maps and merge. For type
        // "2" the key is the row's checkingbillnum; for type "4" it is parentordernum + invoiceno.
        // invoicetotalamountMap also holds a marker of ONE under parentordernum + ordertype for
        // each matched type "4" row.
        Map<String,BigDecimal> invoicetotalamountMap = new ConcurrentHashMap<>(invoiceentry.size());
        Map<String,BigDecimal> invoicetaxMap=new ConcurrentHashMap<>(invoiceentry.size());
        // Keyed by parent order number, these maps hold the summed row amount and tax of the
        // matched type "4" rows and the set of invoice numbers those rows matched.
        Map<String,BigDecimal> parentorderamountMap = new ConcurrentHashMap<>(invoiceentry.size());
        Map<String,BigDecimal> parentordertaxMap=new ConcurrentHashMap<>(invoiceentry.size());
        Map<String, Set<String>> parentordernumMap = new ConcurrentHashMap<>(invoiceentry.size());
        // 记录发票单据是否已经设置ordernum
        Map<String,String> invoceSetMap=new ConcurrentHashMap<>();
        // 1.2匹配订单发票信息
        entryentity.parallelStream().forEach(entry->{
            // 1.2.1基础条件过滤
            if (!"TICKET".equals(entry.getString("serviceitem"))){
                return;
            }
            String entry_operationtype = entry.getString("entry_operationtype");
            // 非国内机票订单、国际机票订单VAT都不参与匹配
            List<String> operationtypes = Arrays.asList("2","4");
            // Only types "2" and "4" are reset and rematched; rows of other types keep whatever
            // match values they already had.
            if (!operationtypes.contains(entry_operationtype)){
                return;
            }
            // 1.2.2进行务匹配；航班号和票号+人名+发票号匹配
            entry.set("invoicenum","");
            // Every result field is cleared first, so a row that no longer matches shows no stale
            // invoice data. The matching below rebuilds the fields from scratch.
            entry.set("invoicenum_tag","");
            entry.set("invoicetotalamount",BigDecimal.ZERO);
            entry.set("invoicetax",BigDecimal.ZERO);
            entry.set("invoicedifferent",BigDecimal.ZERO);
            entry.set("invoicetaxdifferent",BigDecimal.ZERO);
            BigDecimal actentryamount = entry.getBigDecimal("actentryamount");
            BigDecimal taxamount = entry.getBigDecimal("taxamount");
            String entryVendorname = entry.getString("vendorname");
            // A blank vendor name or a missing user is replaced by a fixed placeholder, so that
            // blank values on the two sides never compare equal in the prefix test or the equals
            // checks.
            if (null==entryVendorname||entryVendorname.trim().isEmpty()){
                entryVendorname="entryVendorname";
            }
            String checkingbillnum = entry.getString("checkingbillnum");
            Date entryDeparttime = entry.getDate("departtime");
            String fromcity = entry.getString("fromcity");
            String tocity = entry.getString("tocity");
            String parentordernum = entry.getString("parentordernum");
            String ordertype = entry.getString("ordertype");
            String ticketnum = entry.getString("ticketnum");
            // Two different placeholders, "entry" here and "invoice" for the invoice date, keep
            // two missing dates from counting as the same day.
            String entryDeparttimeStr = "entry";
            if (null!=entryDeparttime){
                entryDeparttimeStr = TripCommonUtil.DateToShortStr(entryDeparttime);
            }

            DynamicObject user = entry.getDynamicObject("user");
            String entryUserName;
            if (null!=user){
                entryUserName=user.getLocaleString("name").getLocaleValue();
            }else {
                entryUserName="entryUserName";
            }

            //a机票订单票号和发票号码匹配,乘机人和发票中乘机人匹配,航班号和发票中航班号匹配 3个条件同时满足匹配 飞机票订单、国内机票订单都需要匹配
            //b 或者机票订单出发城市和发票中出发城市匹配,目的城市和发票中目的城市匹配，航班时间和发票中航班时间匹配,乘机人和发票中乘机人匹配，航班号和发票中航班号匹配 5个条件同时满足匹配 国际机票 VAT订单不需要匹配
            Boolean isMatch=false;
            // Per-row set of invoice numbers already counted. It stops an invoice number that
            // appears in several groups from being added twice, and it becomes the row's
            // invoicenum list.
            Set<String> invoicenumSet=new HashSet<>(invoiceentry.size());
            String finalEntryVendorname = entryVendorname;
            // A group is a candidate when its key ends with the row's ticket number (if the row
            // has one) or begins with user name + vendor name. Example: ticketnum "8123456"
            // selects key "LiCA1501_0008123456", and user "Li" with vendor "CA1501" selects it
            // too. Each invoice in a candidate group is then tested field by field.
            List<Map.Entry<String, List<DynamicObject>>> invoices = invoiceMatchMap.entrySet().stream()
                    .filter(v->(StringUtils.isNotBlank(ticketnum)&&v.getKey().contains(ticketnum)&&v.getKey().endsWith(ticketnum))
                    ||v.getKey().startsWith(entryUserName+finalEntryVendorname)).collect(Collectors.toList());
            for (Map.Entry<String, List<DynamicObject>> invoiceMap : invoices) {
                for (DynamicObject invoice : invoiceMap.getValue()) {
                    BigDecimal totalamount = invoice.getBigDecimal("totalamount");
                    BigDecimal offsetamount = invoice.getBigDecimal("offsetamount");
                    String invoiceno = invoice.getString("invoiceno");
                    String flighttrainnums = invoice.getString("flighttrainnums");
                    String passengername = invoice.getString("passengername");
                    // 记录已经记录过ordernum相关信息的发票信息
                    synchronized (invoceSetMap) {
                        // invoceSetMap records each invoiceno already reset in this run. The first
                        // row to reach an invoice clears its old ordernum fields, so linkOrderNum
                        // rebuilds the list from this run only; later rows append to it. The same
                        // map is the lock that linkOrderNum takes.
                        if (null == invoceSetMap.get(invoiceno)){
                            // 一张发票对应对部多个订单时，需要清空历史订单信息
                            invoice.set("ordernum","");
                            invoice.set("ordernum_tag","");
                            invoceSetMap.put(invoiceno,invoiceno);
                        }
                    }
                    // A repeated invoice number within this row is skipped, so its amounts are
                    // added only once.
                    if (invoicenumSet.contains(invoiceno)){
                        // 一个票号发现多张发票，无需重复计算该发票的价税合计、可抵扣金额
                        continue;
                    }
                    // Rule a: invoiceno ends with the row's ticket number, e.g. "0008123456" with
                    // "8123456", and the row is either a travel bill or of type "4".
                    if (StringUtils.isNotBlank(invoiceno)&&StringUtils.isNotBlank(ticketnum)&&invoiceno.contains(ticketnum)&&invoiceno.endsWith(ticketnum)&&(entry.getBoolean("travelbill")||"4".equals(entry_operationtype))){
                        // a 机票订单票号和发票号码匹配,乘机人和发票中乘机人匹配,航班号和发票中航班号匹配 3个条件同时满足匹配 飞机票订单、国内机票订单都需要匹配
                        // 记录关联订单号
                        linkOrderNum(invoice, checkingbillnum, invoceSetMap);

                        // 计算发票价税合计、可抵扣金额
                        // 国内机票订单直接累加即可
                        if ("2".equals(entry_operationtype)){
                            // Type "2" sums every matched invoice per statement number; e.g.
                            // invoices of 500 and 120 under "A1" give 620.
                            invoicetotalamountMap.merge(checkingbillnum, totalamount, BigDecimal::add);
                            invoicetaxMap.merge(checkingbillnum,offsetamount,BigDecimal::add);
                        }
                        // 国际机票订单，分票号记录即可
                        // B机票订单出发城市和发票中出发城市匹配,目的城市和发票中目的城市匹配，航班时间和发票中航班时间匹配,乘机人和发票中乘机人匹配，航班号和发票中航班号匹配 5个条件同时满足匹配 国际机票 VAT订单不需要匹配 VAT订单切分的每一小根时票号和父订单编号都是一样的
                        if ("4".equals(entry_operationtype)&&null==invoicetotalamountMap.get(parentordernum+invoiceno)){
                            // Type "4" stores each invoice only once per parent order, so legs of
                            // one parent order that share a ticket number do not count the same
                            // invoice twice.
                            invoicetotalamountMap.put(parentordernum+invoiceno,totalamount);
                            invoicetaxMap.put(parentordernum+invoiceno,offsetamount);
                        }

                        // Records the invoice against this row, flags the row as matched and
                        // counts the invoice toward the tip total.
                        invoicenumSet.add(invoiceno);
                        isMatch=true;
                        setSize.add(invoiceno);
                    }else {
                        // b 或者机票订单出发城市和发票中出发城市匹配,目的城市和发票中目的城市匹配，航班时间和发票中航班时间匹配,乘机人和发票中乘机人匹配，航班号和发票中航班号匹配 5个条件同时满足匹配 国际机票 VAT订单不需要匹配
                        String carrierdateStr = "invoice";
                        // Rule b needs the invoice's carrier date in the same short-date form as
                        // the row's depart time.
                        Date carrierdate = invoice.getDate("carrierdate");
                        if (null!=carrierdate){
                            carrierdateStr = TripCommonUtil.DateToShortStr(carrierdate);
                        }
                        String invoicefromcity = invoice.getString("invoicefromcity");
                        String invoicetocity = invoice.getString("invoicetocity");

                        // b1 国内机票第二判定条件
                        if ("2".equals(entry_operationtype)&&StringUtils.isNotBlank(carrierdateStr)&&carrierdateStr.equals(entryDeparttimeStr)&&entry.getBoolean("travelbill")&&entryUserName.equals(passengername)&&entryVendorname.equals(flighttrainnums)){
                            // 记录关联订单号
                            linkOrderNum(invoice, checkingbillnum, invoceSetMap);
                            // 计算发票价税合计、可抵扣金额
                            // 国内机票订单直接累加即可
                            invoicetotalamountMap.merge(checkingbillnum, totalamount, BigDecimal::add);
                            // Rule b1, domestic: same day, travel bill, user name equal to
                            // passengername and vendor name equal to flighttrainnums. The amounts
                            // then add to the statement number's totals, as in rule a.
                            invoicetaxMap.merge(checkingbillnum,offsetamount,BigDecimal::add);
                            invoicenumSet.add(invoiceno);
                            isMatch=true;
                            setSize.add(invoiceno);
                        }else if ("4".equals(entry_operationtype)&&StringUtils.isNotBlank(fromcity)&&StringUtils.isNotBlank(tocity)&&StringUtils.isNotBlank(carrierdateStr)&&fromcity.equals(invoicefromcity)&&tocity.equals(invoicetocity)&&carrierdateStr.equals(entryDeparttimeStr)&&entryUserName.equals(passengername)&&entryVendorname.equals(flighttrainnums)){
                            // B机票订单出发城市和发票中出发城市匹配,目的城市和发票中目的城市匹配，航班时间和发票中航班时间匹配,乘机人和发票中乘机人匹配，航班号和发票中航班号匹配 5个条件同时满足匹配 国际机票 VAT订单
                            // 记录关联订单号
                            linkOrderNum(invoice, checkingbillnum, invoceSetMap);
                            // 计算发票价税合计、可抵扣金额，同一父订单下同一发票只记录一次
                            if (null==invoicetotalamountMap.get(parentordernum+invoiceno)){
                                // Rule b2, international: same from city, to city, day, passenger
                                // and flight. As in rule a, the invoice is stored only once per
                                // parent order.
                                invoicetotalamountMap.put(parentordernum+invoiceno,totalamount);
                                invoicetaxMap.put(parentordernum+invoiceno,offsetamount);
                            }
                            invoicenumSet.add(invoiceno);
                            isMatch=true;
                            setSize.add(invoiceno);
                        }else {
                            // 标识并切发票是否可以和当前订单匹配过
                            synchronized (invoceSetMap) {
                                // No rule matched this invoice for this row. invoicematch then
                                // shows only whether the invoice is already linked to some order,
                                // so a failed test does not clear a link made by another row.
                                if (null!=invoice.get("ordernum")&&!invoice.getString("ordernum").trim().isEmpty()){
                                    invoice.set("invoicematch",true);
                                }else {
                                    invoice.set("invoicematch",false);
                                }
                            }

                        }
                    }
                }
            }
            // match stays false when no candidate passed, and the reset fields keep their zero and
            // blank values.
            entry.set("match",isMatch);
            // 符合匹配条件
            if (isMatch){
                // 国内机票赋值
                if ("2".equals(entry_operationtype)){
                    // Type "2" results: invoicedifferent = actentryamount − invoice total, e.g.
                    // 650 − 620 = 30, and invoicetaxdifferent is worked out the same way from
                    // taxamount and the offset total. Rows that share a checkingbillnum read the
                    // same map entry.
                    entry.set("invoicetotalamount",invoicetotalamountMap.get(checkingbillnum)==null?BigDecimal.ZERO:invoicetotalamountMap.get(checkingbillnum));
                    entry.set("invoicetax",invoicetaxMap.get(checkingbillnum)==null?BigDecimal.ZERO:invoicetaxMap.get(checkingbillnum));
                    entry.set("invoicedifferent",actentryamount.subtract(invoicetotalamountMap.get(checkingbillnum)==null?BigDecimal.ZERO:invoicetotalamountMap.get(checkingbillnum)));
                    entry.set("invoicetaxdifferent",taxamount.subtract(invoicetaxMap.get(checkingbillnum)==null?BigDecimal.ZERO:invoicetaxMap.get(checkingbillnum)));
                }
                // 国际机票订单
                if ("4".equals(entry_operationtype)){
                    // a,当前父订单账单编号关联上了多种账单编号，此处用于异常标识
                    invoicetotalamountMap.put(parentordernum+ordertype,BigDecimal.ONE);
                    // The ONE stored just above under parentordernum + ordertype is a marker read
                    // by the second pass, not an amount. The parent's invoice set and its amount
                    // and tax sums gather every matched leg of that parent order.
                    Set<String> invoiceset = parentordernumMap.computeIfAbsent(parentordernum, k -> ConcurrentHashMap.newKeySet());
                    invoiceset.addAll(invoicenumSet);
                    // b,父订单先只记录
                    parentorderamountMap.merge(parentordernum,actentryamount,BigDecimal::add);
                    parentordertaxMap.merge(parentordernum,taxamount,BigDecimal::add);
                }
                // 业务编号赋值
                String join = StringUtils.join(invoicenumSet.toArray(), ",");

                // invoicenum holds at most 50 characters of the comma list; invoicenum_tag keeps
                // the full list.
                entry.set("invoicenum",getSubStr(join,50));
                entry.set("invoicenum_tag",join);
            }
        });
        // 按父订单汇总匹配到的发票金额，ordertype仅处理以下类型
        LinkedList<String> ordertypes = new LinkedList<>();
        // The order of this list decides which order type of a parent order receives the totals in
        // the second pass.
        ordertypes.add("O");
        ordertypes.add("G");
        ordertypes.add("T");
        ordertypes.add("C");
        ordertypes.add("Q");
        // Sequential pass over type "4" TICKET rows. Rows with no parent number or no matched
        // invoices are zeroed. Otherwise the first listed type that has a marker for this parent
        // decides: rows of that type get the parent's summed invoice totals and differences, and
        // rows of any other type get zeros. Example: parent P1 matched legs of types O and T; O is
        // checked first, so O rows show the totals and T rows show zero. If no listed type has a
        // marker, the row keeps the zeros set in the first pass.
        for (DynamicObject entry : entryentity) {
            String parentordernum = entry.getString("parentordernum");
            if (!"TICKET".equals(entry.getString("serviceitem"))){
                continue;
            }
            String ordertype = entry.getString("ordertype");
            String entry_operationtype = entry.getString("entry_operationtype");
            Set<String> invoicenums = parentordernumMap.get(parentordernum);
            if (!"4".equals(entry_operationtype)){
                continue;
            }
            if (null==parentordernum||parentordernum.trim().isEmpty()||null==invoicenums||invoicenums.isEmpty()){
                entry.set("invoicetotalamount",BigDecimal.ZERO);
                entry.set("invoicetax",BigDecimal.ZERO);
                entry.set("invoicedifferent",BigDecimal.ZERO);
                entry.set("invoicetaxdifferent",BigDecimal.ZERO);
                continue;
            }
            for (String s : ordertypes) {
                 // 当前父订单账单编号关联上了多种账单编号，此处用于异常标识
                 if (null!=invoicetotalamountMap.get(parentordernum+s)){
                     if (s.equals(ordertype)){
                         BigDecimal invoicetotalamount = BigDecimal.ZERO;
                         BigDecimal invoicetax = BigDecimal.ZERO;
                         // Each invoice of the parent is summed once; e.g. invoices of 800 and 200
                         // give 1000, and with leg amounts 600 + 500 the difference is 1100 − 1000
                         // = 100.
                         for (String invoiceno : invoicenums) {
                             String key = parentordernum+invoiceno;
                             if (null!=invoicetotalamountMap.get(key)){
                                 invoicetotalamount=invoicetotalamount.add(invoicetotalamountMap.get(key));
                             }
                             if (null!=invoicetaxMap.get(key)){
                                 invoicetax=invoicetax.add(invoicetaxMap.get(key));
                             }
                         }
                         entry.set("invoicetotalamount",invoicetotalamount);
                         entry.set("invoicetax",invoicetax);
                         entry.set("invoicedifferent",(null==parentorderamountMap.get(parentordernum)?BigDecimal.ZERO:parentorderamountMap.get(parentordernum)).subtract(invoicetotalamount));
                         entry.set("invoicetaxdifferent",(null==parentordertaxMap.get(parentordernum)?BigDecimal.ZERO:parentordertaxMap.get(parentordernum)).subtract(invoicetax));
                         break;
                     }else {
                         entry.set("invoicetotalamount",BigDecimal.ZERO);
                         entry.set("invoicetax",BigDecimal.ZERO);
                         entry.set("invoicedifferent",BigDecimal.ZERO);
                         entry.set("invoicetaxdifferent",BigDecimal.ZERO);
                         break;
                     }
                 }
            }
        }

        // 行刷新
        this.getView().updateView("entryentity");
        // 行刷新
        this.getView().updateView("invoiceentry");
        // 消息提示
        this.getView().showTipNotification(ResManager.loadKDString("发票明细匹配完成，匹配成功 %s 张。",
                "CheckingPayBillEditPlugin_11", "fi-er-formplugin", new Object[]{setSize.size()}));
    }

    /**
     * Marks the invoice as matched and records the statement number, under the lock that the
     * parallel match takes for the invoice's order fields. ordernum_tag holds the full comma list of
     * distinct checkingbillnum values, e.g. "A1" then "A1,B2"; adding "A1" again changes nothing.
     * ordernum gets only its first 50 characters.
     */
    private static void linkOrderNum(DynamicObject invoice, String checkingbillnum, Object lock) {
        synchronized (lock) {
            invoice.set("invoicematch",true);
            String ordernum_tag = invoice.getString("ordernum_tag");
            if (ordernum_tag.trim().isEmpty()){
                ordernum_tag=checkingbillnum;
            }else {
                // The split items are compared exactly, so "A1" does not count as already present
                // in "A10".
                String[] split = ordernum_tag.split(",");
                if (!Arrays.asList(split).contains(checkingbillnum)){
                    ordernum_tag+=","+checkingbillnum;
                }
            }
            invoice.set("ordernum",getSubStr(ordernum_tag,50));
            invoice.set("ordernum_tag",ordernum_tag);
        }
    }

    // 截取字符串到指定长度
    public static String getSubStr(String msg,int length){

        // Null or empty input is returned as is, and so is a string shorter than length; otherwise
        // the first length characters are returned, e.g. a 60-character list is cut to 50.
        if (StringUtils.isNotEmpty(msg) && length >= 0 && msg.length()>=length){
            msg=msg.substring(0,length);
        }
        return msg;
    }

    /**
     * 根据行程信息进行匹配
     */
    private void tripInfoMatch() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
        // 1.3获取匹配中间对象
        List<DynamicObject> entryList = entryentity.stream().filter(e -> !e.getBoolean("match") && e.getBoolean("travelbill") &&
                "TICKET".equals(e.getString("serviceitem")) && "4".equals(e.getString("entry_operationtype"))).collect(Collectors.toList());
        List<DynamicObject> invoiceList = invoiceentry.stream().filter(e -> !e.getBoolean("invoicematch")).collect(Collectors.toList());
        // 1.4根据key进行匹配(对象与对象的匹配)
        for (DynamicObject entry : entryList) {
            String fromcity = entry.getString("fromcity");
            String tocity = entry.getString("tocity");
            String departtime = TripCommonUtil.DateToShortStr(entry.getDate("departtime"));
            String vendorname = entry.getString("vendorname");
            DynamicObject user = entry.getDynamicObject("user");
            if (StringUtils.isBlank(fromcity) || StringUtils.isBlank(tocity) || StringUtils.isBlank(departtime) ||
                    StringUtils.isBlank(vendorname) || user == null){
                continue;
            }
            String name = user.getLocaleString("name").getLocaleValue_zh_CN();
            // 根据key(fromcity、tocity、date、carriername)进行匹配,即精准匹配，有才匹配
            Iterator<DynamicObject> iterator = invoiceList.iterator();
            while (iterator.hasNext()){
                DynamicObject next = iterator.next();
                if (fromcity.equals(next.getString("invoicefromcity")) && tocity.equals(next.getString("invoicetocity")) &&
                        departtime.equals(TripCommonUtil.DateToShortStr(next.getDate("invoicedate"))) &&
                        name.equals(next.getString("passengername")) && vendorname.equals(next.getString("flighttrainnums"))){
                    entry.set("match",true);
                    next.set("invoicematch",true);
                    iterator.remove();
                    break;
                }
            }
        }
        // 行刷新
        this.getView().updateView("entryentity");
        // 行刷新
        this.getView().updateView("invoiceentry");
    }

    /**
     * 使用【Map<String,List<DynamicObject>>】的一对多匹配
     */
    private void setMapValueMatch(Map<String,List<DynamicObject>> entryMap, Set<String> entrySet, String matchField){
        for (Map.Entry<String, List<DynamicObject>> entry : entryMap.entrySet()) {
            if (entrySet.contains(entry.getKey())){
                entry.getValue().stream().forEach(e->e.set(matchField,true));
            }else {
                entry.getValue().stream().forEach(e->e.set(matchField,false));
            }
        }
    }

    /**
     * 选择收款账号
     */
    private void selectAccountByPayer() {
        // An error is shown only when no payer is chosen and the payer type is not PAYER; for
        // PAYER with no payer, a null id is passed on.
        String payerType =(String)this.getModel().getValue("payertype");
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        DynamicObject payer = (DynamicObject)this.getModel().getValue("payer");
        if (payer == null && payerTypeEnum != PayerTypeEnum.PAYER) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择收款人。", "CheckingPayBillEditPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        showBankInfo(payerType, payer == null ? null : (Long)payer.getPkValue());
    }

    /**
     * 显示银行信息界面
     */
    private void showBankInfo(String payerEntityType, Long payerId) {
        // Only the supplier, customer and CASORG types build a picker; for any other type lsp
        // stays null and nothing opens. The picker's callBackType custom parameter becomes the
        // close callback's action id, which closedCallBack switches on.
        FormShowParameter lsp = null;
        Long costCompanyId = null;
        if (this.getModel().getValue("company") != null) {
            costCompanyId = (Long)((DynamicObject)this.getModel().getValue("company")).getPkValue();
        }
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        switch (payerTypeEnum) {
            case SUPPLIER:
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId, costCompanyId);
                break;
            case CUSTOMER:
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId, costCompanyId);
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId, costCompanyId);
                break;
            default:
                break;
        }
        if (lsp != null) {
            String callBackType = (String)lsp.getCustomParam("callBackType");
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackType);
            lsp.setCloseCallBack(closeCallBack);
            getView().showForm(lsp);
        }
    }

    /**
     * Nothing happens when the child form returns no data. The action id tells which kind of child
     * form closed: a list picker, a free-choice picker or the applier change dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null){
            Object id;
            switch (actionId){
                case "bd_supplier":
                case "bd_customer":
                case "bos_org":
                case "er_payeer":
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    // For the CASORG type the selected row's primary key is used; for the other
                    // types the entry primary key is used. In both cases only the first selected
                    // row is read.
                    if (PayerTypeEnum.CASORG.getType().equals(actionId)){
                        id = rowInfo.getPrimaryKeyValues()[0];
                    }else{
                        id = rowInfo.getEntryPrimaryKeyValues()[0];
                    }
                    fillBankInfo(actionId, id);
                    break;
                case "bd_freechoice":
                case "er_freechoice":
                    Map map = (Map) returnData;
                    String entity = (String) map.get("entity");
                    // Free-choice pickers return a map with entity and id. bd_accountbanks is
                    // filled as an organisation account (bos_org); an entity not listed here
                    // leaves the fields unchanged.
                    if (entity.equals("bd_accountbanks")) {
                        fillBankInfo("bos_org", map.get("id"));
                    } else if (entity.equals("bd_supplier")) {
                        fillBankInfo("bd_supplier", map.get("id"));
                    } else if (entity.equals("bd_customer")) {
                        fillBankInfo("bd_customer", map.get("id"));
                    }
                    break;
		case "er_changeapplier": {// 修改申请人
			PluginProxy<ISuperClosedCallBack> replace = PluginProxy.create(null, ISuperClosedCallBack.class,
					"FI_ER_SUPERCLOSEDCALLBACK", null);
			// Extension plug-ins registered for FI_ER_SUPERCLOSEDCALLBACK can veto the default
			// handling. proceed starts true, and the result of each plug-in's beforeClosedCallBack
			// that is invoked overwrites it.
			final AtomicBoolean proceed = new AtomicBoolean(true);
			replace.callReplace(callBackPlugin -> {
				proceed.set(callBackPlugin.beforeClosedCallBack(ErExpenseBaseEdit.class,
						"er_changeapplier", true, getView(), returnData));
				return null;
			});

			if (proceed.get()) {
				this.getPageCache().put("er_changeapplier", "er_changeapplier");
				if (returnData != null) {
					Map returnMap = (Map) returnData;
					// consignorId and deptId must be present and must parse as longs; a missing
					// key fails here, before any field changes.
					Long userId = Long.valueOf(returnMap.get("consignorId").toString());
					Long deptId = Long.valueOf(returnMap.get("deptId").toString());
					// 费用明细，交单冲销明细没有业务申请人，出差费用申请单可能有业务申请人
					DynamicObjectCollection writeoffmoney = this.getModel().getDataEntity(true)
							.getDynamicObjectCollection("writeoffmoney");
					// Write-off rows are cleared only when inituserinfo cached an
					// applier+department key that differs from the new pair. Example: the cached
					// key "10012002" against new ids 1001 and 3003, which give "10013003". The key
					// is a plain concatenation of the two ids.
					if (null != this.getPageCache().get("applieranddept")
							&& !(userId + "" + deptId).equals(this.getPageCache().get("applieranddept"))
							&& !writeoffmoney.isEmpty()) {
						writeoffmoney.clear();
						this.getModel().setValue("writeoffmoney", writeoffmoney);
						this.getView().updateView("writeoffmoney");
					}

					this.getModel().setValue("applier", userId);
					Label propControl = (Label) this.getControl("applier_position");
					propControl.setText((String) returnMap.get("newPositionStr"));
					this.getModel().setValue("appliercompany",
							ErCommonUtils.getObjectValue(returnMap.get("newCompanyId")));
					this.getModel().setValue("tel", returnMap.get("newtel"));
					this.getModel().setValue("applierdept", deptId);
					String url = ErCommonUtils.getUserImageFullPath(userId);
					Image applierPic = this.getControl("applierpic");
					applierPic.setUrl(url);

				}
			}
		    break;
		}
            default:
                break;
            }
        }
    }

    /**
     * 填充银行信息
     */
    private void fillBankInfo(String actionId, Object entryKey) {
        // The picker id is cast to Long, so callers must pass a Long key. The account is looked up
        // according to the action id's entity type.
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(actionId, (Long)entryKey);
        fillBankInfo(getModel(), accountInfo);
    }

    /**
     * 填充银行信息
     */
    private void fillBankInfo(IDataModel model, AccountInfo accountInfo) {
        // A null lookup clears the account, bank and account name. A bank id of 0L is treated as
        // no bank and stored as null.
        if (accountInfo != null){
            getModel().setValue("payeraccount", accountInfo.getAccount());
            Object beBank = accountInfo.getBeBank();
            if (beBank instanceof Long && beBank.equals(0L)){
                beBank = null;
            }
            getModel().setValue("payerbank", beBank);
            getModel().setValue("payeraccountname", accountInfo.getAccountName());
        }else{
            getModel().setValue("payeraccount", null);
            getModel().setValue("payerbank", null);
            getModel().setValue("payeraccountname", null);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    /**
     * A new bill gets the current user as applier through inituserinfo, an empty company and the
     * default payment mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        inituserinfo();
        this.getModel().setValue("company", null);
        DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
        this.getModel().setValue("paymode", ErCommonUtils.getPk(payMode));
    }
    @Override
    public void afterBindData(EventObject e) {
        // Runs after every data bind. It reapplies the applier info, sets a default payment mode,
        // and fills the payee from the service provider when no payer is set. It then sets panel
        // visibility from the row types and, for a new draft that was not pushed, starts statement
        // pulling.
        super.afterBindData(e);
        this.inituserinfo();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (model.getValue("paymode") == null) {
            DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
            model.setValue("paymode", ErCommonUtils.getPk(payMode));
        }
        if (model.getValue("payer") == null){
            setPayInfo();
        }

        Boolean planeVisible = false;// 国内机票
        Boolean hotelVisible = false;// 酒店
        Boolean vehicleVisible = false;// 用车
        Boolean trainVisible = false;// 火车
        Boolean mealVisible = false;// 餐补
        Boolean serverVisible = false;// 服务费
        // A panel is visible when at least one row has its type; the service panel needs only a
        // non-empty statement.
        DynamicObjectCollection entryentity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (null!=entryentity&&!entryentity.isEmpty()){
            for (int i=0;i<entryentity.size();i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                String entry_operationtype = dynamicObject.getString("entry_operationtype");
                switch (StringUtils.defaultString(entry_operationtype)){
                    case "1":// 酒店
                        hotelVisible = true;
                        break;
                    case "2":// 国内机票
                        planeVisible = true;
                        break;
                    case "3":// 用车
                        vehicleVisible = true;
                        break;
                    case "4":// 火车
                        trainVisible = true;
                        break;
                    case "5":// 餐补
                        mealVisible = true;
                        break;
                    default:
                        break;
                }
            }
            serverVisible = true;
        }

        for (String s : PLANEAMOUNTLAB) {
            // 国内机票
            view.setVisible(planeVisible, s);
        }
        for (String s : HOTELAMOUNTLAB) {
            // 酒店
            view.setVisible(hotelVisible, s);
        }
        for (String s : TRAINAMOUNTLAB) {
            // 火车
            view.setVisible(trainVisible, s);
        }
        for (String s : VEHICLEAMOUNTLAB) {
            // 用车
            view.setVisible(vehicleVisible, s);
        }
        for (String s : MEALAMOUNTLAB) {
            // 餐补
            view.setVisible(mealVisible, s);
        }
        for (String s : SERVICEMOUNTLAB) {
            // 服务费
            view.setVisible(serverVisible, s);
        }

        // Auto-pulling happens only for a bill in status "A" opened in ADDNEW mode whose data did
        // not come from a push. It simulates a click on the drawchecking item of tbmain, and
        // beforeDoOperation handles the drawchecking operation key.
        String billstatus = (String)this.getModel().getValue("billstatus");
        BillShowParameter billShowParameter = (BillShowParameter)(this.getView().getFormShowParameter());
        // 审核状态为保存
        if ("A".equalsIgnoreCase(billstatus)&&null!=billShowParameter.getBillStatus()&&billShowParameter.getBillStatus().equals(BillOperationStatus.ADDNEW)){
            // 非下推生成的新单自动触发拉取对账单
            if (!model.getDataEntity().getDataEntityState().isPushChanged()){
                Toolbar toolbar = (Toolbar)this.getView().getControl("tbmain");
                toolbar.itemClick("drawchecking","drawchecking");
            }
        }
    }

    /**
     * Defaults the applier to the current user, loaded from cache, and refreshes the company,
     * department, phone and avatar from that user's data. The position label takes each
     * non-part-time job's position in turn, so the last one wins. The applier+department key that
     * closedCallBack compares is cached only when the user has job rows.
     */
    private void inituserinfo() {
        IDataModel model = this.getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier == null) {
            applier = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getCurrUserId()),
                    "bos_user");
            model.setValue("applier", applier);
        }
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(ErCommonUtils.getPk(applier.get("id")));
        Long appliercompanyId = (Long) userMap.get("company");
        Long applierdeptId = ErCommonUtils.getPk(userMap.get("org"));
        model.setValue("appliercompany", appliercompanyId);
        model.setValue("applierdept", applierdeptId);
        model.setValue("tel", userMap.get("tel"));
        // 处理申请人头像显示
        String url = ErCommonUtils.getUserImageFullPath(ErCommonUtils.getPk(applier.get("id")));
        Image applierPic = this.getControl("applierpic");
        applierPic.setUrl(url);
        DynamicObjectCollection entryentity = applier.getDynamicObjectCollection("entryentity");
        if (entryentity == null || entryentity.size() == 0) {
            return;
        }
        entryentity.stream().filter(entry -> !entry.getBoolean("ispartjob")).forEach(entry -> {
            ((Label)this.getControl("applier_position")).setText(entry.getString("position"));
        });
        this.getPageCache().put("applieranddept", ErCommonUtils.getPk(applier.get("id")) + "" + applierdeptId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取字段标识
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read; rowIndex matters only for row fields such as
        // taxamount.
        ChangeData changeData = changeSet[0];
        // 获取新值
        Object propValue = changeData.getNewValue();
        // 行索引
        int rowIndex = changeData.getRowIndex();
        // 数据模型
        IDataModel model = this.getModel();
        // 单据数据实体
        DynamicObject dataEntity = model.getDataEntity(true);
        // 获取到发票实体
        DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        // A new payer gets its default account through setAccountInfoByPayer, using the current
        // payer type. Clearing the payer or changing the payer type empties the account, bank and
        // account name.
        if ("payer".equals(propName)) {
            Object payertype = model.getValue("payertype");
            Object payer = e.getChangeSet()[0].getNewValue();
            if (payer != null) {
                setAccountInfoByPayer((String)payertype, ErCommonUtils.getPk(payer));
            } else {
                model.setValue("payeraccount", null);
                model.setValue("payerbank", null);
                model.setValue("payeraccountname", null);
            }
        } else if ("payertype".equals(propName)) {
            model.setValue("payeraccount", null);
            model.setValue("payerbank", null);
            model.setValue("payeraccountname", null);

        } else if ("payeraccount".equals(propName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A blanked account also drops the bank and account name that went with it.
            if (null == newValue || StringUtils.isBlank(newValue.toString())) {
                model.setValue("payerbank", null);
                model.setValue("payeraccountname", null);
            }
        } else if (StringUtils.equals("invoicecurrency", propName)) {
            // 当改变币别时，静默锁定币别
            if (propValue != null) {
                // The chosen currency is locked silently, and InvoiceUtils then recomputes the
                // currency-dependent amounts for the changed row.
                long pkValue = (Long) ((DynamicObject) propValue).getPkValue();
                InvoiceUtils.lockCurrency(getView(), Collections.singleton(pkValue));
                // 计算正税本位币、非正税本位币
                InvoiceUtils.changeInvoiceCurrency(getView(), changeData);
            }
        } else if ("taxamount".equals(propName)) {
            // 非正税本位币(非正税本位币 = 发生额 - 税额)
            Object actentryamount = model.getValue("actentryamount", rowIndex);
            // notaxoriamount = actentryamount − new tax, e.g. 106 − 6 = 100; this step is skipped
            // when either value is missing.
            if (actentryamount != null && propValue != null){
                this.getModel().setValue("notaxoriamount", ((BigDecimal)actentryamount).subtract((BigDecimal)propValue), rowIndex);
            }
            // The header tax totals are recomputed from every row: differentffsettax = invoice
            // offset sum − row tax sum, e.g. 9 − 6 = 3. The offsetamount branch below does the
            // same sums.
            BigDecimal settaxamount =  BigDecimal.ZERO;
            BigDecimal invffsettaxamount = BigDecimal.ZERO;
            for (DynamicObject invoice : invoiceentry) {
                invffsettaxamount = invffsettaxamount.add(invoice.getBigDecimal("offsetamount"));
            }
            for (DynamicObject entry : entryentity) {
                settaxamount = settaxamount.add(entry.getBigDecimal("taxamount"));
            }
            BigDecimal differentffsettax = invffsettaxamount.subtract(settaxamount);// 待抵差异
            model.setValue("settaxamount",settaxamount);// 正税本位币合计
            model.setValue("invffsettaxamount",invffsettaxamount);// 发票待抵金额合计
            model.setValue("differentffsettax",differentffsettax);// 待抵差异

        } else if ("totalamount".equals(propName)) {
            // 发票金额合计
            BigDecimal invamount = BigDecimal.ZERO;// 发票金额合计
            // Only the invoice total is rebuilt here; the tax totals are left as they were.
            for (DynamicObject invoice : invoiceentry) {
                invamount = invamount.add(invoice.getBigDecimal("totalamount"));
            }
            model.setValue("invamount",invamount);
        }else if ("offsetamount".equals(propName)) {
            // 正税本位币合计,发票待抵金额合计，待抵差异
            BigDecimal settaxamount =  BigDecimal.ZERO;
            BigDecimal invffsettaxamount = BigDecimal.ZERO;
            for (DynamicObject invoice : invoiceentry) {
                invffsettaxamount = invffsettaxamount.add(invoice.getBigDecimal("offsetamount"));
            }
            for (DynamicObject entry : entryentity) {
                settaxamount = settaxamount.add(entry.getBigDecimal("taxamount"));
            }
            BigDecimal differentffsettax = invffsettaxamount.subtract(settaxamount);// 待抵差异
            model.setValue("settaxamount",settaxamount);// 正税本位币合计
            model.setValue("invffsettaxamount",invffsettaxamount);// 发票待抵金额合计
            model.setValue("differentffsettax",differentffsettax);// 待抵差异
        }
    }

    /**
     * Routes by payer entity type. Suppliers and customers may be redirected to an internal
     * company's account, organisations follow the bank-account control parameter, and er_payeer
     * reads its own default; any other type changes nothing. The bill's company, when set, is
     * passed on as the cost company.
     */
    protected void setAccountInfoByPayer(String payerType, Long payerId) {
        Long costCompanyId = null;
        if (getModel().getValue("company") != null) {
            costCompanyId = (Long)((DynamicObject)getModel().getValue("company")).getPkValue();
        }
        switch (payerType) {
            case "bd_supplier":
            case "bd_customer":
                setDefaultInfo(payerType, payerId, costCompanyId);
                break;
            case "bos_org":
                setDefaultCasOrgBankInfo(payerType, payerId, costCompanyId);
                break;
            case "er_payeer":
                setDefaultInfo(payerType, payerId);
                break;
            default:
                break;
        }
    }

    /**
     * In Xk mode the organisation's default account is taken directly. Otherwise control modes 1
     * and 3 fill only when the company's internal account source is "1" or "3", modes 2 and 4
     * always fill, and any other mode leaves the fields untouched.
     */
    private void setDefaultCasOrgBankInfo(String payerType, Long payerId, Long costCompanyId) {
        //平台模式不需要判断
        if(ErCommonUtils.isXkModeType()) {
            setDefaultInfo(payerType, payerId);
        }else {
            switch (ListConstructorHelper.bankAccountValueControl()) {
                case 1: //校验+取值， 校验对公账户
                case 3: //不校验，但取值，优先取对公账户
                    if (ListConstructorHelper.getInternalaccsource(costCompanyId).equals("1") ||
                            ListConstructorHelper.getInternalaccsource(costCompanyId).equals("3")) {
                        setDefaultInfo(payerType, payerId);
                    }
                    break;
                case 2: //不校验，优先取对私账户
                case 4: //不校验，直接根据付款组织取值，账户在可用集合里
                    setDefaultInfo(payerType, payerId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A payer linked to an internal company, outside Xk mode, goes by control mode: modes 1 and 2
     * let the company's account source decide, modes 3 and 4 use the payer's own default, and
     * other modes change nothing. A payer without an internal company always gets its own default.
     */
    private void setDefaultInfo(String payerType, Long payerId, Long costCompanyId) {
        Long internalcompanyid = ListConstructorHelper.queryInternalCompanyId(payerId, payerType);
        if (internalcompanyid != null && !ErCommonUtils.isXkModeType()) {
            //不为空，且不能为共享型
            switch (ListConstructorHelper.bankAccountValueControl()) {
                case 1: //校验+取值， 从参数取值
                case 2: //不校验，优先取对私账户
                    setDefaultInfoByCasParam(payerType, payerId, costCompanyId, internalcompanyid);
                    break;
                case 3: //不校验，但取值，优先取对公账户
                case 4: //不校验，直接根据付款组织取值，账户在可用集合里
                    setDefaultInfo(payerType, payerId);
                    break;
                default:
                    break;
            }
        } else {
            //2、为空，可以直接取值
            setDefaultInfo(payerType, payerId);
        }
    }

    /**
     * Source "1" fills from the internal company as an organisation (bos_org); "2" and "3" fill
     * from the payer itself; any other value leaves the fields unchanged.
     */
    private void setDefaultInfoByCasParam(String payerType, Long payerId, Long costCompanyId, Long internalcompanyid) {
        switch (ListConstructorHelper.getInternalaccsource(costCompanyId)) {
            case "1": //钱包余额 从组织、内部单位中取默认银行
                setDefaultInfo("bos_org", internalcompanyid);
                break;
            case "2": //费用预算 从收款人中取默认银行
            case "3": //财务核算 从收款人中取默认银行
                setDefaultInfo(payerType, payerId);
                break;
            default:
                break;
        }
    }

    /**
     * 获取收款账号信息
     */
    private void setDefaultInfo(String payerType, Long payerId) {
        // Follows the same fill rules as fillBankInfo: missing account info clears the three
        // fields, and a 0L bank becomes null.
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payerType, payerId);
        IDataModel model = this.getModel();
        if (accountInfo != null) {
            model.setValue("payeraccount", accountInfo.getAccount());
            Object beBank = accountInfo.getBeBank();
            if (beBank instanceof Long && beBank.equals(0L)) {
                beBank = null;
            }

            model.setValue("payerbank", beBank);
            model.setValue("payeraccountname", accountInfo.getAccountName());
        } else {
            model.setValue("payeraccount", null);
            model.setValue("payerbank", null);
            model.setValue("payeraccountname", null);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting from either entry reruns the full invoice match and then rebuilds the header
        // totals from the remaining rows.
        String name = e.getEntryProp().getName();
        if ("entryentity".equals(name) || "invoiceentry".equals(name)) {
            ticketNumMatch();
            refushHeadAmount();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Adding a row only refreshes the header totals; matching is left to the toolbar action.
        String name = e.getEntryProp().getName();
        if ("entryentity".equals(name) || "invoiceentry".equals(name)) {
            refushHeadAmount();
        }
    }

    /**
     * Recomputes all four header totals in one pass over each collection, combining what the
     * taxamount, offsetamount and totalamount branches of propertyChanged do separately. Example:
     * invoices totalling 1060 with offset 60, and rows taxed 50, give invamount 1060 and
     * differentffsettax 10.
     */
    private void refushHeadAmount(){
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        BigDecimal settaxamount =  BigDecimal.ZERO;// 正税本位币合计
        BigDecimal invamount = BigDecimal.ZERO;// 发票金额合计
        BigDecimal invffsettaxamount = BigDecimal.ZERO;// 发票待抵金额合计
        for (DynamicObject invoice : invoiceentry) {
            // 正税本位币合计,发票待抵金额合计
            invffsettaxamount = invffsettaxamount.add(invoice.getBigDecimal("offsetamount"));
            // 发票金额合计
            invamount = invamount.add(invoice.getBigDecimal("totalamount"));
        }
        // 包含删除行后的行金额
        for (DynamicObject entry : entryentity) {
            settaxamount = settaxamount.add(entry.getBigDecimal("taxamount"));
        }
        BigDecimal differentffsettax = invffsettaxamount.subtract(settaxamount);// 待抵差异
        model.setValue("settaxamount",settaxamount);// 正税本位币合计
        model.setValue("invffsettaxamount",invffsettaxamount);// 发票待抵金额合计
        model.setValue("differentffsettax",differentffsettax);// 待抵差异
        model.setValue("invamount",invamount);
    }

    /**
     * 设置付款账号信息
     */
    private void setPayInfo() {
        // Fills the payee from the bill's service provider: server number → er_biz_info record →
        // provider → the provider's accounts for the current payer type. The first account flagged
        // as default is used, otherwise the first in the list; any missing link returns without
        // changes.
        IDataModel model = this.getModel();
        Object server = model.getValue("server");
        if (Objects.isNull(server)){
            return;
        }
        String serverNum = (String)server;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_biz_info", new QFilter[]{new QFilter("number", "=", serverNum)});
        if (Objects.isNull(dynamicObject)){
            return;
        }
        Object provider = dynamicObject.get("provider");
        if (Objects.isNull(provider)){
            return;
        }
        List<AccountInfo> accountInfo = PublicReimbursePayerAcctUtils.getAccountInfoByPayerId((String)model.getValue("payertype"), ErCommonUtils.getPk(provider));
        if (CollectionUtils.isEmpty(accountInfo)){
            return;
        }
        AccountInfo defaultAccountInfo = accountInfo.get(0);
        for (AccountInfo info : accountInfo) {
            if (info.isDefault()){
                defaultAccountInfo = info;
                break;
            }
        }
        fillBankInfo(model,defaultAccountInfo);
        model.setValue("payer", ErCommonUtils.getPk(provider));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Builds one filter clause on entry_operationtype from the selected tab and applies it to
        // the grid. Example: tabplane gives Value ["2"]; taball lists "1" to "5" plus null to keep
        // rows with no type; an unknown tab leaves Value empty. Value can be put into maptemp
        // after maptemp is added to filter because the list holds the same map object.
        String subTabKey = tabSelectEvent.getTabKey();
        // 打开明细信息页签，设置过滤器
        EntryGrid tripentry = this.getControl("entryentity");
        List<Map<String, List<Object>>> filter = new ArrayList();
        List<Object> listtemp = new ArrayList();
        Map<String, List<Object>> maptemp = new HashMap();
        listtemp.add("entry_operationtype");
        maptemp.put("FieldName", listtemp);
        listtemp = new ArrayList();
        listtemp.add("17");// 17：多个字段值不等于过滤时选择 似乎不起作用
        maptemp.put("Compare", listtemp);
        filter.add(maptemp);
        listtemp = new ArrayList();
        // 从明细信息Tab页签带出的行类型信息参数为费用类型编码
        switch (subTabKey){
            case "tabplane":// 国内机票
                listtemp.add("2");
                break;
            case "tabhotel":// 酒店
                listtemp.add("1");
                break;
            case "tabvehicle":// 用车
                listtemp.add("3");
                break;
            case "tabtrain":// 火车
                listtemp.add("4");
                break;
            case "tabmeal":// 餐补
                listtemp.add("5");
                break;
            case "taball":// 全部
                listtemp.add("1");
                listtemp.add("2");
                listtemp.add("3");
                listtemp.add("4");
                listtemp.add("5");
                // 包含行类型为空的行
                listtemp.add(null);
                break;
            default:
                break;
        }
        maptemp.put("Value", listtemp);
        tripentry.getGridDataByFilter(filter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
       // Only the drawchecking operation is intercepted here, to open the confirmation form; the
       // operation itself is not cancelled.
       super.beforeDoOperation(args);
       Object source = args.getSource();
       if (source instanceof FormOperate) {
           FormOperate formOperate = (FormOperate) args.getSource();
           // 操作标识
           String operateKey = formOperate.getOperateKey();
           switch (operateKey){
               case "drawchecking":
                   // 打开确认对账付款界面
                   openConfirmCheckingpayForm();
                   break;
               default:
                   break;
           }
       }
    }

    /**
     * 打开确认机票付款单
     */
    private void openConfirmCheckingpayForm() {
        // Opens er_confirmcheckingpay with a callback. Its custom parameters are settlemain from
        // the bill's company id, server as the id of the first trip service record found for the
        // bill's server number, and period from TripCommonUtil.getLastMonthFirstDay. A missing
        // company or service leaves that parameter out.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", "er_confirmcheckingpay");
        paramMap.put("formType", "14");
        paramMap.put("needCallBack", Boolean.TRUE);
        // 可传一些参数给子页面
        Map<String, Object> customParam = new HashMap<>();
        Long settlemainId = null;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String server = dataEntity.getString("server");
        DynamicObject settlemain = dataEntity.getDynamicObject("company");
        if (settlemain != null) {
            settlemainId = settlemain.getLong("id");
            customParam.put("settlemain", settlemainId);
        }
        if (null != server) {
            Set<String> servers = new HashSet<>(1);
            servers.add(server);
            Map<Object, DynamicObject> tripServiceInfoDOMap = TripCommonUtil.getTripServiceInfoDOMap(servers);
            if (null != tripServiceInfoDOMap && !tripServiceInfoDOMap.isEmpty()) {
                customParam.put("server", tripServiceInfoDOMap.values().iterator().next().getLong("id"));
            }
        }
        customParam.put("period", TripCommonUtil.getLastMonthFirstDay());
        paramMap.put("customParam", customParam);
        ShowPageUtils.showPage(paramMap, this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row's statement number finds the order in er_allorderbill; with no order,
        // nothing happens. The application bill is then searched by billno in this order: the
        // order's oabillformid or er_tripreqbill, er_tripreqbill again, er_dailyvehiclebill for
        // vehicle orders, er_mealapplication_bill for meal orders, and finally er_dailyapplybill.
        // The first hit opens read-only in a new main tab with access granted.
        if ("oabillnum".equals(event.getFieldName())) {
            String checkingbillnum = this.getModel().getValue("checkingbillnum", event.getRowIndex()).toString();
            String oabillnum = this.getModel().getValue("oabillnum", event.getRowIndex()).toString();
            // 根据订单去校验
            IErDao dao = ErDaoFactory.getInstance("er_allorderbill");
            DynamicObject order = dao.queryOne("id,ordernum,oabillformid,orderformid",new QFilter("ordernum","=", checkingbillnum));
            if (order == null) {
                return;
            }
            // 差旅申请单
            String openFormId = "er_tripreqbill";
            if(StringUtils.isNotBlank(order.getString("oabillformid"))) {
                openFormId = order.getString("oabillformid");
            }
            String orderformid = order.getString("orderformid");
            QFilter qFilter = new QFilter("billno", "=", oabillnum);
            QFilter[] qFilters = { qFilter };
            dao = ErDaoFactory.getInstance(openFormId);
            DynamicObject sourceObject = dao.queryOne("id", qFilters);
            // 差旅申请单也可能是开单机制成成的事前申请单
            if(sourceObject == null) {
                openFormId = "er_tripreqbill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }
            // 日常用车
            if (sourceObject == null && "er_vehiclebill".equals(orderformid)) {
                openFormId = "er_dailyvehiclebill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }
            // 通补餐补
            if (sourceObject == null && "er_mealbill".equals(orderformid)) {
                openFormId = "er_mealapplication_bill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }
            // 日常费用申请单
            if (sourceObject == null) {
                openFormId = "er_dailyapplybill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }
            if(sourceObject != null) {
                String id = sourceObject.getString("id");
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(openFormId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 设置父页面
                parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
                parameter.setCaption(MetadataServiceHelper.getDataEntityType(openFormId).getDisplayName().getLocaleValue());
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setPkId(id);
                // 设置有权限访问
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
            }
        }
        // Reimbursement link. A blank or er_tripreimbursebill form id queries the trip
        // reimbursement together with billkind, and billkind 1 opens the er_tripreimbill_grid
        // layout; any other form id opens as given. Nothing opens when the bill number is not
        // found.
        if ("reimbursenum".equals(event.getFieldName())) {
            String checkingbillnum = this.getModel().getValue("checkingbillnum", event.getRowIndex()).toString();
            String reimbursenum = this.getModel().getValue("reimbursenum", event.getRowIndex()).toString();
            // 根据订单去校验
            IErDao dao = ErDaoFactory.getInstance("er_allorderbill");
            DynamicObject order = dao.queryOne("id,ordernum,reimbillformid,orderformid",new QFilter("ordernum","=", checkingbillnum));
            if (order == null) {
                return;
            }

            DynamicObject reimbursebill = null;
            String formId = "er_tripreimbursebill";
            String reimbillformid = order.getString("reimbillformid");
            if("er_tripreimbursebill".equals(reimbillformid) || StringUtils.isBlank(reimbillformid)) {
                formId = "er_tripreimbursebill";
                reimbursebill = QueryServiceHelper.queryOne(formId,"id,billkind",new QFilter[] {new QFilter("billno","=",reimbursenum)});
            }else if(StringUtils.isNotBlank(reimbillformid)) {
                formId = reimbillformid;
                reimbursebill = QueryServiceHelper.queryOne(formId,"id",new QFilter[] {new QFilter("billno","=",reimbursenum)});
            }
            if(null != reimbursebill) {
                BillShowParameter parameter = new BillShowParameter();
                // 差旅费报销单需要区分单据类型打开不同界面
                if ("er_tripreimbursebill".equals(formId)) {
                    int billkind = reimbursebill.getInt("billkind");
                    if (billkind == 1) {
                        parameter.setFormId("er_tripreimbill_grid");
                    }else {
                        parameter.setFormId("er_tripreimbursebill");
                    }
                } else {
                    parameter.setFormId(formId);
                }
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 设置父页面
                parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
                parameter.setPkId(reimbursebill.getLong("id"));
                parameter.setStatus(OperationStatus.VIEW);
                // 设置有权限访问
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
            }
        }
    }

}

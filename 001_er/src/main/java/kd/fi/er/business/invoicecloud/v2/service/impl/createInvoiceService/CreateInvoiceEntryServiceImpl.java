/*
 * Fills the bill's invoice grid ("invoiceentry") and invoice detail grid ("invoiceitementry") from
 * the invoice and item business objects held in the InvoiceContext. process() merges the new
 * invoice objects with the rows already in the grid, sorts them, inserts each new invoice at its
 * sorted position, renumbers seq, and then appends one detail row per item object. Each head or
 * detail row is filled between optional before and after extension services found through
 * InvoiceServiceFactory, and any exception from a hook stops the import as a KDBizException. The
 * context and the dataModel given to the constructor are the shared state, and a row must already
 * exist before the fill methods index into it by rowIndex.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Concrete import service: it drives the whole run in process() and supplies the field mapping for
 * both grids through createInvoiceHeadEntry and createInvoiceItemEntry.
 */
public class CreateInvoiceEntryServiceImpl extends CreateInvoiceServiceI {

    private final static Log log = LogFactory.getLog(CreateInvoiceEntryServiceImpl.class);

    /**
     * Takes the model from the context's view, so getView() must be non-null here or the call
     * throws a NullPointerException.
     */
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext) {
        this(invoiceContext, invoiceContext.getView().getModel());
    }

    /**
     * Lets the caller pass a model other than the view's own. Later steps still check getView()
     * for null before refreshing the grid.
     */
    @SdkDeprecated
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    /**
     * Sets the context and model in the same way as the two-argument constructor.
     */
    @Deprecated
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isImportNonDeductionTaxAmount) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no invoice objects the method returns before initRelation, so no head rows and no
        // detail rows are created, even if the context holds items.
        if (invoiceEntryBOs.size() <= 0) {
            log.info("未导入任何发票");
            return;
        }

        // Runs once per import, before any row is created or filled.
        initRelation();

        // The existing grid rows are read before insertion, so sortList holds these DynamicObject
        // rows mixed with the new InvoiceEntryBO objects.
        DynamicObjectCollection invoiceCollection = dataModel.getEntryEntity("invoiceentry");
        List<Object> sortList = sortInvoiceEntity(invoiceCollection, invoiceEntryBOs);
        // 创建发票分录
        createEntryRowForBos(invoiceCollection, invoiceEntryBOs, sortList);
        // 重置Seq字段
        resetInvoiceEntitySeq(dataModel.getEntryEntity("invoiceentry"));
        // 创建发票明细
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        // Detail rows are not merged or sorted. They are appended in the context's order, and
        // rowIndexs[i] is the row created for the i-th item object, so each item is written to the
        // row made for it.
        int size = invoiceItemEntryBOs.size();
        int[] rowIndexs = dataModel.batchCreateNewEntryRow("invoiceitementry", size);
        for (int i = 0; i < size; i++) {
            createInvoiceItem(invoiceItemEntryBOs.get(i), rowIndexs[i]);
        }
    }


    /*********************************************************************************************
     *                                                                                           *
     *  impl                                                                                     *
     *                                                                                           *
     *********************************************************************************************/


    @Override
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        // Writes one invoice object into the head row that createEntryRowForBos already created at
        // rowIndex. Most fields go through setValueIfExist, and custom fields are applied last.
        log.info("【导入发票】CreateInvoiceEntryServiceImpl 发票信息: " + invoiceEntryBO);
        DynamicObject dataEntity = dataModel.getDataEntity(true);

        DynamicObject invoiceEntryDO = dataEntity.getDynamicObjectCollection("invoiceentry").get(rowIndex);

        // The id is set directly on the row object, so the grid row carries the same entry id as
        // the business object. Detail rows point back to it through invoiceheadentryid in
        // createInvoiceItemEntry.
        invoiceEntryDO.set("id", invoiceEntryBO.getEntryId());

        setValueIfExist("invoicefrom", invoiceEntryBO.getInvoiceFrom(), rowIndex);
        setValueIfExist("invoicecurrency", invoiceEntryBO.getInvoiceCurrencyId(), rowIndex);

        IDataEntityProperty invoiceTypeProp = dataModel.getProperty("invoicetype");
        // If invoicetype is a combo field, it gets the type code and invoicetypeid gets the id.
        // For any other property kind, invoicetype itself receives the type id.
        if (invoiceTypeProp instanceof ComboProp) {
            setValueIfExist("invoicetype", invoiceEntryBO.getInvoiceType(), rowIndex);
            setValueIfExist("invoicetypeid", invoiceEntryBO.getInvoiceTypeId(), rowIndex);
        } else {
            setValueIfExist("invoicetype", invoiceEntryBO.getInvoiceTypeId(), rowIndex);
        }

        setValueIfExist("invoicecode", invoiceEntryBO.getInvoiceCode(), rowIndex);
        setValueIfExist("invoiceno", invoiceEntryBO.getInvoiceNo(), rowIndex);
        setValueIfExist("invoicedate", invoiceEntryBO.getInvoiceDate(), rowIndex);
        setValueIfExist("carrierDate", invoiceEntryBO.getCarrierDate(), rowIndex);
        setValueIfExist("totalamount", invoiceEntryBO.getTotalAmount(), rowIndex);
        setValueIfExist("passengername", invoiceEntryBO.getPassengerName(), rowIndex);
        // The tax-split fields are written only when non-deduction import is switched on or this
        // invoice is flagged as offset. Otherwise they are left as they were.
        if (isImportNonDeductionTaxAmount || invoiceEntryBO.getIsOffset()) {
            setValueIfExist("alltaxrate", invoiceEntryBO.getAllTaxRate(), rowIndex);
            // The rate is stored as a percentage, for example 0.13 multiplied by 100 gives 13.
            setValueIfExist("taxrate_invoice", invoiceEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex);
            setValueIfExist("taxamount_invoice", invoiceEntryBO.getTaxAmount(), rowIndex);
            setValueIfExist("offset_invoice", invoiceEntryBO.getIsOffset(), rowIndex);
            setValueIfExist("offsetamount", invoiceEntryBO.getOffsetAmount(), rowIndex);
            setValueIfExist("inoutamount", invoiceEntryBO.getInOutAmount(), rowIndex);
        }
        setValueIfExist("invoicenotaxamount", invoiceEntryBO.getInvoiceNoTaxAmount(), rowIndex);
        setValueIfExist("invwithholdingtaxrate", invoiceEntryBO.getInvWithholdingTaxRate(), rowIndex);
        setValueIfExist("invwithholdingtax", invoiceEntryBO.getInvWithholdingTaxAmount(), rowIndex);
        setValueIfExist("invcurwithholdingtax", invoiceEntryBO.getInvCurWithholdingTaxAmount(), rowIndex);
        // The validation message is passed through InvoiceUtils.getLimitedValidateMessage before
        // it is stored, as are the sequence info, goods name and tax code below.
        setValueIfExist("validatemessage", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getValidateMessage()), rowIndex);
        setValueIfExist("buyerorgname", invoiceEntryBO.getBuyerOrgName(), rowIndex);
        setValueIfExist("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), rowIndex);
        // Each head row stands for exactly one invoice, so count is always 1.
        setValueIfExist("count", 1, rowIndex);
        // StringUtils.abbreviate keeps at most 1024 characters and ends a cut text with "...". A
        // 2000-character remark becomes 1021 characters plus "...", and a null remark stays null.
        setValueIfExist("remark_invoice", StringUtils.abbreviate(invoiceEntryBO.getRemark_Invoice(), 1024), rowIndex);
        setValueIfExist("frominvoicecloud", invoiceEntryBO.getIsFromInvoiceCloud(), rowIndex);//是否云之家发票
        setValueIfExist("serialno", invoiceEntryBO.getSerialNo(), rowIndex);
        setValueIfExist("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee(), rowIndex);
        // Boolean flags for these fields are stored as the strings "1" and "0", not as booleans.
        setValueIfExist("ismapexpense", invoiceEntryBO.isMapExpenseItem() ? "1" : "0", rowIndex); // 费用项目能否映射
        setValueIfExist("invoicefromcity", invoiceEntryBO.getFrom(), rowIndex);// From城市
        setValueIfExist("invoicetocity", invoiceEntryBO.getTo(), rowIndex); // To城市
        setValueIfExist("ie_validatest", invoiceEntryBO.getCheckStatus(), rowIndex); // 认证状态

        // 火车票交通补助判断出发/目的省市
        setValueIfExist("istartcity", invoiceEntryBO.getStartCity(), rowIndex);//出发城市
        setValueIfExist("idestcity", invoiceEntryBO.getDestCity(), rowIndex);//目的城市
        setValueIfExist("istartprovince", invoiceEntryBO.getStartProvince(), rowIndex);//出发省份
        setValueIfExist("idestprovince", invoiceEntryBO.getDestProvince(), rowIndex);//目的省份
        setValueIfExist("seatgrade", invoiceEntryBO.getSeatGrade(), rowIndex);//座位等级
        // end

        setValueIfExist("transportnote", invoiceEntryBO.getTransportNote(), rowIndex);//137-交通行业信息
        setValueIfExist("invoiceischange", invoiceEntryBO.getInvoiceIsChange(), rowIndex); //是否更改
        setValueIfExist("buyertaxno", invoiceEntryBO.getBuyerTaxNo(), rowIndex);//240-购方信息：纳税人识别号
        setValueIfExist("salertaxno_h", invoiceEntryBO.getSalerTaxNo(), rowIndex);
        setValueIfExist("ticketchanges", invoiceEntryBO.getTicketChanges(), rowIndex);//247-是否变更票信息
        setValueIfExist("sequencenum", invoiceEntryBO.getSequenceNum(), rowIndex);//184-检查编号是否正确：0正确 1不正确
        // StringUtils.equals is null-safe, so a missing sequence number simply skips the error
        // text. The text is written only when the value is exactly "1".
        if (StringUtils.equals(invoiceEntryBO.getSequenceNum(), "1")) //编号不正确将返回数字1，若编号正确则不返回本要素
            setValueIfExist("sequencenuminfo", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getSequenceNumInfo()), rowIndex);//184-编号错误信息
        setValueIfExist("flighttrainnums", invoiceEntryBO.getFlightTrainNums(), rowIndex);//90-航班号/车次
        setValueIfExist("issupplement", invoiceEntryBO.isSupplement() ? "1" : "0", rowIndex);// 采购增值税专用发票云之家 是否补发
        setValueIfExist("billcreatetime", invoiceEntryBO.getBillCreateTime(), rowIndex);// 发票创建时间
        setValueIfExist("passverifybuyername", invoiceEntryBO.getPassVerifyBuyerName(), rowIndex); // 经过OCR验证的发票抬头
        setValueIfExist("passverifybuyertaxno", invoiceEntryBO.getPassVerifyBuyerTaxNo(), rowIndex); // 经过OCR验证的抬头税号
        setValueIfExist("personalinvoice", invoiceEntryBO.getPersonalInvoice(), rowIndex); //个人发票
        setValueIfExist("invoicegoodsname", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceGoodsName()), rowIndex); //款物清单
        setValueIfExist("invoicealltaxcode", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceAllTaxCode()), rowIndex); //编码
        setValueIfExist("customeridnumber", invoiceEntryBO.getCustomerIDNumber(), rowIndex); //证件号
        setValueIfExist("airconstfee", invoiceEntryBO.getAirConstFee(), rowIndex); //机建费
        setValueIfExist("othertotaltaxamount", invoiceEntryBO.getOtherTotalTaxAmount(), rowIndex); //其他费

        setValueIfExist("insurancepremium", invoiceEntryBO.getInsurancePremium(), rowIndex); // 保费
        setValueIfExist("isred", invoiceEntryBO.getRed(), rowIndex); // 是否红票
        setValueIfExist("region", invoiceEntryBO.getRegion(), rowIndex); // 自贸分区
        setValueIfExist("isxbrl", invoiceEntryBO.isXbrl(), rowIndex); // 是否共享文件
        setValueIfExist("uploadSeq", invoiceEntryBO.getUploadSeq(), rowIndex); // 上传至管家序列号

        setValueIfExist("invoicestartdate", invoiceEntryBO.getStartDate(), rowIndex);//开始日期
        setValueIfExist("invoiceenddate", invoiceEntryBO.getEndDate(), rowIndex);//结束日期
        setValueIfExist("invoicecity", invoiceEntryBO.getCity(), rowIndex);//城市
        setValueIfExist("invoiceairtime", invoiceEntryBO.getAirTime(), rowIndex);//舱位等级
        setValueIfExist("invoicefuelsurcharge", invoiceEntryBO.getFuelSurcharge(), rowIndex);//燃油附加费
        setValueIfExist("invoicebuyeraddressphone", invoiceEntryBO.getBuyerAddressPhone(), rowIndex);//购方地址电话
        setValueIfExist("endorsement", invoiceEntryBO.getEndorsement(), rowIndex);//背书信息
        setValueIfExist("blockchain", invoiceEntryBO.getBlockChain(), rowIndex);//区块信息
        setValueIfExist("islinkagedetail", invoiceEntryBO.isLinkageDetail(), rowIndex);//是否有联动明细
        setValueIfExist("billingpoolid", invoiceEntryBO.getBillingPoolId(), rowIndex);//联动单据ID
        setValueIfExist("expirypaydate", invoiceEntryBO.getDueDate(), rowIndex);//到期付款日
        setValueIfExist("country", invoiceEntryBO.getCountryId(), rowIndex);//国家
        setValueIfExist("countrystr", invoiceEntryBO.getCountry(), rowIndex);//国家

        setValueIfExist("taxDetails", invoiceEntryBO.getTaxDetails(), rowIndex);// 税种明细
        setValueIfExist("ismutilreimburse", invoiceEntryBO.getMutiReimburse(), rowIndex);// 多人报销
        setValueIfExist("oribalanceamount", invoiceEntryBO.getOriBalanceAmount(), rowIndex);// 联动原剩金额
        setValueIfExist("poolreimburseamount", invoiceEntryBO.getPoolReimburseAmount(), rowIndex);// 联动发票已报销金额
        // ispool is set to true only for a non-null, non-zero pool id. For other invoices the
        // field is not written at all, so it is not reset to false.
        if (invoiceEntryBO.getBillingPoolId() != null && invoiceEntryBO.getBillingPoolId() != 0) {//是联动发票
            setValueIfExist("ispool", true, rowIndex);//是否联动单
        }

        setValueIfExist("specmodel_h", invoiceEntryBO.getSpecModel_h(), rowIndex);//84-表头-规格型号
        setValueIfExist("unit_h", invoiceEntryBO.getUnit_h(), rowIndex);//85-表头-单位
        setValueIfExist("num_h", invoiceEntryBO.getNum_h(), rowIndex);//86-表头-数量
        setValueIfExist("unitprice_h", invoiceEntryBO.getUnitPrice_h(), rowIndex);//87-表头-单价

        setValueIfExist("invoiceitemequal", invoiceEntryBO.isInvoiceItemEqual(), rowIndex);//判断发票明细与发票抬头是否一致

        // Runs after every standard mapping. Keys that match a declared InvoiceEntryBO field are
        // filtered out, so custom values cannot replace the standard ones.
        setInvoiceEntryCustomFields(invoiceEntryBO, rowIndex);
    }

    @Override
    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        // Writes one item object into the detail row created for it in process(), and links it to
        // its expense entry and its invoice head.
        DynamicObject dataEntity = dataModel.getDataEntity(true);

        DynamicObject invoiceItemEntryDO = dataEntity.getDynamicObjectCollection("invoiceitementry").get(rowIndex);

        InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
        String invoiceType = invoiceEntryBO.getInvoiceType(); // 用于为货物或应税劳务、服务名称填值

        invoiceItemEntryDO.set("id", invoiceItemEntryBO.getEntryId());

        // If the item has no expense entry object, itementryid is written as 0.
        long itemEntryId = invoiceItemEntryBO.getExpenseEntryBO() == null ? 0 : invoiceItemEntryBO.getExpenseEntryBO().getEntryId();
        // This is the same id that createInvoiceHeadEntry put on the head row, so detail and head
        // rows can be matched by it.
        Long entryId = invoiceEntryBO.getEntryId(); //invoice表单的分录Id
        log.info("【导入发票】发票明细分录行号：" + rowIndex + ", itemEntryId：" + itemEntryId + ", invoiceHeadEntryId：" + entryId + ", invoiceItemEntryBO:" + invoiceItemEntryBO);

        setValueIfExist("itementryid", itemEntryId, rowIndex);

        setValueIfExist("invoiceheadentryid", entryId, rowIndex);

        setValueIfExist("invoicetype_item", invoiceItemEntryBO.getInvoiceType_item(), rowIndex);
        setValueIfExist("invoiceno_item", invoiceItemEntryBO.getInvoiceNo_item(), rowIndex);
        setValueIfExist("invoicedate_item", invoiceItemEntryBO.getInvoiceDate_item(), rowIndex);
        setValueIfExist("invoicecurrency_item", invoiceItemEntryBO.getInvoiceCurrency_item(), rowIndex);
        setValueIfExist("totalamount_item", invoiceItemEntryBO.getTotalAmount_item(), rowIndex);
        setValueIfExist("unitprice", invoiceItemEntryBO.getUnitPrice(), rowIndex);
        setValueIfExist("invoicetaxrate_item", invoiceItemEntryBO.getInvoiceTaxRate_item(), rowIndex);
        setValueIfExist("invoiceitemtaxrate", invoiceItemEntryBO.getInvoiceItemTaxRate(), rowIndex);
        setValueIfExist("unit", invoiceItemEntryBO.getUnit(), rowIndex);
        setValueIfExist("excludeamount", invoiceItemEntryBO.getExcludeAmount(), rowIndex);
        setValueIfExist("specmodel", invoiceItemEntryBO.getSpecModel(), rowIndex);
        setValueIfExist("invoicetaxamount_item", invoiceItemEntryBO.getInvoiceTaxAmount_item(), rowIndex);

        setValueIfExist("invoiceitemtaxamout", invoiceItemEntryBO.getInvoiceItemTaxAmout(), rowIndex); // 发票明细税额
        // A blank goods code falls back to the parent invoice's type. For example, a code of "" or
        // "  " stores the head's invoice type, while a null type leaves the value null.
        setValueIfExist("goodscode", StringUtils.defaultIfBlank(invoiceItemEntryBO.getGoodsCode(), invoiceType), rowIndex);
        setValueIfExist("num", invoiceItemEntryBO.getNum(), rowIndex); // 数量
        setValueIfExist("goodsname", invoiceItemEntryBO.getGoodsName(), rowIndex); // 明细存在货物名称
        setValueIfExist("invoiceitemoffset", invoiceItemEntryBO.getInvoiceItemOffset(), rowIndex); // 是否非抵扣
        setValueIfExist("salertaxno", invoiceItemEntryBO.getSalerTaxNo(), rowIndex); // 纳税人识别号(销售方)
        setValueIfExist("invoicecloudoffset", invoiceItemEntryBO.getInvoiceCloudOffset(), rowIndex); // 此发票明细是用于匹配发票清单类型
        setValueIfExist("invoiceitemserialno", invoiceItemEntryBO.getInvoiceItemSerialNo(), rowIndex);

        // Applied last, with the same filtering as for head rows, but against InvoiceItemEntryBO
        // and the detail grid.
        setInvoiceItemCustomFields(invoiceItemEntryBO, rowIndex);
    }


    /*********************************************************************************************
     *                                                                                           *
     *  utils                                                                                    *
     *                                                                                           *
     *********************************************************************************************/


    /**
     * 将已有发票分录和第三方发票分录合并排序,
     * 依次按上传序号、创建时间、开票日期、发票号码升序, 空值靠后
     */
    public List<Object> sortInvoiceEntity(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs) {
        // The merged list holds both DynamicObject rows and InvoiceEntryBO objects, so every key
        // is read through getFieldData or getInvoiceNo. List.sort is stable, so fully equal keys
        // keep existing rows ahead of new objects.
        List<Object> sortList = Lists.newArrayListWithExpectedSize(invoiceColl.size() + invoiceEntryBOs.size());
        sortList.addAll(invoiceColl);
        sortList.addAll(invoiceEntryBOs);
        sortList.sort((u, v) -> {
            // The casts assume the row's uploadSeq property holds a Long and the date properties
            // hold Date. Any other stored type raises a ClassCastException from the sort.
            Long uSeq = (Long) getFieldData(u, "uploadSeq");
            Long vSeq = (Long) getFieldData(v, "uploadSeq");
            // Example: a row with uploadSeq 2 and a new object with uploadSeq 1 compare as 1, so
            // the new object goes first. If both seqs are null, the creation time decides.
            int cmpResult = compare(uSeq, vSeq);
            if (cmpResult != 0) {
                return cmpResult;
            }
            Date uCreateTime = (Date) getFieldData(u, "billcreatetime");
            Date vCreateTime = (Date) getFieldData(v, "billcreatetime");
            cmpResult = compare(uCreateTime, vCreateTime);
            if (cmpResult != 0) {
                return cmpResult;
            }
            Date uInvoiceDate = (Date) getFieldData(u, "invoicedate");
            Date vInvoiceDate = (Date) getFieldData(v, "invoicedate");
            cmpResult = compare(uInvoiceDate, vInvoiceDate);
            if (cmpResult != 0) {
                return cmpResult;
            }
            String uInvoiceNo = getInvoiceNo(u);
            String vInvoiceNo = getInvoiceNo(v);
            return compare(uInvoiceNo, vInvoiceNo);
        });
        return sortList;
    }

    /**
     * Ascending order with nulls last. compare(null, 5L) gives 1, compare(5L, null) gives -1, and
     * two nulls tie at 0 so the next key decides.
     */
    private int compare(Comparable a, Comparable b) {
        if (a != null && b != null) {
            return a.compareTo(b);
        } else if (a == null && b != null) {
            return 1;
        } else if (a != null && b == null) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Creates the grid rows for the new invoices in sorted order and fills each one through
     * createInvoiceHead. Field values are written after endInit, outside the row-creation block.
     */
    protected void createEntryRowForBos(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs, List<Object> sortList) {
        // On an empty grid, sortList holds only the new objects, so batch-created row i gets the
        // i-th object in sorted order.
        if (invoiceColl.isEmpty()) {
            dataModel.beginInit();
            int[] invoiceHeadRowIndexs = dataModel.batchCreateNewEntryRow("invoiceentry", invoiceEntryBOs.size());
            dataModel.endInit();
            int i = 0;
            for (int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                if (entry instanceof InvoiceEntryBO) {
                    createInvoiceHead((InvoiceEntryBO) entry, invoiceHeadRowIndexs[i++]);
                }
            }
        } else {
            // Scanning in ascending index means every earlier entry, existing or just inserted,
            // already occupies its slot. Inserting at index therefore puts the object at its
            // sorted position. Example: existing A,B and sortList [A,X,B,Y] inserts X at 1, giving
            // A,X,B, then Y at 3, giving A,X,B,Y. This depends on the existing rows appearing in
            // sortList in their grid order.
            for (int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                if (entry instanceof InvoiceEntryBO) {
                    dataModel.beginInit();
                    int insertIndex = dataModel.insertEntryRow("invoiceentry", index);
                    dataModel.endInit();
                    createInvoiceHead((InvoiceEntryBO) entry, insertIndex);
                }
            }
        }
        // The grid is refreshed only when a view is present. In a viewless run, only the model
        // changes.
        if (invoiceContext.getView() != null) {
            invoiceContext.getView().updateView("invoiceentry");
        }
    }

    /**
     * Renumbers seq from 1 in current grid order, so inserted rows and the rows after them get
     * consecutive numbers. Callers pass a fresh getEntryEntity result so that the inserted rows
     * are included.
     */
    protected void resetInvoiceEntitySeq(DynamicObjectCollection invoiceColl) {
        for (int index = 0; index < invoiceColl.size(); index++) {
            invoiceColl.get(index).set("seq", index + 1);
        }
    }

    /**
     * Gives the sort one way to read a key from either kind of element. A row answers any property
     * name. A business object answers only billcreatetime, invoicedate and uploadSeq and returns
     * null for any other name, and that null sorts last.
     */
    private Object getFieldData(Object dateSource, String fieldName) {
        Object data = null;
        if (dateSource instanceof DynamicObject) {
            data = ((DynamicObject) dateSource).get(fieldName);
        }
        if (dateSource instanceof InvoiceEntryBO) {
            switch (fieldName) {
                case "billcreatetime":
                    data = ((InvoiceEntryBO) dateSource).getBillCreateTime();
                    break;
                case "invoicedate":
                    data = ((InvoiceEntryBO) dateSource).getInvoiceDate();
                    break;
                case "uploadSeq":
                    data = ((InvoiceEntryBO) dateSource).getUploadSeq();
                    break;
                default:
                    break;
            }
        }
        return data;
    }

    /**
     * Invoice number as the final sort key. Any element that is neither a row nor an invoice
     * object yields null, which sorts last.
     */
    private String getInvoiceNo(Object dateSource) {
        if (dateSource instanceof DynamicObject) {
            return ((DynamicObject) dateSource).getString("invoiceno");
        }
        if (dateSource instanceof InvoiceEntryBO) {
            return ((InvoiceEntryBO) dateSource).getInvoiceNo();
        }
        return null;
    }

    /**
     * Every head row passes through the before hook, then the field mapping, then the after hook.
     * Because the before hook receives the same object that is then mapped, changes it makes to
     * the object reach the row.
     */
    private final void createInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        executeBeforeCreateInvoiceHead(invoiceEntryBO, rowIndex);
        createInvoiceHeadEntry(invoiceEntryBO, rowIndex);
        executeAfterCreateInvoiceHead(invoiceEntryBO, rowIndex);
    }

    /**
     * final, so subclasses can call this wrapper but cannot bypass the hooks around
     * createInvoiceItemEntry.
     */
    protected final void createInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        executeBeforeCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
        createInvoiceItemEntry(invoiceItemEntryBO, rowIndex);
        executeAfterCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
    }


    /*********************************************************************************************
     *                                                                                           *
     *  寻找第三方服务                                                                               *
     *                                                                                           *
     *********************************************************************************************/


    private final void executeBeforeCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            // The extension service is looked up on every row. A null result means none is
            // registered, and the row is filled without a hook.
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService == null) {
                // 未定义第三方服务
                return;
            }

            log.info("【发票导入】调用发票信息生成前置服务前invoiceEntryBO:" + invoiceEntryBO);
            // The hook gets proxies for the context and the model rather than the raw objects,
            // plus the target rowIndex, which already exists at this point.
            beforeService.beforeCreateInvoiceEntry(new InvoiceContextProxy(invoiceContext), new DataModelProxy(dataModel), invoiceEntryBO, rowIndex);
            log.info("【发票导入】调用发票信息生成前置服务后invoiceEntryBO:" + invoiceEntryBO);
        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票信息生成前置服务异常:", e);
            // Any exception, including a KDBizException, is wrapped with error code "0" and the
            // original message. It leaves process() and stops the remaining rows from being
            // processed.
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    private final void executeAfterCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            // After-hooks receive an AfterDataModelProxy instead of the DataModelProxy given to
            // before-hooks, and run once the row's fields and custom fields are written.
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService == null) {
                return;
            }
            log.info("【发票导入】调用发票信息生成后置服务前invoiceEntryBO:" + invoiceEntryBO);
            afterService.afterCreateInvoiceEntry(new InvoiceContextProxy(invoiceContext), new AfterDataModelProxy(dataModel), invoiceEntryBO, rowIndex);
            log.info("【发票导入】调用发票信息生成后置服务后invoiceEntryBO:" + invoiceEntryBO);
        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票信息生成前置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    private final void executeBeforeCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            // Same lookup and error handling as for head rows, applied to each detail row before
            // its fields are mapped.
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService == null) {
                return;
            }
            log.info("【发票导入】调用发票明细生成前置服务前invoiceItemEntryBO:" + invoiceItemEntryBO);
            beforeService.beforeCreateInvoiceItemEntry(new InvoiceContextProxy(invoiceContext), new DataModelProxy(dataModel), invoiceItemEntryBO, rowIndex);
            log.info("【发票导入】调用发票明细生成前置服务后invoiceItemEntryBO:" + invoiceItemEntryBO);
        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票明细生成前置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    private final void executeAfterCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            // Runs after the detail row is fully written, including its custom fields.
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService == null) {
                return;
            }
            log.info("【发票导入】调用发票明细生成后置服务前invoiceItemEntryBO:" + invoiceItemEntryBO);
            afterService.afterCreateInvoiceItemEntry(new InvoiceContextProxy(invoiceContext), new AfterDataModelProxy(dataModel), invoiceItemEntryBO, rowIndex);
            log.info("【发票导入】调用发票明细生成后置服务后invoiceItemEntryBO:" + invoiceItemEntryBO);
        } catch (Exception e) {
            log.error("【发票导入】调用第三方发票明细生成后置服务异常:", e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Writes the extra key-value pairs carried by the invoice object onto the head row. An empty
     * map returns at once.
     */
    private void setInvoiceEntryCustomFields(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        Map<String, Object> customFields = invoiceEntryBO.getCustomFields();
        if (customFields.isEmpty()) {
            return;
        }
        // getDeclaredFields lists only fields declared on InvoiceEntryBO itself, not inherited
        // ones, and the names are compared lower-cased.
        Field[] fields = InvoiceEntryBO.class.getDeclaredFields();
        List<String> fieldNameList = Arrays.stream(fields).map(s -> s.getName().toLowerCase()).collect(Collectors.toList());
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("invoiceentry");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

        Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldName = next.getKey();
            Object value = next.getValue();
            // A key is written only if it matches no declared field ignoring case and the head row
            // type has a property with that name. For example, a key that equals a BO field except
            // for case is skipped even if the grid has such a property.
            if (!fieldNameList.contains(fieldName.toLowerCase()) && properties.get(fieldName) != null) {
                dataModel.setValue(fieldName, value, rowIndex);
            }
        }
    }

    /**
     * Same rule as for head rows, checked against InvoiceItemEntryBO's declared fields and the
     * properties of the detail grid.
     */
    private void setInvoiceItemCustomFields(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        Map<String, Object> customFields = invoiceItemEntryBO.getCustomFields();
        if (customFields.isEmpty()) {
            return;
        }
        Field[] fields = InvoiceItemEntryBO.class.getDeclaredFields();
        List<String> fieldNameList = Arrays.stream(fields).map(s -> s.getName().toLowerCase()).collect(Collectors.toList());
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("invoiceitementry");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

        Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldName = next.getKey();
            Object value = next.getValue();
            if (!fieldNameList.contains(fieldName.toLowerCase()) && properties.get(fieldName) != null) {
                dataModel.setValue(fieldName, value, rowIndex);
            }
        }
    }
}

/*
 * Serializable holder for one invoice entry: identity, amounts, tax, travel, accommodation, pool
 * and custom fields, mostly kept and returned unchanged through plain getters and setters. A few
 * accessors change values on the way in or out: the invoice date is hidden for invoice type "14",
 * the sort date falls back to the current time, a null tax rate is stored as zero, a null red flag
 * reads as "0", and a region flag is reduced to domestic or international. Equality and hashing
 * use only serialNo, so hash-based collections treat entries with the same serial number as
 * duplicates. The item list and custom field map start empty, while the third-party field map
 * starts null.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票实体对象
 *
 */
public class InvoiceEntryBO implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes streams written with the current
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	// 分录id
	private Long entryId;
	// 发票类型id
	private Long invoiceTypeId;
	// 发票类型
	private String invoiceType;

	// 发票代码
	private String invoiceCode;

	// 发票号码
	private String invoiceNo;

	// 开票日期
	private Date invoiceDate;
	// 日期
	private Date carrierDate;
	// 金额
	private BigDecimal totalAmount;

	// 税率
	private BigDecimal taxRate;
	// 多税率的税率明细
	private String taxDetails;

	// 税额
	private BigDecimal taxAmount;

	/**
	 * 发票代扣缴税率
	 */
	private BigDecimal invWithholdingTaxRate;

	/**
	 * 发票代扣缴原币税额
	 */
	private BigDecimal invWithholdingTaxAmount;

	/**
	 * 发票代扣缴本位币税额
	 */
	private BigDecimal invCurWithholdingTaxAmount;

	// 乘客姓名
	private String passengerName;

	// 发票是否抵扣过
	private Boolean isOffset;

	// 已抵扣过金额
	private BigDecimal offsetAmount;

	// 出入金额
	private BigDecimal inOutAmount;

	// 验证消息
	private String validateMessage;

	// 报销主体
	private String buyerOrgName;

	// 开票公司
	private String makeOutCompanyName;

	// 是否有附件
	private Integer invoiceCount;

	// 发票备注
	private String remarkInvoice;

	// 发票备注1
	private String remark_Invoice;

	// 是否是从发票云助手抽取过来的
	private Boolean isFromInvoiceCloud;

	// 发票唯一标识
	private String serialNo;

	// 报销主体Id
	private Long buyerOrgId;


	// 机场建设费
	private BigDecimal airportConstructionFee;
	// 多税率
	private String allTaxRate;

	// 购方纳税人识别号
	private String buyerTaxNo;

	// 销方纳税人识别号
	private String salerTaxNo;

	// 出发地
	private String from;

	// 目的地
	private String to;

	// 验真状态
	private String checkStatus;

	// 舱位等级
	private String seatGrade;

	// 出发城市
	private String startCity;

	// 目的城市
	private String destCity;

	// 出发省份
	private String startProvince;

	// 目的省份
	private String destProvince;

	// 不含税金额
	private BigDecimal invoiceNoTaxAmount;
	// 发票运输备注
	private String transportNote;
	// 发票是否改签
	private String invoiceIsChange;
	// 发票是否改票
	private String ticketChanges;
	// 发票单据序列号
	private String sequenceNum;
	// 航班号、车次号
	private String flightTrainNums;
	// 车牌号
	private String vehPlate;
	// 发票开票时间
	private Date billCreateTime;
	// 乘机人验真-购方名称
	private String passVerifyBuyerName;
	// 乘机人验真-购方税号
	private String passVerifyBuyerTaxNo;
	// 是否个人发票
	private String personalInvoice;

	// 发票币别
	private long invoiceCurrencyId;

	/**
	 * These three strings have no inline comment; each is stored and returned as given, appears in
	 * toString, and is not read by equals, hashCode or any other accessor.
	 */
	private String invoiceGoodsName;
	private String invoiceAllTaxCode;
	private String customerIDNumber;

	// 机场建设费 = 民航发展基金
	private BigDecimal airConstFee;
	// 其他税额，除增值税之外的税额总和，比如 消费税，地方政府基金。
	private BigDecimal otherTotalTaxAmount;

	/**
	 * 保险费
	 */
	private BigDecimal insurancePremium;

	// 发票蓝红字
	private String red = "0";

	// 是否是电子发票xbrl
	private boolean xbrl;

	// 是否是补录发票
	private boolean isSupplement;

	// 是否需要映射费用项
	private boolean isMapExpenseItem;

	// 国内0未知1国内2国际
	private Integer region;

	/**
	 * Boxed Long, so it stays null until setUploadSeq is called.
	 */
	private Long uploadSeq;

	// 用于流程化处理
	private String sequenceNumInfo;

	/**
	 * Primitive flag, false by default until setCanBeDeduction is called.
	 */
	private boolean canBeDeduction;

	// 发票明细
	private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();

	// 出发日期/始发日期/开始日期
	private Date startDate;
	// 到达日期/结束日期
	private Date endDate;

	/**
	 * 购方地址电话-住宿时用
	 **/
	private String buyerAddressPhone;
	/**
	 * 住宿市-住宿时用
	 **/

	private String city;
	/**
	 * 燃油附加费-机票时用
	 **/

	private BigDecimal fuelSurcharge;
	/**
	 * 客票有效期-机票时用
	 **/

	private String airTime;
	/**
	 * 签注-机票
	 **/

	private String endorsement;
	/**
	 * 业务类型-机票
	 **/

	private String businessType;
	/**
	 * 车票日期
	 **/
	private String trainTime;
	/**
	 * 行程日期
	 **/
	private String travelDate;

	/**
	 * 发票区块链编号
	 */
	private String blockChain;
	/**
	 * 是否关联查验
	 */
	private boolean isLinkageDetail;
	/**
	 * 上车时间
	 */
	private String timeGetOn;
	/**
	 * 下车时间
	 */
	private String timeGetOff;

	/**
	 * 到期日-增值税电子发票-纸票
	 */
	private String dueDate;

	/**
	 * 餐费原币金额-增值税电子发票-纸票
	 */
	private BigDecimal oriBalanceAmount;

	/**
	 * 是否协同报销
	 */
	private boolean isMutiReimburse;
	/**
	 * 发票来源
	 */
	private String invoiceFrom;
	/**
	 * 是否允许冲销多报
	 */
	private boolean canCloseMultiReimburse;

	/**
	 * 费用池出账时使用，额外增加一个可使用金额
	 */
	private BigDecimal poolReimburseAmount;

	/**
	 * 账单池id
	 */
	private Long billingPoolId;
	/**
	 * 国家
	 */
	private String country;
	/**
	 * 国家id
	 */
	private Long countryId;

	/**
	 * 规格型号-客户化字段
	 */
	private String specModel_h;
	/**
	 * 单位-客户化字段
	 */
	private String unit_h;
	/**
	 * 数量-客户化字段
	 */
	private BigDecimal num_h;
	/**
	 * 单价-客户化字段
	 */
	private BigDecimal unitPrice_h;
    /**
     * 餐费标准状态
     */
    private boolean invoiceItemEqual;
    /**
     * 餐费标准备注
     */
    private String quotaRemark;

	/**
	 * 发票代扣缴税率
	 */
	public BigDecimal getInvWithholdingTaxRate() {
		return invWithholdingTaxRate;
	}

	/**
	 * 发票代扣缴税率
	 */
	public void setInvWithholdingTaxRate(BigDecimal invWithholdingTaxRate) {
		// Stored as given with no null handling, unlike setTaxRate, so a null here stays null.
		this.invWithholdingTaxRate = invWithholdingTaxRate;
	}

	/**
	 * 发票代扣缴原币税额
	 */
	public BigDecimal getInvWithholdingTaxAmount() {
		return invWithholdingTaxAmount;
	}

	/**
	 * 发票代扣缴原币税额
	 */
	public void setInvWithholdingTaxAmount(BigDecimal invWithholdingTaxAmount) {
		this.invWithholdingTaxAmount = invWithholdingTaxAmount;
	}

	/**
	 * 发票代扣缴本位币税额
	 */
	public BigDecimal getInvCurWithholdingTaxAmount() {
		return invCurWithholdingTaxAmount;
	}

	/**
	 * 发票代扣缴本位币税额
	 */
	public void setInvCurWithholdingTaxAmount(BigDecimal invCurWithholdingTaxAmount) {
		this.invCurWithholdingTaxAmount = invCurWithholdingTaxAmount;
	}

	/**
	 * Primitive flag, false by default; it is not part of toString, equals or hashCode.
	 */
	public boolean isInvoiceItemEqual() {
		return invoiceItemEqual;
	}

	public void setInvoiceItemEqual(boolean invoiceItemEqual) {
		this.invoiceItemEqual = invoiceItemEqual;
	}

	/**
	 * Boxed id, null until set; it is kept separately from the country name and nothing keeps the
	 * two in step.
	 */
	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * 自定义字段,key,value:{key:value}
	 */
	private Map<String, Object> customFields = new HashMap<>();

	/**
	 * There is no setter for this map, so callers add entries to the returned map itself. It is
	 * created with the object, so a fresh entry hands back an empty map.
	 */
	public Map<String, Object> getCustomFields() {
		return customFields;
	}


	public boolean isLinkageDetail() {
		return isLinkageDetail;
	}

	/**
	 * The field keeps the "is" prefix while the accessors drop it, which matters to any tool that
	 * maps properties by accessor name.
	 */
	public void setLinkageDetail(boolean linkageDetail) {
		isLinkageDetail = linkageDetail;
	}

	public String getBlockChain() {
		return blockChain;
	}

	public void setBlockChain(String blockChain) {
		this.blockChain = blockChain;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getEndorsement() {
		return endorsement;
	}

	public void setEndorsement(String endorsement) {
		this.endorsement = endorsement;
	}

	/**
	 * Holds its own value, separate from airConstFee; the two are set and read independently and
	 * nothing copies one into the other.
	 */
	@SdkDeprecated
	public BigDecimal getAirportConstructionFee() {
		return airportConstructionFee;
	}

	public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
		this.airportConstructionFee = airportConstructionFee;
	}

	/**
	 * Boxed id, null until set; not used by equals or hashCode, which rely on serialNo alone.
	 */
	@SdkDeprecated
	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	@SdkDeprecated
	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	@SdkDeprecated
	public String getInvoiceCode() {
		return invoiceCode;
	}

	public void setInvoiceCode(String invoiceCode) {
		this.invoiceCode = invoiceCode;
	}

	@SdkDeprecated
	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	/**
	 * 发票类型为14时无开票日期，返回null
	 */
	@SdkDeprecated
	public Date getInvoiceDate() {
		// The type is read through getInvoiceType, so for type "14" null is returned even when a
		// date was stored. For example, with type "14" and a stored date the result is null; with
		// type "04" and the same date, that date is returned.
		if ("14".equals(this.getInvoiceType())) {
			return null;
		}
		return invoiceDate;
	}

	/**
	 * Unlike getInvoiceDate, this ignores the type "14" rule. A missing date becomes a new
	 * current-time Date on each call, so undated entries sort after dated ones in the past and two
	 * calls can give different values.
	 */
	public Date getInvoiceDateForSort() {
		if (invoiceDate == null) {
			return new Date();
		}
		return invoiceDate;
	}


	/**
	 * Stores the date for any type; only getInvoiceDate hides it for type "14".
	 */
	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Date getCarrierDate() {
		return carrierDate;
	}

	public void setCarrierDate(Date carrierDate) {
		this.carrierDate = carrierDate;
	}

	@SdkDeprecated
	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	@SdkDeprecated
	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		// A null argument is stored as BigDecimal.ZERO, so after any call to this setter the
		// getter never returns null. Before the first call the field is still null.
		this.taxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
	}

	@SdkDeprecated
	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}


	@SdkDeprecated
	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}


	@SdkDeprecated
	public Boolean getIsOffset() {
		return isOffset;
	}

	public void setIsOffset(Boolean isOffset) {
		this.isOffset = isOffset;
	}

	@SdkDeprecated
	public BigDecimal getOffsetAmount() {
		return offsetAmount;
	}

	public void setOffsetAmount(BigDecimal offsetAmount) {
		this.offsetAmount = offsetAmount;
	}


	@SdkDeprecated
	public BigDecimal getInOutAmount() {
		return inOutAmount;
	}

	public void setInOutAmount(BigDecimal inOutAmount) {
		this.inOutAmount = inOutAmount;
	}


	@SdkDeprecated
	public String getValidateMessage() {
		return validateMessage;
	}

	public void setValidateMessage(String validateMessage) {
		this.validateMessage = validateMessage;
	}

	@SdkDeprecated
	public String getBuyerOrgName() {
		return buyerOrgName;
	}

	public void setBuyerOrgName(String buyerOrgName) {
		this.buyerOrgName = buyerOrgName;
	}

	@SdkDeprecated
	public String getMakeOutCompanyName() {
		return makeOutCompanyName;
	}

	public void setMakeOutCompanyName(String makeOutCompanyName) {
		this.makeOutCompanyName = makeOutCompanyName;
	}

	/**
	 * Boxed count, null until set, so callers cannot tell "not set" from zero without a null
	 * check.
	 */
	public Integer getInvoiceCount() {
		return invoiceCount;
	}

	public void setInvoiceCount(Integer invoiceCount) {
		this.invoiceCount = invoiceCount;
	}

	@Deprecated
	@SdkDeprecated
	public String getRemarkInvoice() {
		return remarkInvoice;
	}

	@Deprecated
	public void setRemarkInvoice(String remarkInvoice) {
		this.remarkInvoice = remarkInvoice;
	}

	/**
	 * Backing field for the second remark; toString prints both remark fields.
	 */
	public String getRemark_Invoice() {
		return remark_Invoice;
	}

	public void setRemark_Invoice(String remark_Invoice) {
		this.remark_Invoice = remark_Invoice;
	}

	@SdkDeprecated
	public Boolean getIsFromInvoiceCloud() {
		return isFromInvoiceCloud;
	}

	public void setIsFromInvoiceCloud(Boolean isFromInvoiceCloud) {
		this.isFromInvoiceCloud = isFromInvoiceCloud;
	}

	@SdkDeprecated
	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public Long getBuyerOrgId() {
		return buyerOrgId;
	}

	public void setBuyerOrgId(Long buyerOrgId) {
		this.buyerOrgId = buyerOrgId;
	}

	@SdkDeprecated
	public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
		return invoiceItemEntryBOs;
	}

	/**
	 * Replaces the list reference as given, so passing null leaves getInvoiceItemEntryBOs
	 * returning null.
	 */
	public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
		this.invoiceItemEntryBOs = invoiceItemEntryBOs;
	}

	@SdkDeprecated
	public String getAllTaxRate() {
		return allTaxRate;
	}

	public void setAllTaxRate(String allTaxRate) {
		this.allTaxRate = allTaxRate;
	}

	@SdkDeprecated
	public String getBuyerTaxNo() {
		return buyerTaxNo;
	}

	public void setBuyerTaxNo(String buyerTaxNo) {
		this.buyerTaxNo = buyerTaxNo;
	}

	@SdkDeprecated
	public String getSalerTaxNo() {
		return salerTaxNo;
	}

	public void setSalerTaxNo(String salerTaxNo) {
		this.salerTaxNo = salerTaxNo;
	}

	@SdkDeprecated
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@SdkDeprecated
	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	@SdkDeprecated
	public String getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(String checkStatus) {
		this.checkStatus = checkStatus;
	}

	@SdkDeprecated
	public String getSeatGrade() {
		return seatGrade;
	}

	public void setSeatGrade(String seatGrade) {
		this.seatGrade = seatGrade;
	}

	@SdkDeprecated
	public String getStartCity() {
		return startCity;
	}

	public void setStartCity(String startCity) {
		this.startCity = startCity;
	}

	@SdkDeprecated
	public String getDestCity() {
		return destCity;
	}

	public void setDestCity(String destCity) {
		this.destCity = destCity;
	}

	@SdkDeprecated
	public String getStartProvince() {
		return startProvince;
	}

	public void setStartProvince(String startProvince) {
		this.startProvince = startProvince;
	}

	@SdkDeprecated
	public String getDestProvince() {
		return destProvince;
	}

	public void setDestProvince(String destProvince) {
		this.destProvince = destProvince;
	}

	/**
	 * Unlike customFields, this map has no initializer, so it returns null until
	 * setThirdPartFieldMap is called. The setter keeps the caller's map reference.
	 */
	public Map<String, Object> getThirdPartFieldMap() {
		return thirdPartFieldMap;
	}

	public void setThirdPartFieldMap(Map<String, Object> thirdPartFieldMap) {
		this.thirdPartFieldMap = thirdPartFieldMap;
	}

	@SdkDeprecated
	public BigDecimal getInvoiceNoTaxAmount() {
		return invoiceNoTaxAmount;
	}

	public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
		this.invoiceNoTaxAmount = invoiceNoTaxAmount;
	}

	@SdkDeprecated
	public String getTransportNote() {
		return transportNote;
	}

	public void setTransportNote(String transportNote) {
		this.transportNote = transportNote;
	}

	@SdkDeprecated
	public String getInvoiceIsChange() {
		return invoiceIsChange;
	}

	public void setInvoiceIsChange(String invoiceIsChange) {
		this.invoiceIsChange = invoiceIsChange;
	}

	@SdkDeprecated
	public String getTicketChanges() {
		return ticketChanges;
	}

	public void setTicketChanges(String ticketChanges) {
		this.ticketChanges = ticketChanges;
	}

	@SdkDeprecated
	public String getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(String sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	@SdkDeprecated
	public String getFlightTrainNums() {
		return flightTrainNums;
	}

	public Long getInvoiceTypeId() {
		return invoiceTypeId;
	}

	public void setInvoiceTypeId(Long invoiceTypeId) {
		this.invoiceTypeId = invoiceTypeId;
	}

	public void setFlightTrainNums(String flightTrainNums) {
		this.flightTrainNums = flightTrainNums;
	}

	@SdkDeprecated
	public Date getBillCreateTime() {
		return billCreateTime;
	}

	public void setBillCreateTime(Date billCreateTime) {
		this.billCreateTime = billCreateTime;
	}

	@SdkDeprecated
	public String getPassVerifyBuyerName() {
		return passVerifyBuyerName;
	}

	public void setPassVerifyBuyerName(String passVerifyBuyerName) {
		this.passVerifyBuyerName = passVerifyBuyerName;
	}

	@SdkDeprecated
	public String getPassVerifyBuyerTaxNo() {
		return passVerifyBuyerTaxNo;
	}

	public void setPassVerifyBuyerTaxNo(String passVerifyBuyerTaxNo) {
		this.passVerifyBuyerTaxNo = passVerifyBuyerTaxNo;
	}

	@SdkDeprecated
	public String getPersonalInvoice() {
		return personalInvoice;
	}

	public void setPersonalInvoice(String personalInvoice) {
		this.personalInvoice = personalInvoice;
	}

	public String getVehPlate() {
		return vehPlate;
	}

	public void setVehPlate(String vehPlate) {
		this.vehPlate = vehPlate;
	}

	@SdkDeprecated
	public long getInvoiceCurrencyId() {
		return invoiceCurrencyId;
	}

	public void setInvoiceCurrencyId(long invoiceCurrencyId) {
		this.invoiceCurrencyId = invoiceCurrencyId;
	}

	@SdkDeprecated
	public String getInvoiceGoodsName() {
		return invoiceGoodsName;
	}

	public void setInvoiceGoodsName(String invoiceGoodsName) {
		this.invoiceGoodsName = invoiceGoodsName;
	}

	@SdkDeprecated
	public String getInvoiceAllTaxCode() {
		return invoiceAllTaxCode;
	}

	public void setInvoiceAllTaxCode(String invoiceAllTaxCode) {
		this.invoiceAllTaxCode = invoiceAllTaxCode;
	}

	@SdkDeprecated
	public String getCustomerIDNumber() {
		return customerIDNumber;
	}

	public void setCustomerIDNumber(String customerIDNumber) {
		this.customerIDNumber = customerIDNumber;
	}

	@SdkDeprecated
	public BigDecimal getAirConstFee() {
		return airConstFee;
	}

	public void setAirConstFee(BigDecimal airConstFee) {
		this.airConstFee = airConstFee;
	}

	@SdkDeprecated
	public BigDecimal getOtherTotalTaxAmount() {
		return otherTotalTaxAmount;
	}

	public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
		this.otherTotalTaxAmount = otherTotalTaxAmount;
	}

	@SdkDeprecated
	public BigDecimal getInsurancePremium() {
		return insurancePremium;
	}

	public void setInsurancePremium(BigDecimal insurancePremium) {
		this.insurancePremium = insurancePremium;
	}

	@SdkDeprecated
	public String getRed() {
		if (red == null) {
			red = "0";
		}
		return red;
	}

	/**
	 * Stores any value including null; defaulting happens only in getRed.
	 */
	public void setRed(String red) {
		this.red = red;
	}

	@SdkDeprecated
	public boolean isXbrl() {
		return xbrl;
	}

	public void setXbrl(boolean xbrl) {
		this.xbrl = xbrl;
	}

	public void setRegion(Integer region) {
		this.region = region;
	}

	@SdkDeprecated
	public Integer getRegion() {
		return region;
	}

	// 获取国内外：标识不为国际(2)时按国内(1)处理，为空时原样返回
	public Integer getRegionByFlag(Integer internationalFlag) {
		// Reads neither the region field nor any other state; it only maps its argument. The
		// comparison with the int literal unboxes the flag, so values compare numerically: 0
		// becomes 1, 1 stays 1, 2 stays 2, 3 becomes 1, and null is returned as null.
		if (internationalFlag != null && internationalFlag != 2) {
			internationalFlag = 1;
		}
		return internationalFlag;
	}

	@SdkDeprecated
	public boolean isSupplement() {
		return isSupplement;
	}

	/**
	 * The field keeps the "is" prefix while the setter does not, matching the isSupplement getter.
	 */
	public void setSupplement(boolean supplement) {
		isSupplement = supplement;
	}

	@SdkDeprecated
	public boolean isMapExpenseItem() {
		return isMapExpenseItem;
	}

	/**
	 * Same naming split as setSupplement: field isMapExpenseItem, setter without "is".
	 */
	public void setMapExpenseItem(boolean mapExpenseItem) {
		isMapExpenseItem = mapExpenseItem;
	}

	@SdkDeprecated
	public Long getUploadSeq() {
		return uploadSeq;
	}

	public void setUploadSeq(Long uploadSeq) {
		this.uploadSeq = uploadSeq;
	}

	@SdkDeprecated
	public String getSequenceNumInfo() {
		return sequenceNumInfo;
	}

	public void setSequenceNumInfo(String sequenceNumInfo) {
		this.sequenceNumInfo = sequenceNumInfo;
	}

	/**
	 * Primitive flag, false until set.
	 */
	public boolean isCanBeDeduction() {
		return canBeDeduction;
	}

	public void setCanBeDeduction(boolean canBeDeduction) {
		this.canBeDeduction = canBeDeduction;
	}


	public String getBuyerAddressPhone() {
		return buyerAddressPhone;
	}

	public void setBuyerAddressPhone(String buyerAddressPhone) {
		this.buyerAddressPhone = buyerAddressPhone;
	}


	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Dates are stored by reference as given; the object keeps whatever Date instance the caller
	 * passed.
	 */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public BigDecimal getFuelSurcharge() {
		return fuelSurcharge;
	}

	public void setFuelSurcharge(BigDecimal fuelSurcharge) {
		this.fuelSurcharge = fuelSurcharge;
	}

	public String getAirTime() {
		return airTime;
	}

	public void setAirTime(String airTime) {
		this.airTime = airTime;
	}

	public String getTimeGetOn() {
		return timeGetOn;
	}

	public void setTimeGetOn(String timeGetOn) {
		this.timeGetOn = timeGetOn;
	}

	public String getTimeGetOff() {
		return timeGetOff;
	}

	public void setTimeGetOff(String timeGetOff) {
		this.timeGetOff = timeGetOff;
	}

	/**
	 * The due date is a String, not a Date, so no parsing or format check happens here.
	 */
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
		this.oriBalanceAmount = oriBalanceAmount;
	}

	public BigDecimal getOriBalanceAmount() {
		return oriBalanceAmount;
	}

	public void setBillingPoolId(Long billingPoolId) {
		this.billingPoolId = billingPoolId;
	}

	public Long getBillingPoolId() {
		return billingPoolId;
	}

	/**
	 * The setter drops the "is" prefix and the getter uses "get" for a primitive boolean, so bean
	 * tools may not pair them as one property.
	 */
	public void setMutiReimburse(boolean mutiReimburse) {
		isMutiReimburse = mutiReimburse;
	}

	public boolean getMutiReimburse() {
		return isMutiReimburse;
	}

	public void setInvoiceFrom(String invoiceFrom) {
		this.invoiceFrom = invoiceFrom;
	}

	public String getInvoiceFrom() {
		return invoiceFrom;
	}

	/**
	 * Boxed amount, null until set; nothing here adds it to totalAmount or any other amount.
	 */
	public BigDecimal getPoolReimburseAmount() {
		return poolReimburseAmount;
	}

	public void setPoolReimburseAmount(BigDecimal poolReimburseAmount) {
		this.poolReimburseAmount = poolReimburseAmount;
	}

	/**
	 * Tax rate details are held as one raw string; no parsing is done here, and allTaxRate is a
	 * separate field.
	 */
	public String getTaxDetails() {
		return taxDetails;
	}

	public void setTaxDetails(String taxDetails) {
		this.taxDetails = taxDetails;
	}

	public String getTrainTime() {
		return trainTime;
	}

	public void setTrainTime(String trainTime) {
		this.trainTime = trainTime;
	}

	public String getTravelDate() {
		return travelDate;
	}

	public void setTravelDate(String travelDate) {
		this.travelDate = travelDate;
	}

	public boolean isCanCloseMultiReimburse() {
		return canCloseMultiReimburse;
	}

	public void setCanCloseMultiReimburse(boolean canCloseMultiReimburse) {
		this.canCloseMultiReimburse = canCloseMultiReimburse;
	}

	/**
	 * The four _h fields are plain values, set and read independently, and nothing computes one
	 * from another.
	 */
	public String getSpecModel_h() {
		return specModel_h;
	}

	public void setSpecModel_h(String specModel_h) {
		this.specModel_h = specModel_h;
	}

	public String getUnit_h() {
		return unit_h;
	}

	public void setUnit_h(String unit_h) {
		this.unit_h = unit_h;
	}

	public BigDecimal getNum_h() {
		return num_h;
	}

	public void setNum_h(BigDecimal num_h) {
		this.num_h = num_h;
	}

	public BigDecimal getUnitPrice_h() {
		return unitPrice_h;
	}

	public void setUnitPrice_h(BigDecimal unitPrice_h) {
		this.unitPrice_h = unitPrice_h;
	}

    /**
     * Plain string stored as given and printed by toString.
     */
    public String getQuotaRemark() {
        return quotaRemark;
    }

    public void setQuotaRemark(String quotaRemark) {
        this.quotaRemark = quotaRemark;
    }

	@Override
	public String toString() {
		// Reads fields directly rather than through getters, so the invoice date prints even for
		// type "14" and red can print null. invoiceTypeId, the three withholding fields, the item
		// list and invoiceItemEqual are not included, while both maps print through their own
		// toString.
		return "InvoiceEntryBO{" +
				"entryId=" + entryId +
				", invoiceType='" + invoiceType + '\'' +
				", invoiceCode='" + invoiceCode + '\'' +
				", invoiceNo='" + invoiceNo + '\'' +
				", invoiceDate=" + invoiceDate +
				", carrierDate=" + carrierDate +
				", totalAmount=" + totalAmount +
				", taxRate=" + taxRate +
				", taxDetails='" + taxDetails + '\'' +
				", taxAmount=" + taxAmount +
				", passengerName='" + passengerName + '\'' +
				", isOffset=" + isOffset +
				", offsetAmount=" + offsetAmount +
				", inOutAmount=" + inOutAmount +
				", validateMessage='" + validateMessage + '\'' +
				", buyerOrgName='" + buyerOrgName + '\'' +
				", makeOutCompanyName='" + makeOutCompanyName + '\'' +
				", invoiceCount=" + invoiceCount +
				", remarkInvoice='" + remarkInvoice + '\'' +
				", remark_Invoice='" + remark_Invoice + '\'' +
				", isFromInvoiceCloud=" + isFromInvoiceCloud +
				", serialNo='" + serialNo + '\'' +
				", buyerOrgId=" + buyerOrgId +
				", airportConstructionFee=" + airportConstructionFee +
				", allTaxRate='" + allTaxRate + '\'' +
				", buyerTaxNo='" + buyerTaxNo + '\'' +
				", salerTaxNo='" + salerTaxNo + '\'' +
				", from='" + from + '\'' +
				", to='" + to + '\'' +
				", checkStatus='" + checkStatus + '\'' +
				", seatGrade='" + seatGrade + '\'' +
				", startCity='" + startCity + '\'' +
				", destCity='" + destCity + '\'' +
				", startProvince='" + startProvince + '\'' +
				", destProvince='" + destProvince + '\'' +
				", invoiceNoTaxAmount=" + invoiceNoTaxAmount +
				", transportNote='" + transportNote + '\'' +
				", invoiceIsChange='" + invoiceIsChange + '\'' +
				", ticketChanges='" + ticketChanges + '\'' +
				", sequenceNum='" + sequenceNum + '\'' +
				", flightTrainNums='" + flightTrainNums + '\'' +
				", vehPlate='" + vehPlate + '\'' +
				", billCreateTime=" + billCreateTime +
				", passVerifyBuyerName='" + passVerifyBuyerName + '\'' +
				", passVerifyBuyerTaxNo='" + passVerifyBuyerTaxNo + '\'' +
				", personalInvoice='" + personalInvoice + '\'' +
				", invoiceCurrencyId=" + invoiceCurrencyId +
				", invoiceGoodsName='" + invoiceGoodsName + '\'' +
				", invoiceAllTaxCode='" + invoiceAllTaxCode + '\'' +
				", customerIDNumber='" + customerIDNumber + '\'' +
				", airConstFee=" + airConstFee +
				", otherTotalTaxAmount=" + otherTotalTaxAmount +
				", insurancePremium=" + insurancePremium +
				", red='" + red + '\'' +
				", xbrl=" + xbrl +
				", isSupplement=" + isSupplement +
				", isMapExpenseItem=" + isMapExpenseItem +
				", region=" + region +
				", uploadSeq=" + uploadSeq +
				", sequenceNumInfo='" + sequenceNumInfo + '\'' +
				", canBeDeduction=" + canBeDeduction +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", buyerAddressPhone='" + buyerAddressPhone + '\'' +
				", city='" + city + '\'' +
				", fuelSurcharge=" + fuelSurcharge +
				", airTime='" + airTime + '\'' +
				", endorsement='" + endorsement + '\'' +
				", businessType='" + businessType + '\'' +
				", trainTime='" + trainTime + '\'' +
				", travelDate='" + travelDate + '\'' +
				", blockChain='" + blockChain + '\'' +
				", isLinkageDetail=" + isLinkageDetail +
				", timeGetOn='" + timeGetOn + '\'' +
				", timeGetOff='" + timeGetOff + '\'' +
				", dueDate='" + dueDate + '\'' +
				", oriBalanceAmount=" + oriBalanceAmount +
				", isMutiReimburse=" + isMutiReimburse +
				", invoiceFrom='" + invoiceFrom + '\'' +
				", canCloseMultiReimburse=" + canCloseMultiReimburse +
				", poolReimburseAmount=" + poolReimburseAmount +
				", billingPoolId=" + billingPoolId +
				", country='" + country + '\'' +
				", countryId=" + countryId +
				", customFields=" + customFields +
				", thirdPartFieldMap=" + thirdPartFieldMap +
				", specModel_h=" + specModel_h +
				", num_h=" + num_h +
				", unit_h=" + unit_h +
				", unitPrice_h=" + unitPrice_h +
                ", quotaRemark=" + quotaRemark +
				'}';
	}

	//用于去重
	@Override
	public int hashCode() {
		// Uses only serialNo, matching equals so equal entries share a hash; Objects.hashCode
		// gives 0 for a null serialNo. Changing serialNo while the entry is in a hash set or map
		// leaves it filed under its old hash.
		return Objects.hashCode(this.serialNo);
	}

	//用于去重
	@Override
	public boolean equals(Object obj) {
		// Same-instance shortcut before the class and serial number checks.
		if (this == obj) {
			return true;
		} else if (obj != null && this.getClass() == obj.getClass()) {
			// The exact getClass match means a subclass instance is never equal to a plain
			// InvoiceEntryBO, even with the same serialNo.
			InvoiceEntryBO invoice = (InvoiceEntryBO)obj;

			// StringUtils.equals is null-safe and treats two nulls as equal, so during
			// deduplication all entries without a serialNo count as one. For example, serialNo "A"
			// vs "A" is equal, "A" vs null is not, and null vs null is equal.
			return StringUtils.equals(this.serialNo, invoice.getSerialNo());
		} else {
			return false;
		}
	}

	/**
	 * 第三方字段
	 */
	private Map<String, Object> thirdPartFieldMap;
}

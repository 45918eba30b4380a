/*
 * Mutable bean holding one invoice's details: header numbers and dates, amounts with up to five
 * per-tax-type slots, seller and buyer, verification and pool data, and the travel fields of
 * ticket invoices. Each field has a plain getter and setter that store and return the value as
 * given, with no validation, conversion or derived value. Object fields stay null and the booleans
 * false until set. Lists, the map, Dates and StationPosition objects are held by reference, so
 * changes a caller makes to them show in this bean. toString prints the fields by name.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 发票信息：发票云返回的发票详情（json按属性名绑定，如 serialNo、invoiceType、totalAmount、items）
 */
public class InvoiceVO {
    //发票流水号
    private String serialNo;
    //发票类型
    private String invoiceType;
    //发票代码
    private String invoiceCode;
    //发票号码
    private String invoiceNo;
    //号码（电子客票号等）
    private String number;
    //开票日期
    private Date invoiceDate;
    //乘运日期
    private Date carrierDate;
    //开票时间
    private Date billCreateTime;
    //金额
    private BigDecimal amount;
    //不含税金额
    private BigDecimal invoiceAmount;
    //价税合计
    private BigDecimal totalAmount;
    //税额
    private BigDecimal taxAmount;
    //税额合计
    private BigDecimal totalTaxAmount;
    //税率
    private BigDecimal taxRate;
    //税率明细
    private String taxDetails;
    //税种1
    private String taxType1;
    //税率1
    private String taxRate1;
    //税额1
    private BigDecimal taxAmount1;
    //金额1
    private BigDecimal invoiceAmount1;
    //税种2
    private String taxType2;
    //税率2
    private String taxRate2;
    //税额2
    private BigDecimal taxAmount2;
    //金额2
    private BigDecimal invoiceAmount2;
    //税种3
    private String taxType3;
    //税率3
    private String taxRate3;
    //税额3
    private BigDecimal taxAmount3;
    //金额3
    private BigDecimal invoiceAmount3;
    //税种4
    private String taxType4;
    //税率4
    private String taxRate4;
    //税额4
    private BigDecimal taxAmount4;
    //金额4
    private BigDecimal invoiceAmount4;
    //税种5
    private String taxType5;
    //税率5
    private String taxRate5;
    //税额5
    private BigDecimal taxAmount5;
    //金额5
    private BigDecimal invoiceAmount5;
    //代扣个税税率
    private BigDecimal withholdingTaxRate;
    //代扣个税税额
    private BigDecimal withholdingTaxAmount;
    //本位币代扣个税税额
    private BigDecimal curWithholdingTaxAmount;
    //币种id（形式发票）
    private Long currencyId;
    //销方名称
    private String salerName;
    //销方税号
    private String salerTaxNo;
    //购方名称
    private String buyerName;
    //购方税号
    private String buyerTaxNo;
    //购方地址电话
    private String buyerAddressPhone;
    //开票方名称
    private String invoicingPartyName;
    //填开单位
    private String fillingUnit;
    //备注
    private String remark;
    //验真信息
    private String validateMessage;
    //查验状态
    private String checkStatus;
    //红蓝票标识
    private String type;
    //发票来源
    private String invoiceFrom;
    //上传顺序
    private Long uploadSeq;
    //名目明细
    private List<InvoiceItemVO> items;
    //查验结果明细
    private List<VerifyResultInfo> verifyResult;
    //三方字段
    private Map<String, Object> thirdpartFieldMap;
    //开票池id
    private Long billingPoolId;
    //开票池余额
    private BigDecimal oriBalanceAmount;
    //是否允许多次报销
    private boolean mutiReimburse;
    //是否可关闭多次报销
    private boolean canCloseMultiReimburse;
    //国家
    private String country;
    //国家id
    private Long countryId;
    //国内外标识
    private Integer internationalFlag;
    //截止日期
    private String dueDate;
    //省
    private String province;
    //市
    private String city;
    //地点
    private String place;
    //行程（出发-到达）
    private String trip;
    //出发站位置
    private StationPosition departurePosition;
    //到达站位置
    private StationPosition destinationPosition;
    //乘客姓名
    private String passengerName;
    //证件号码
    private String customerIdentityNum;
    //卡号/证件号
    private String cardNumber;
    //席别
    private String seatGrade;
    //舱位名称
    private String seatGradeName;
    //航班号
    private String flightNum;
    //车次
    private String trainNum;
    //乘机时间
    private String airTime;
    //乘车时间
    private String trainTime;
    //出发时间
    private String departureTime;
    //出行时间
    private String time;
    //出行日期
    private String travelDate;
    //上车时间
    private String timeGetOn;
    //下车时间
    private String timeGetOff;
    //里程
    private String mileage;
    //是否改签
    private String isRevise;
    //改签类型
    private String ticketChanges;
    //业务类型
    private String businessType;
    //业务类型（售/退）
    private String typeOfBusiness;
    //签注
    private String endorsement;
    //民航发展基金
    private BigDecimal airportConstructionFee;
    //燃油附加费
    private BigDecimal fuelSurcharge;
    //其他税费合计
    private BigDecimal otherTotalTaxAmount;
    //保险费
    private BigDecimal insurancePremium;
    //完税证明号码
    private String taxPaidProofNo;
    //是否可抵扣（1是）
    private String canBeDeduction;
    //抵扣标识（1是）
    private String deductionFlag;
    //是否个人票
    private boolean personFlag;
    //区块链发票标识（1是）
    private String blockChain;
    //是否区块链发票
    private boolean blockchain;
    //发票头与明细金额是否一致
    private boolean invoiceItemEqual;
    //xbrl链接
    private String xbrlUrl;
    //原图链接
    private String originalGraphUrl;
    //下载链接
    private String downloadUrl;
    //定额备注
    private String quotaRemark;

    /**
     * Returns the serial number as set; nothing here generates one, so it is null until
     * setSerialNo runs.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * The invoice type is a String code, and it is a separate field from type; neither setter
     * touches the other.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * invoiceCode and invoiceNo are kept apart, and nothing here joins them into one identifier.
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * number is independent of invoiceNo, and setting one leaves the other as it was.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the same Date instance held here, not a copy, so calling setTime on the result
     * changes this bean's invoice date.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Stores the caller's Date instance itself; later changes by the caller show through, and null
     * clears the date.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * carrierDate and invoiceDate are separate, and neither is filled from the other.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    /**
     * billCreateTime is another Date kept apart from invoiceDate, and nothing keeps the two
     * consistent.
     */
    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    /**
     * amount, invoiceAmount and totalAmount are three separate fields, and each getter returns
     * only its own value, null if unset.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * BigDecimal is immutable, so the value held here cannot change through the reference handed
     * out.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * The total is stored, not computed: with invoiceAmount 100 and taxAmount 13 set, this still
     * returns null until setTotalAmount is called.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * taxAmount and totalTaxAmount are independent, and neither setter updates the other.
     */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * This rate is a BigDecimal while taxRate1 to taxRate5 are Strings, so moving a value between
     * them needs a conversion this bean does not do.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * taxDetails is a plain String; the bean neither parses it nor ties it to the numbered slots.
     */
    public String getTaxDetails() {
        return taxDetails;
    }

    public void setTaxDetails(String taxDetails) {
        this.taxDetails = taxDetails;
    }

    /**
     * Slot 1 of five numbered tax slots, each made of a type, a String rate, a tax amount and an
     * amount; there is no place for a sixth.
     */
    public String getTaxType1() {
        return taxType1;
    }

    public void setTaxType1(String taxType1) {
        this.taxType1 = taxType1;
    }

    /**
     * The slot rate is a String and is stored exactly as given, with no numeric check.
     */
    public String getTaxRate1() {
        return taxRate1;
    }

    public void setTaxRate1(String taxRate1) {
        this.taxRate1 = taxRate1;
    }

    /**
     * Slot amounts are not summed anywhere here; taxAmount and totalTaxAmount keep whatever was
     * set on them.
     */
    public BigDecimal getTaxAmount1() {
        return taxAmount1;
    }

    public void setTaxAmount1(BigDecimal taxAmount1) {
        this.taxAmount1 = taxAmount1;
    }

    /**
     * Pairs with taxAmount1 inside slot 1, but the bean does not check that they belong together.
     */
    public BigDecimal getInvoiceAmount1() {
        return invoiceAmount1;
    }

    public void setInvoiceAmount1(BigDecimal invoiceAmount1) {
        this.invoiceAmount1 = invoiceAmount1;
    }

    /**
     * Slot 2 follows the pattern of slot 1, and setting it leaves the other slots unchanged.
     */
    public String getTaxType2() {
        return taxType2;
    }

    public void setTaxType2(String taxType2) {
        this.taxType2 = taxType2;
    }

    public String getTaxRate2() {
        return taxRate2;
    }

    public void setTaxRate2(String taxRate2) {
        this.taxRate2 = taxRate2;
    }

    public BigDecimal getTaxAmount2() {
        return taxAmount2;
    }

    public void setTaxAmount2(BigDecimal taxAmount2) {
        this.taxAmount2 = taxAmount2;
    }

    public BigDecimal getInvoiceAmount2() {
        return invoiceAmount2;
    }

    public void setInvoiceAmount2(BigDecimal invoiceAmount2) {
        this.invoiceAmount2 = invoiceAmount2;
    }

    /**
     * Slot 3 has the same four fields as the other slots.
     */
    public String getTaxType3() {
        return taxType3;
    }

    public void setTaxType3(String taxType3) {
        this.taxType3 = taxType3;
    }

    public String getTaxRate3() {
        return taxRate3;
    }

    public void setTaxRate3(String taxRate3) {
        this.taxRate3 = taxRate3;
    }

    public BigDecimal getTaxAmount3() {
        return taxAmount3;
    }

    public void setTaxAmount3(BigDecimal taxAmount3) {
        this.taxAmount3 = taxAmount3;
    }

    public BigDecimal getInvoiceAmount3() {
        return invoiceAmount3;
    }

    public void setInvoiceAmount3(BigDecimal invoiceAmount3) {
        this.invoiceAmount3 = invoiceAmount3;
    }

    /**
     * Slot 4 has the same four fields; an unused slot simply stays null.
     */
    public String getTaxType4() {
        return taxType4;
    }

    public void setTaxType4(String taxType4) {
        this.taxType4 = taxType4;
    }

    public String getTaxRate4() {
        return taxRate4;
    }

    public void setTaxRate4(String taxRate4) {
        this.taxRate4 = taxRate4;
    }

    public BigDecimal getTaxAmount4() {
        return taxAmount4;
    }

    public void setTaxAmount4(BigDecimal taxAmount4) {
        this.taxAmount4 = taxAmount4;
    }

    public BigDecimal getInvoiceAmount4() {
        return invoiceAmount4;
    }

    public void setInvoiceAmount4(BigDecimal invoiceAmount4) {
        this.invoiceAmount4 = invoiceAmount4;
    }

    /**
     * Slot 5 is the last numbered slot.
     */
    public String getTaxType5() {
        return taxType5;
    }

    public void setTaxType5(String taxType5) {
        this.taxType5 = taxType5;
    }

    public String getTaxRate5() {
        return taxRate5;
    }

    public void setTaxRate5(String taxRate5) {
        this.taxRate5 = taxRate5;
    }

    public BigDecimal getTaxAmount5() {
        return taxAmount5;
    }

    public void setTaxAmount5(BigDecimal taxAmount5) {
        this.taxAmount5 = taxAmount5;
    }

    public BigDecimal getInvoiceAmount5() {
        return invoiceAmount5;
    }

    public void setInvoiceAmount5(BigDecimal invoiceAmount5) {
        this.invoiceAmount5 = invoiceAmount5;
    }

    /**
     * The withholding rate is a BigDecimal, unlike the String rates of the numbered slots.
     */
    public BigDecimal getWithholdingTaxRate() {
        return withholdingTaxRate;
    }

    public void setWithholdingTaxRate(BigDecimal withholdingTaxRate) {
        this.withholdingTaxRate = withholdingTaxRate;
    }

    /**
     * The withholding amount and its base-currency counterpart curWithholdingTaxAmount are set
     * independently, and no conversion between them happens here.
     */
    public BigDecimal getWithholdingTaxAmount() {
        return withholdingTaxAmount;
    }

    public void setWithholdingTaxAmount(BigDecimal withholdingTaxAmount) {
        this.withholdingTaxAmount = withholdingTaxAmount;
    }

    public BigDecimal getCurWithholdingTaxAmount() {
        return curWithholdingTaxAmount;
    }

    public void setCurWithholdingTaxAmount(BigDecimal curWithholdingTaxAmount) {
        this.curWithholdingTaxAmount = curWithholdingTaxAmount;
    }

    /**
     * A boxed Long that is null until set; unboxing it to long in a caller throws
     * NullPointerException when it is unset.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Seller name and tax number are separate Strings, and neither is looked up from the other.
     */
    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * Buyer name, tax number and address-phone are independent Strings, stored as given.
     */
    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    /**
     * invoicingPartyName is kept apart from salerName, and both may be set to different values.
     */
    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * validateMessage and checkStatus are free Strings; the bean enforces no set of allowed
     * values.
     */
    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * Returns the red/blue flag as whatever String was set, independent of invoiceType.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * invoiceFrom is a String stored as given, with no allowed values checked here.
     */
    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * uploadSeq is a boxed Long, so it is null until set and must be null-checked before unboxing.
     */
    public Long getUploadSeq() {
        return uploadSeq;
    }

    public void setUploadSeq(Long uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    /**
     * Returns the held list itself, null if never set; adding to it changes this invoice's items.
     */
    public List<InvoiceItemVO> getItems() {
        return items;
    }

    /**
     * Stores the given list reference without copying, so the caller and this bean share one list.
     */
    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }

    /**
     * The verify results are handed out as the stored list, the same way as items.
     */
    public List<VerifyResultInfo> getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(List<VerifyResultInfo> verifyResult) {
        this.verifyResult = verifyResult;
    }

    /**
     * The map is returned as stored, and its values are typed Object, so callers cast them.
     */
    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    /**
     * billingPoolId and oriBalanceAmount are set separately; nothing here reads the pool.
     */
    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    /**
     * A primitive boolean, so it is false when unset and never null; JavaBeans introspection still
     * treats this get-prefixed method as the getter of property mutiReimburse.
     */
    public boolean getMutiReimburse() {
        return mutiReimburse;
    }

    public void setMutiReimburse(boolean mutiReimburse) {
        this.mutiReimburse = mutiReimburse;
    }

    /**
     * canCloseMultiReimburse is independent of mutiReimburse, and the bean does not require one to
     * go with the other.
     */
    public boolean getCanCloseMultiReimburse() {
        return canCloseMultiReimburse;
    }

    public void setCanCloseMultiReimburse(boolean canCloseMultiReimburse) {
        this.canCloseMultiReimburse = canCloseMultiReimburse;
    }

    /**
     * The country name and countryId are separate, and setting one does not look up the other.
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    /**
     * A boxed Integer that may be null; compare it with equals, or unbox only after a null check.
     */
    public Integer getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(Integer internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    /**
     * dueDate is a String, not a Date, and the bean does no parsing or format check on it.
     */
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * province, city and place are independent Strings, and nothing builds one from the others.
     */
    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    /**
     * trip is a single String; the position fields below are stored apart from it and not derived
     * from it.
     */
    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    /**
     * Returns the StationPosition object held, not a copy, so changes to it show in this bean.
     */
    public StationPosition getDeparturePosition() {
        return departurePosition;
    }

    /**
     * Stores the caller's StationPosition reference as is.
     */
    public void setDeparturePosition(StationPosition departurePosition) {
        this.departurePosition = departurePosition;
    }

    public StationPosition getDestinationPosition() {
        return destinationPosition;
    }

    public void setDestinationPosition(StationPosition destinationPosition) {
        this.destinationPosition = destinationPosition;
    }

    /**
     * The passenger name and the identity or card numbers are plain Strings, stored without any
     * format check.
     */
    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    /**
     * cardNumber and customerIdentityNum are separate fields, and neither fills the other.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * seatGrade and seatGradeName are set independently, and no code maps one to the other.
     */
    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    /**
     * flightNum and trainNum are both kept, and the bean does not require that only one is set.
     */
    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    /**
     * airTime, trainTime, departureTime, time, travelDate, timeGetOn and timeGetOff are all
     * Strings, stored as given, with no parsing or order check.
     */
    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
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
     * mileage is a String, so any unit or format passes through unchanged.
     */
    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    /**
     * isRevise is a String, not a boolean, and the getIsRevise name makes the bean property
     * isRevise.
     */
    public String getIsRevise() {
        return isRevise;
    }

    public void setIsRevise(String isRevise) {
        this.isRevise = isRevise;
    }

    /**
     * ticketChanges is stored apart from isRevise, and nothing checks that the two agree.
     */
    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    /**
     * businessType and typeOfBusiness are two independent Strings.
     */
    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getTypeOfBusiness() {
        return typeOfBusiness;
    }

    public void setTypeOfBusiness(String typeOfBusiness) {
        this.typeOfBusiness = typeOfBusiness;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    /**
     * The fees, surcharges and insurance are separate BigDecimal values, and none of them is added
     * into totalAmount here.
     */
    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    /**
     * canBeDeduction and deductionFlag are Strings set independently of each other.
     */
    public String getCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(String canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    /**
     * A primitive boolean with an is-prefix, so the bean property is personFlag and defaults to
     * false.
     */
    public boolean isPersonFlag() {
        return personFlag;
    }

    public void setPersonFlag(boolean personFlag) {
        this.personFlag = personFlag;
    }

    /**
     * blockChain holds a String, while blockchain, further down, holds a separate boolean. The
     * property names differ only in case, and setting one never changes the other.
     */
    public String getBlockChain() {
        return blockChain;
    }

    public void setBlockChain(String blockChain) {
        this.blockChain = blockChain;
    }

    /**
     * The boolean blockchain defaults to false and is unrelated to the String from getBlockChain.
     */
    public boolean isBlockchain() {
        return blockchain;
    }

    public void setBlockchain(boolean blockchain) {
        this.blockchain = blockchain;
    }

    /**
     * invoiceItemEqual is a stored flag; it is not computed by comparing the header with items.
     */
    public boolean isInvoiceItemEqual() {
        return invoiceItemEqual;
    }

    public void setInvoiceItemEqual(boolean invoiceItemEqual) {
        this.invoiceItemEqual = invoiceItemEqual;
    }

    /**
     * xbrlUrl, originalGraphUrl and downloadUrl are stored as plain Strings, with no format check.
     */
    public String getXbrlUrl() {
        return xbrlUrl;
    }

    public void setXbrlUrl(String xbrlUrl) {
        this.xbrlUrl = xbrlUrl;
    }

    public String getOriginalGraphUrl() {
        return originalGraphUrl;
    }

    public void setOriginalGraphUrl(String originalGraphUrl) {
        this.originalGraphUrl = originalGraphUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getQuotaRemark() {
        return quotaRemark;
    }

    public void setQuotaRemark(String quotaRemark) {
        this.quotaRemark = quotaRemark;
    }

    /**
     * Uses the default ToStringBuilder style: class name and identity hash, then name=value pairs
     * in the order appended, with <null> for nulls. The lists, the map and the StationPosition
     * objects print through their own toString.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("serialNo", serialNo)
                .append("invoiceType", invoiceType)
                .append("invoiceCode", invoiceCode)
                .append("invoiceNo", invoiceNo)
                .append("number", number)
                .append("invoiceDate", invoiceDate)
                .append("carrierDate", carrierDate)
                .append("billCreateTime", billCreateTime)
                .append("amount", amount)
                .append("invoiceAmount", invoiceAmount)
                .append("totalAmount", totalAmount)
                .append("taxAmount", taxAmount)
                .append("totalTaxAmount", totalTaxAmount)
                .append("taxRate", taxRate)
                .append("taxDetails", taxDetails)
                .append("taxType1", taxType1)
                .append("taxRate1", taxRate1)
                .append("taxAmount1", taxAmount1)
                .append("invoiceAmount1", invoiceAmount1)
                .append("taxType2", taxType2)
                .append("taxRate2", taxRate2)
                .append("taxAmount2", taxAmount2)
                .append("invoiceAmount2", invoiceAmount2)
                .append("taxType3", taxType3)
                .append("taxRate3", taxRate3)
                .append("taxAmount3", taxAmount3)
                .append("invoiceAmount3", invoiceAmount3)
                .append("taxType4", taxType4)
                .append("taxRate4", taxRate4)
                .append("taxAmount4", taxAmount4)
                .append("invoiceAmount4", invoiceAmount4)
                .append("taxType5", taxType5)
                .append("taxRate5", taxRate5)
                .append("taxAmount5", taxAmount5)
                .append("invoiceAmount5", invoiceAmount5)
                .append("withholdingTaxRate", withholdingTaxRate)
                .append("withholdingTaxAmount", withholdingTaxAmount)
                .append("curWithholdingTaxAmount", curWithholdingTaxAmount)
                .append("currencyId", currencyId)
                .append("salerName", salerName)
                .append("salerTaxNo", salerTaxNo)
                .append("buyerName", buyerName)
                .append("buyerTaxNo", buyerTaxNo)
                .append("buyerAddressPhone", buyerAddressPhone)
                .append("invoicingPartyName", invoicingPartyName)
                .append("fillingUnit", fillingUnit)
                .append("remark", remark)
                .append("validateMessage", validateMessage)
                .append("checkStatus", checkStatus)
                .append("type", type)
                .append("invoiceFrom", invoiceFrom)
                .append("uploadSeq", uploadSeq)
                .append("items", items)
                .append("verifyResult", verifyResult)
                .append("thirdpartFieldMap", thirdpartFieldMap)
                .append("billingPoolId", billingPoolId)
                .append("oriBalanceAmount", oriBalanceAmount)
                .append("mutiReimburse", mutiReimburse)
                .append("canCloseMultiReimburse", canCloseMultiReimburse)
                .append("country", country)
                .append("countryId", countryId)
                .append("internationalFlag", internationalFlag)
                .append("dueDate", dueDate)
                .append("province", province)
                .append("city", city)
                .append("place", place)
                .append("trip", trip)
                .append("departurePosition", departurePosition)
                .append("destinationPosition", destinationPosition)
                .append("passengerName", passengerName)
                .append("customerIdentityNum", customerIdentityNum)
                .append("cardNumber", cardNumber)
                .append("seatGrade", seatGrade)
                .append("seatGradeName", seatGradeName)
                .append("flightNum", flightNum)
                .append("trainNum", trainNum)
                .append("airTime", airTime)
                .append("trainTime", trainTime)
                .append("departureTime", departureTime)
                .append("time", time)
                .append("travelDate", travelDate)
                .append("timeGetOn", timeGetOn)
                .append("timeGetOff", timeGetOff)
                .append("mileage", mileage)
                .append("isRevise", isRevise)
                .append("ticketChanges", ticketChanges)
                .append("businessType", businessType)
                .append("typeOfBusiness", typeOfBusiness)
                .append("endorsement", endorsement)
                .append("airportConstructionFee", airportConstructionFee)
                .append("fuelSurcharge", fuelSurcharge)
                .append("otherTotalTaxAmount", otherTotalTaxAmount)
                .append("insurancePremium", insurancePremium)
                .append("taxPaidProofNo", taxPaidProofNo)
                .append("canBeDeduction", canBeDeduction)
                .append("deductionFlag", deductionFlag)
                .append("personFlag", personFlag)
                .append("blockChain", blockChain)
                .append("blockchain", blockchain)
                .append("invoiceItemEqual", invoiceItemEqual)
                .append("xbrlUrl", xbrlUrl)
                .append("originalGraphUrl", originalGraphUrl)
                .append("downloadUrl", downloadUrl)
                .append("quotaRemark", quotaRemark)
                .toString();
    }
}

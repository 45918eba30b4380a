/*
 * Fills the expense-detail rows under the current trip row of a travel reimbursement form from the
 * expense entries that invoice import left in the InvoiceContext. process drops near-zero entries
 * when the setting asks for it. It gives the first entry the id of the selected detail row, reuses
 * the row whose id matches each entry or appends a new one, and passes each to the inherited
 * genExpenseItemEntry. createExpenseItemEntry, the override here, sends travel-platform entries to
 * a short path that writes only source and invoice numbers. All other entries go to
 * createNormalExpense, which fills currency, offset, tax, route, travelers, seat grades and cost
 * fields and ends with copyItem. State is shared through dataModel, isOrgOffset and
 * curSelectedItem, and setEntryIdInFirst must run before the id-to-row map is used.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CreateTripItemEntryServiceImpl extends CreateEntryService {

	private static final Log log = LogFactory.getLog(CreateTripItemEntryServiceImpl.class);

	public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext) {
		super(invoiceContext);
		// Binds to the model of the context's view and reads the organisation-deduction flag from
		// the invoice config; the next constructor takes a caller-supplied model instead.
		this.dataModel = invoiceContext.getView().getModel();
		this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
	}

    public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }
    /**
     * 请勿使用
     * @param invoiceContext
     * @param dataModel
     * @param isOrgOffset
     */
    @SdkDeprecated
	public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
		// Delegates first, so the config flag is read and then overwritten by the explicit
		// isOrgOffset argument.
		this(invoiceContext,dataModel);
		this.isOrgOffset = isOrgOffset;
	}

	@Override
	public void process() {
		// With no trip row there is no parent for detail rows, so nothing is written.
		int tripEntryCount = dataModel.getEntryRowCount("tripentry");
		if(tripEntryCount < 1){
			log.info("差旅报销单的行程分录数量为0, 不能导发票");
			return;
		}
		// All detail rows are read from and added under the trip row that is current in the model,
		// not a row chosen per entry.
		int tripRowIndex = dataModel.getEntryCurrentRowIndex("tripentry");
        log.info("导入发票CreateTripItemEntryServiceImpl 当前行程行：" + tripRowIndex);
		DynamicObject tripEntryDO = dataModel.getEntryEntity("tripentry").get(tripRowIndex);

		List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
		//根据【费用明细金额归零是否生成】的控制参数进行过滤
		String zeroCreate = ErStdConfig.getInvoiceZeroAmountCreateItem();
		// With the setting "0", entries whose absolute total is not above 1E-6 are dropped; for
		// example, a total of -0.0000005 is removed while 0.01 is kept.
		if (StringUtils.equals(zeroCreate, "0")) {
			expenseEntryBOs = expenseEntryBOs.stream()
					.filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(1E-6)) > 0)
					.collect(Collectors.toList());
		}

		// Also reached when every entry was filtered out above; returning here also keeps
		// setEntryIdInFirst from calling get(0) on an empty list.
		if(expenseEntryBOs.size() <= 0){
			log.info("未导入任何有效发票");
			return;
		}

		// (带入标准用到)
        this.setEntryIdInFirst(expenseEntryBOs);

		DynamicObjectCollection tripItemEntry = tripEntryDO.getDynamicObjectCollection("entryentity");
		// 匹配当前明细已带入的数据，根据 entryId 匹配 Map
		Map<Long, Integer> rowIndexByEntryId = Maps.newHashMapWithExpectedSize(tripItemEntry.size());
		// Maps each existing detail row id to its index so that an entry carrying that id
		// overwrites the row instead of adding one; for example, if the selected row has id 123 at
		// index 2, setEntryIdInFirst gives the first entry id 123 and it lands on row 2.
		for (int i = 0; i < tripItemEntry.size(); i++) {
			rowIndexByEntryId.put(tripItemEntry.get(i).getLong("id"), i);
		}

		// Entries without a matching id each get a newly created detail row, whose index is passed
		// on together with the fixed trip row index.
		for (int i = 0,curTripItemRowIndex; i < expenseEntryBOs.size(); i++) {
			// (带入标准用到)
			if (rowIndexByEntryId.containsKey(expenseEntryBOs.get(i).getEntryId())) {
				curTripItemRowIndex = rowIndexByEntryId.get(expenseEntryBOs.get(i).getEntryId());
			} else {
				curTripItemRowIndex = dataModel.createNewEntryRow("entryentity");
			}
			genExpenseItemEntry(invoiceContext, expenseEntryBOs.get(i), curTripItemRowIndex, tripRowIndex);
		}
	}

	@Override
	protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripIndex) {
        // Chooses the write path by the entry's item source; only the travel-platform source takes
        // the short path.
        log.info("【发票导入】CreateTripItemEntryServiceImpl 差旅明细信息: " + expenseEntryBO + "， 行程：" + tripIndex + ", 明细：" +
                tripItemRowIndex);
		// 开始处理行程和行程明细关系
		String itemFrom = expenseEntryBO.getItemFrom();
		if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
			// 来源为差旅平台的明细
			createTripBusinessExpense(expenseEntryBO, tripItemRowIndex, tripIndex);
		} else {
			// 通过普通发票创建
			createNormalExpense(expenseEntryBO, tripItemRowIndex, tripIndex);
		}
	}

	/**
	 * 差旅发票处理逻辑
	 *
	 * @param expenseEntryBO
	 * @param tripItemRowIndex
	 * @param tripIndex
	 */
	private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripIndex){
		// Stamps the entry id onto the row, then sets the source and the joined invoice code and
		// number, each cut to at most 129 characters by abbreviate; for example, a 200-character
		// string becomes its first 126 characters plus "...".
		DynamicObject tripEntryDO = dataModel.getEntryEntity("tripentry").get(tripIndex);
		DynamicObject tripItemEntryDO = tripEntryDO.getDynamicObjectCollection("entryentity").get(tripItemRowIndex);

		tripItemEntryDO.set("id", expenseEntryBO.getEntryId());

        // 更新行程明细行数据
        dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue(), tripItemRowIndex, tripIndex);
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129),
                tripItemRowIndex, tripIndex);
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129),
                tripItemRowIndex, tripIndex);

	}

	/**
	 * 通过普通发票创建
	 * @param expenseEntryBO
	 * @param rowIndex
	 */
	private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex){
		// Writes the entry id onto the row before any value is set so the row matches this entry
		// on later imports; fields are set through setValueIfExist.
		DynamicObject tripEntryDO = dataModel.getEntryEntity("tripentry").get(parentIndex);
		DynamicObject tripItemEntryDO = tripEntryDO.getDynamicObjectCollection("entryentity").get(rowIndex);

		// (带入标准用到)
		tripItemEntryDO.set("id", expenseEntryBO.getEntryId());

		// 自动带行程明细- 款项来源发票云
		setValueIfExist("itemfrom",ItemFrom.InvoiceCloud.getValue(),rowIndex,parentIndex);
		// 自动带行程明细- 发票类型
		//处理f7或者BD
        IDataEntityProperty invoiceTypeProp = dataModel.getProperty("invoicetypeitem");
        // A combo invoice-type field stores the type code and needs the id in a separate field;
        // any other kind of property takes the type id directly.
        if (invoiceTypeProp instanceof ComboProp) {
            setValueIfExist("invoicetypeitem",expenseEntryBO.getInvoiceType(),rowIndex,parentIndex);
            setValueIfExist("invoicetypeiditem",expenseEntryBO.getInvoiceTypeId(),rowIndex,parentIndex);
        }else {
            setValueIfExist("invoicetypeitem",expenseEntryBO.getInvoiceTypeId(),rowIndex,parentIndex);
        }
		// 自动带行程明细- 费用项目
		setValueIfExist("expenseitem",expenseEntryBO.getExpenseItemId(),rowIndex,parentIndex);
		// 自动带行程明细- 原币币种
        //兼容明细币种未显示场景
        if (dataModel.getProperty("entrycurrency") != null) {
            // Whether the trip row's own currency follows the invoice depends on a parameter read
            // for the header company.
            boolean isCurrencyShowInTripEntry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk((dataModel.getValue("company"))));
            //行程币种联动参数
            if (isCurrencyShowInTripEntry) {
                dataModel.setValue("tripcurrency", expenseEntryBO.getEntryCurrencyId(), parentIndex);
            }
            if (dataModel.getProperty("currency") != null) {
                //参照行程币种
                DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
                // The row currency is first set silently to the header currency, so the later
                // normal write of the invoice currency fires its change handling against that
                // baseline.
                dataModel.beginInit();
                setValueIfExist("entrycurrency", currency, rowIndex, parentIndex);
                dataModel.endInit();
            }
            //自动带行程明细- 币种
            setValueIfExist("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex, parentIndex);
        }
		// 自动带行程明细- 是否抵消
		//先静默写入相反值，再写入发票值，以触发值变更
		dataModel.beginInit();
		setValueIfExist("offset",!(expenseEntryBO.getIsOffset()),rowIndex,parentIndex);
		dataModel.endInit();
		setValueIfExist("offset",expenseEntryBO.getIsOffset(),rowIndex,parentIndex);
		// 自动带行程明细- 费用项目图标
		// 取费用项目，然后取图标。
        if (expenseEntryBO.getExpenseItemId() != null && !expenseEntryBO.getExpenseItemId().equals(0L)) {
            DynamicObject selectExpenseitem = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseEntryBO.getExpenseItemId());
            if(selectExpenseitem != null) {
                setValueIfExist("pic", selectExpenseitem.getString("expenseitemicon"), rowIndex, parentIndex);
            }
        }
		// 自动带行程明细- 发票价税合计原币
		setValueIfExist("orientryamount",expenseEntryBO.getTotalAmount(),rowIndex,parentIndex);
		// 民航建设基金
		setValueIfExist("airportconstructionfee",expenseEntryBO.getAirportConstructionFee(),rowIndex,parentIndex);
		// 自动带行程明细- 税率
		// 自动带行程明细- 税额
		// 自动带行程明细- 不含税金额
		if(isOrgOffset ){
			// 组织抵扣
			setValueIfExist("taxrate",expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)),rowIndex,parentIndex);
			// Under organisation deduction the invoice's tax amount, amount without tax,
			// deductible tax and in/out amount are copied, and the rate line above turns a
			// fraction into a percentage, for example 0.06 into 6.
			setValueIfExist("taxamount",expenseEntryBO.getTaxAmount(),rowIndex,parentIndex);
			setValueIfExist("notaxamount",expenseEntryBO.getNotIncludeTaxAmount(),rowIndex,parentIndex);
			setValueIfExist("deductibletax",expenseEntryBO.getOffsetAmount(),rowIndex,parentIndex);
			setValueIfExist("iteminoutamount",expenseEntryBO.getItemInOutAmount(),rowIndex,parentIndex);
		}else{
			//个人抵扣
			setValueIfExist("taxrate",BigDecimal.ZERO,rowIndex,parentIndex);
			// Under personal deduction no tax is claimed: with a total of 106, taxamount becomes 0
			// and notaxamount 106.
			setValueIfExist("taxamount",BigDecimal.ZERO,rowIndex,parentIndex);
			setValueIfExist("notaxamount",expenseEntryBO.getTotalAmount(),rowIndex,parentIndex);
			setValueIfExist("deductibletax",BigDecimal.ZERO,rowIndex,parentIndex);
			setValueIfExist("iteminoutamount",BigDecimal.ZERO,rowIndex,parentIndex);
		}

		// 自动带行程明细- 起始地、目的地、经停地、出发日期、结束日期、出行人
		String billKind = (String) dataModel.getValue("billkind");
		// Route, date and traveler fields are only derived when billkind is "1"; among the
		// vehicle-type invoices the earliest carrier date supplies the start date and city, and
		// the latest supplies the end date and destination.
		if (StringUtils.equals(billKind, "1")) {
			Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
			List<InvoiceItemEntryBO> invoiceItemEntryVOs = expenseEntryBO.getInvoiceItemEntryVOs();
			List<InvoiceEntryBO> invoiceEntryBOs = invoiceItemEntryVOs.stream().map(invoiceItem -> invoiceItem.getInvoiceEntryBO())
					.collect(Collectors.toList());
			List<InvoiceEntryBO> vehicleInvoice = invoiceEntryBOs.stream()
					.filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceType()))
					.collect(Collectors.toList());
			Optional<InvoiceEntryBO> minDateInvoiceBo = vehicleInvoice
					.stream().min(Comparator.comparing(InvoiceEntryBO::getCarrierDate));
			Optional<InvoiceEntryBO> maxDateInvoiceBo = vehicleInvoice
					.stream().max(Comparator.comparing(InvoiceEntryBO::getCarrierDate));
			InvoiceEntryBO minDateInvoice = null;
			// With no vehicle invoices both ends stay null, and every date and city step below is
			// skipped.
			if (minDateInvoiceBo.isPresent()) {
				minDateInvoice = minDateInvoiceBo.get();
			}
			InvoiceEntryBO maxDateInvoice = null;
			if (maxDateInvoiceBo.isPresent()) {
				maxDateInvoice = maxDateInvoiceBo.get();
			}
			//行程日期值来源于发票，则根据乘车日期赋值
			if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(),
					StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE)) {
				// Dates are only filled when the config takes expense dates from invoices and the
				// row field is still empty, so values already on the row are kept.
				if (getValueIfExist("trip2startdate", rowIndex, parentIndex) == null && minDateInvoice != null) {
					setValueIfExist("trip2startdate", minDateInvoice.getCarrierDate(), rowIndex, parentIndex);
				}
				if (getValueIfExist("trip2enddate", rowIndex, parentIndex) == null && maxDateInvoice != null) {
					setValueIfExist("trip2enddate", maxDateInvoice.getCarrierDate(), rowIndex, parentIndex);
				}
			}
			//明细上的出发地未赋值，才赋值
			if (getValueIfExist("trip2from", rowIndex, parentIndex) == null && minDateInvoice != null) {
				String startCity = subStringCity(minDateInvoice.getStartCity());
				List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(startCity);
				// The trimmed start city is only written when exactly one administrative division
				// matches; no match or several matches leave the field empty.
				if (startCityDOs.size() == 1) {
					setValueIfExist("trip2from", startCityDOs.get(0).getPkValue(), rowIndex, parentIndex);
				}
			}
			//明细上的目的地未赋值，才赋值
			if (getValueIfExist("trip2to", rowIndex, parentIndex) == null && maxDateInvoice != null) {
				String destCity = subStringCity(maxDateInvoice.getDestCity());
				List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(destCity);
				// Same exactly-one-match rule as the start city, applied to the latest invoice's
				// destination.
				if (endCityDOs.size() == 1) {
					setValueIfExist("trip2to", endCityDOs.get(0).getPkValue(), rowIndex, parentIndex);
				}
			}
			//多经停地赋值
			List<DynamicObject> wayToCities = AdminDivisionServiceHelper.getCityByNames(expenseEntryBO.getWayToCities());
			// The stop-over field is replaced only when at least one named city is found;
			// otherwise any existing value stays.
			if (!wayToCities.isEmpty()) {
                DynamicObjectCollection wayToCityDOs = new DynamicObjectCollection();
                wayToCities.forEach(c -> wayToCityDOs.add(c));
				setValueIfExist("trip2mulwayto", wayToCityDOs, rowIndex, parentIndex);
			}
			//多报销人赋值
			QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter(
                    (DynamicObject) dataModel.getValue("company"), (DynamicObject) dataModel.getValue("org"));
			// Passenger names are resolved only among users allowed by the traveler filter for the
			// header company and org.
			List<DynamicObject> userDOs = UserServiceHelper.getUserByNames(expenseEntryBO.getPassengers(), travelerQFilter);
			if (!userDOs.isEmpty()) {
				Long applierId = ErCommonUtils.getPk(dataModel.getValue("applier"));
				boolean isMultiReimburser = userDOs.stream().anyMatch(userDO -> !userDO.getPkValue().equals(applierId));
				// The header traveler flag is set to true when any matched user differs from the
				// applier; it is never reset to false here.
				if (isMultiReimburser) {
					setValueIfExist("istravelers", true);
				}
                DynamicObjectCollection userDOCollection = new DynamicObjectCollection();
                userDOs.forEach(u -> userDOCollection.add(u));
				setValueIfExist("trip2travelers", userDOCollection, rowIndex, parentIndex);
			}
		}

		// 自动带行程明细- 是否增值税专用发票
		setValueIfExist("isvactax", expenseEntryBO.getIsSpecialInvoice(), rowIndex, parentIndex);
		// 自动带行程明细- 税收分类编码
		setValueIfExist("taxclasscode",expenseEntryBO.getTaxClassCodeId(),rowIndex,parentIndex);
		// 自动带行程明细- 发票号码
        setValueIfExist("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex,
                parentIndex);
        setValueIfExist("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex,
                parentIndex);
		// 自动带行程明细- 备注
		setValueIfExist("comment",expenseEntryBO.getRemark(),rowIndex,parentIndex);

		if (expenseEntryBO.getSeatGrades() != null) {
			log.info("座位等级： {}" , SerializationUtils.toJsonString(expenseEntryBO.getSeatGrades()));
		}
		// 自动带行程明细- 座位等级
		if (dataModel.getProperty("mulseatgrade") != null){
			genSeatGrade(expenseEntryBO,rowIndex, parentIndex);
		}

		// 明细未赋值的字段从行程带入

		//差旅成本公司
		DynamicObject tripEntryCostcompany = tripEntryDO.getDynamicObject("entrycostcompany");
		// These fallbacks from the trip row are written straight into the row object rather than
		// through the model's setValue, and only when the detail field is still empty.
		if (tripItemEntryDO.getDynamicObject("travelcostcompany") == null) {
			tripItemEntryDO.set("travelcostcompany", tripEntryCostcompany);
		}

		// 差旅发生部门
		DynamicObject tripEntryCostdept = tripEntryDO.getDynamicObject("entrycostdept");
		if (tripItemEntryDO.getDynamicObject("travelcostdept") == null) {
			tripItemEntryDO.set("travelcostdept", tripEntryCostdept);
		}

		// 差旅发生日期
		Date tripEntryHappendate = tripEntryDO.getDate("triphappendate");
		if (tripItemEntryDO.getDate("travelhappendate") == null) {
			tripItemEntryDO.set("travelhappendate", tripEntryHappendate);
		}

		// 差旅费用项目
		DynamicObject tripEntryExpenseitem = tripEntryDO.getDynamicObject("tripexpenseitem");
		if (tripItemEntryDO.getDynamicObject("travelexpenseitem") == null) {
			tripItemEntryDO.set("travelexpenseitem", tripEntryExpenseitem);
		}

		//管控部门未赋值时，按费用项目和发生部门计算
		if (tripItemEntryDO.getDynamicObject("travelquotactldept") == null) {
			//差旅管控部门
			Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, dataModel);
			// The control department is derived from the trip row's expense item and cost
			// department and stored by id.
			tripItemEntryDO.set("travelquotactldept_id", quotaCtrlDeptId);
		}

		// Runs last, so values from the selected row override the trip-row fallbacks above.
		copyItem(rowIndex, parentIndex);
	}

	/**
	 * Uses the expense item already written to the row; getSeatGradle returns the grades and fills
	 * attrRef with the attribute used to look them up.
	 */
	private void genSeatGrade(ExpenseEntryBO expenseEntryBO,int tripItemRowIndex,int tripRowIndex) {
		DynamicObject expenseItemDO = (DynamicObject)dataModel.getValue("expenseitem", tripItemRowIndex, tripRowIndex);
		RefObject<String> attrRef = new RefObject<>();
		Set seatGrade = this.getSeatGradle(expenseEntryBO, expenseItemDO, attrRef);
		log.info("dbg==============222: {}", SerializationUtils.toJsonString(seatGrade));
		// An empty grade set or a missing attribute leaves the seat-grade field as it was.
		if (seatGrade.isEmpty() || StringUtils.isEmpty(attrRef.getValue())) {
			return;
		} else {
			DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
			log.info("dbg==============000: {}", seatGradeArr == null ? 0 : seatGradeArr.length);
			if (seatGradeArr != null && seatGradeArr.length > 0) {
				// The row's seat-grade collection is cleared and refilled with one element per
				// found seat, each holding both the object and its primary key.
				DynamicObjectCollection mulseatgrades = dataModel.getEntryEntity("tripentry").get(tripRowIndex).getDynamicObjectCollection("entryentity").get(tripItemRowIndex).getDynamicObjectCollection("mulseatgrade");
				if (null != mulseatgrades) {
					mulseatgrades.clear();
					for (DynamicObject dynamicObject : seatGradeArr) {
						DynamicObject mulseatgrade = mulseatgrades.addNew();
						mulseatgrade.set("fbasedataid", dynamicObject);
						mulseatgrade.set("fbasedataid_id", dynamicObject.getPkValue());
					}
				}
			} else {
				// When the lookup finds no seat, the field is cleared rather than left with old
				// grades.
				this.setValueIfExist("mulseatgrade", (Object)null, tripItemRowIndex, tripRowIndex);
			}
		}
	}

	/**
	 * Does nothing unless a detail row was selected when import started.
	 */
	private void copyItem(int tripItemRowIndex, int tripRowIndex){
		if(curSelectedItem == null){
			return;
		}
		// Currency and exchange rate are written outside init so their change handling runs; the
		// cost fields that follow are written silently.
		setValueIfExist("entrycurrency",ErCommonUtils.getPk(curSelectedItem.getDynamicObject("entrycurrency")),tripItemRowIndex,tripRowIndex);
		setValueIfExist("exchangerate",curSelectedItem.getBigDecimal("exchangerate"),tripItemRowIndex,tripRowIndex);

		dataModel.beginInit();
		setValueIfExist("travelcostcompany", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelcostcompany")),tripItemRowIndex,tripRowIndex);
		setValueIfExist("travelcostdept",ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelcostdept")),tripItemRowIndex,tripRowIndex);
		setValueIfExist("travelhappendate",curSelectedItem.getDate("travelhappendate"),tripItemRowIndex,tripRowIndex);
		setValueIfExist("travelexpenseitem",ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelexpenseitem")),tripItemRowIndex,tripRowIndex);
		setValueIfExist("travelquotactldept",ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelquotactldept")),tripItemRowIndex,tripRowIndex);
		dataModel.endInit();
	}

    /**
     * 从标准带入时，将当前选中明细的 id 绑定到第一行
     *
     */
    public void setEntryIdInFirst(List<ExpenseEntryBO> expenseEntryExcludeZeroBOs) {
        // Makes the first entry reuse the selected row's id so process overwrites that row; the
        // list must not be empty because get(0) is called.
        if (curSelectedItem != null) {
            expenseEntryExcludeZeroBOs.get(0).setEntryId(ErCommonUtils.getPk(curSelectedItem));
        }
    }
}

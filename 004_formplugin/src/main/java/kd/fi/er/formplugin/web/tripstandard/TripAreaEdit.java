/*
 * Edit-form plugin for a trip area record, which holds city rows, month-and-day range rows, a
 * countrys selection and an isothercity flag. Each time a city or country picker opens, it gets a
 * filter that hides cities already used by other trip areas of the same createorg, or by this
 * form's own rows, and hides countries used by any other trip area. A date edit first goes to
 * validateDate, then to initDay, and, for day fields, to dayValidate. Together these reject
 * backward ranges and days that a month lacks, and fill in default days. On save, empty city rows
 * are dropped and the city names are copied into a text field.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅行政区域单据编辑插件
 */
public class TripAreaEdit extends AbstractBasePlugIn implements ClickListener,
		RowClickEventListener {

	private static final String ADD_ENTRY = "addentry";// 新建城市分录
	private static final String CITY_F7 = "cityf7";// 城市过滤框
	private static final String DATE_GRID = "dateentry";// 日期分录
	private static final String START_MONTH = "startmonth";// 起始月份
	private static final String START_DAY = "startday";// 起始日期
	private static final String END_MONTH = "endmonth";// 结束月份
	private static final String END_DAY = "endday";// 结束日期
	private static final String ENTRY_TOOLBAR = "advcontoolbarap";// 城市分录工具栏
	private static final String CITY_STR = "citystr";// 城市分录拼接字符串
	private static final String CITY = "city";// 城市

	/**
	 * Months 4, 6, 9 and 11, which initDay treats as ending on day 30; dayValidate lists the same
	 * months inline.
	 */
	private static final Set<String> LUNAR_MONTH = Collections.unmodifiableSet(Arrays.stream(new String[] { "4", "6", "9", "11" }).collect(Collectors.toSet()));
	private static final Log log = LogFactory.getLog(TripAreaEdit.class);

	/**
	 * Registers the entry toolbar for item clicks and gives the city picker a filter that is
	 * rebuilt each time it opens. The filter allows only records with iscity = 1 and, once the
	 * record has a primary key, excludes cities on other trip areas of the same createorg and on
	 * this form's current rows. Example: another area of the org holds city 101 and this form's
	 * rows hold 102, so the list gets id not in {101, 102}.
	 */
	public void initialize() {
		super.initialize();
		this.addItemClickListeners(new String[] { ENTRY_TOOLBAR });

		BasedataEdit cityF7 = this.getView().<BasedataEdit>getControl(CITY_F7);
		cityF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				DynamicObject useOrg = (DynamicObject)TripAreaEdit.this.getModel().getValue("createorg");

				log.info("基线单元测试异常排查, userOrg: "+useOrg);
				//过滤区域，只能输入城市，本单没有选择的城市
				QFilter qFilter = new QFilter("iscity", "=", "1");
				IDataModel model = TripAreaEdit.this.getModel();
				DynamicObject dataEntity = model.getDataEntity();
				Object currentId = dataEntity.getPkValue();
				// Without a primary key only the iscity condition is applied, so no city is
				// excluded.
				if (currentId != null) {
					QFilter cityFilter = new QFilter("id","!=",currentId);
					cityFilter.and("createorg","=",useOrg.get("id"));

					List<QFilter> qFilters = new ArrayList<>();
					qFilters.add(cityFilter);
					// Loads the city rows of other trip areas of the same org; the current record
					// is excluded by id because its live rows are read from the model below
					// instead of from storage.
					DynamicObject[] assignCitys = BusinessDataServiceHelper.load(
							"er_triparea", "id,entryentity.id,entryentity.city",qFilters.toArray(new QFilter[0]));

					Set<Long> cityIds = new HashSet<>();
					for (DynamicObject tripAreas:assignCitys) {
						DynamicObjectCollection cityEntrys = tripAreas.getDynamicObjectCollection("entryentity");
						if (cityEntrys != null && cityEntrys.size() > 0) {
							for (DynamicObject cityEntry : cityEntrys) {
								DynamicObject city = cityEntry.getDynamicObject("city");
								if (city != null) {
									cityIds.add((Long)city.getPkValue());
								}
							}
						}
					}
					// 当前未保存单据的城市分录ID
					DynamicObjectCollection cityEntrys = model.getEntryEntity("entryentity");
					if (cityEntrys != null && cityEntrys.size() > 0) {
						for (DynamicObject cityEntry : cityEntrys) {
							DynamicObject city = cityEntry.getDynamicObject("city");
							if (city != null) {
								cityIds.add((Long)city.getPkValue());
							}
						}
					}

					// The not-in condition is added only when at least one id was collected.
					if (cityIds.size() > 0)
						qFilter = qFilter.and(new QFilter("id", "not in", cityIds));
				}
				listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		});
	}

	/**
	 * Registers click listeners on the date fields and the fs_baseinfo control. It then attaches
	 * to the city column the same exclusion filter used by the city picker. It also gives countrys
	 * a filter that hides countries chosen on any other trip area.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { DATE_GRID, START_MONTH, START_DAY, END_MONTH, END_DAY, "fs_baseinfo"});

		BasedataEdit cityF7 = this.<BasedataEdit>getControl(CITY);
		cityF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				DynamicObject useOrg = (DynamicObject)TripAreaEdit.this.getModel().getValue("createorg");

				log.info("基线单元测试异常排查, userOrg: "+useOrg);
				//过滤区域，只能输入城市，本单没有选择的城市
				QFilter qFilter = new QFilter("iscity", "=", "1");
				IDataModel model = TripAreaEdit.this.getModel();
				DynamicObject dataEntity = model.getDataEntity();
				Object currentId = dataEntity.getPkValue();
				if (currentId != null) {
					QFilter cityFilter = new QFilter("id","!=",currentId);
					cityFilter.and("createorg","=",useOrg.get("id"));

					List<QFilter> qFilters = new ArrayList<>();
					qFilters.add(cityFilter);
					DynamicObject[] assignCitys = BusinessDataServiceHelper.load(
							"er_triparea", "id,entryentity.id,entryentity.city",qFilters.toArray(new QFilter[0]));

					Set<Long> cityIds = new HashSet<>();
					for (DynamicObject tripAreas:assignCitys) {
						DynamicObjectCollection cityEntrys = tripAreas.getDynamicObjectCollection("entryentity");
						if (cityEntrys != null && cityEntrys.size() > 0) {
							for (DynamicObject cityEntry : cityEntrys) {
								DynamicObject city = cityEntry.getDynamicObject("city");
								if (city != null) {
									cityIds.add((Long)city.getPkValue());
								}
							}
						}
					}
					// 当前未保存单据的城市分录ID
					DynamicObjectCollection cityEntrys = model.getEntryEntity("entryentity");
					if (cityEntrys != null && cityEntrys.size() > 0) {
						for (DynamicObject cityEntry : cityEntrys) {
							DynamicObject city = cityEntry.getDynamicObject("city");
							if (city != null) {
								cityIds.add((Long)city.getPkValue());
							}
						}
					}

					if (cityIds.size() > 0)
						qFilter = qFilter.and(new QFilter("id", "not in", cityIds));
				}
				listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		});
		
		BasedataEdit countrys = (BasedataEdit)this.getControl("countrys");
		countrys.addBeforeF7SelectListener(new BeforeF7SelectListener(){
			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                IDataModel model = TripAreaEdit.this.getModel();
				DynamicObject dataEntity = model.getDataEntity();
				Object currentId = dataEntity.getPkValue();
				QFilter qFilter = null;
				if(currentId != null) {
					// Unlike the city filter, this load has no createorg condition, so countries
					// on other trip areas of every org are excluded.
					DynamicObject[] tripAreas = BusinessDataServiceHelper.load("er_triparea", "id,countrys", new QFilter[] {new QFilter("id", "!=", currentId)});
					Set<Long> cityIds = new HashSet<>();
					for(DynamicObject tripArea:tripAreas) {
						DynamicObjectCollection countryEntrys = tripArea.getDynamicObjectCollection("countrys");
						if(countryEntrys != null && countryEntrys.size()>0){
							Set<Long> citySet = new HashSet<>();
						    // Reads fbasedataid_id of each non-null countrys row as the country
						    // id.
						    citySet = countryEntrys.stream().filter(Objects::nonNull).map(traver -> traver.getLong("fbasedataid_id")).collect(Collectors.toSet());
						    if(citySet != null && citySet.size() > 0){
						    	cityIds.addAll(citySet);
						    }
						}
					}
					if(cityIds.size() > 0) {
						qFilter = new QFilter("id","not in",cityIds);
					}
				}
				
				// With no primary key or nothing to exclude, the country list is shown unfiltered.
				if(qFilter != null) {
					listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
				}
			}
		});
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case ADD_ENTRY:
			BasedataEdit cityF7 = this.<BasedataEdit>getControl(CITY_F7);
			IDataModel model = this.getModel();
			// 重置过滤框的值
			model.setValue(CITY_F7, null);
            // Opens the picker from code; the cities chosen there reach propertyChanged under
            // CITY_F7, which appends one city row for each.
            cityF7.click();
			break;
		default:
			break;
		}
	}

	/**
	 * 从国际区域新增入口打开时，标记为国际区域
	 * 
	 * @param e
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String newinternational = (String) view.getFormShowParameter().getCustomParam("newinternational");
		// The list plugin passes the flag as the string true; any other value, or none, leaves
		// isinternational as it is.
		if ("true".equals(newinternational))
			model.setValue("isinternational", true);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is read, so the value and row index come from the
		// first changed row.
		Object propValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		IDataModel model = this.getModel();
		switch (propName) {
		case START_MONTH:
		case END_MONTH:
		case START_DAY:
		case END_DAY:
			// A cleared month or day skips every check, so no default is set and nothing is rolled
			// back.
			if (propValue == null)
				break;

			// validateDate may restore or clear end values first. initDay is skipped only when an
			// end month edit made the range backward and both end fields were cleared.
			if (validateDate(rowIndex, propName, (String) changeSet[0].getOldValue())) {
				initDay(propName, (String) propValue, rowIndex);
			}
            // Day edits are also checked against the month's length; example: with end month 2,
            // setting end day to 30 restores the previous end day.
            if(StringUtils.equalsAny(propName, START_DAY, END_DAY)){
                dayValidate(propName, changeSet[0], rowIndex);
            }

			break;
		case CITY_F7: // F7区域过滤框
			// The picker is multi-select, so the value is a collection; each item's FBaseDataId is
			// a chosen city, and rows are appended in selection order.
			DynamicObjectCollection citys = (DynamicObjectCollection) propValue;
			if (citys.size() > 0) {
				int[] rowIndexs = model.batchCreateNewEntryRow("entryentity", citys.size());
				for (int i = 0, rowCount = rowIndexs.length; i < rowCount; i++) {
					DynamicObject cityItem = citys.get(i);
					int index = rowIndexs[i];
					DynamicObject city = cityItem.getDynamicObject("FBaseDataId");
					model.setValue(CITY, city.getPkValue(), index);
				}
			}
			break;
		case "isothercity":
			BasedataEdit basedataEdit = (BasedataEdit) this.getControl("countrys");
			// Turning the flag on clears city rows and date ranges and makes countrys required;
			// turning it off clears countrys and drops the requirement. Both countrys changes are
			// skipped if the control is missing.
			if (Boolean.TRUE.equals(propValue)) {
				model.deleteEntryData("entryentity");
				model.deleteEntryData("dateentry");
				log.info("----清空城市分录及旺季区间数据----");
				if (basedataEdit != null) {
					basedataEdit.setMustInput(true);
				}
			} else {
				if (basedataEdit != null) {
					model.setValue("countrys", null);
					basedataEdit.setMustInput(false);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化日期
	 * 
	 * @param propName
	 *            字段名
	 * @param propValue
	 *            字段新值
	 * @param rowIndex
	 *            分录行
	 */
	private void initDay(String propName, String propValue, int rowIndex) {
		// StartMonth
		// 起始日为空 || LUNAR_MONTH 包含propValue且起始日是31
		// || 2月且起始日是30、31
		if (StringUtils.equals(propName, START_MONTH)) {
			// A start month edit keeps the start day when it is valid and otherwise sets it to 1.
			// Example: start month changed to 4 while the start day is 31 gives 1, and an empty
			// start day also becomes 1. Day-field edits reach this method but change nothing.
			String startDay = (String) this.getModel().getValue(START_DAY, rowIndex);
			if (startDay == null || (LUNAR_MONTH.contains(propValue) && StringUtils.equals(startDay, "31"))
					|| (StringUtils.equals(propValue, "2") && StringUtils.equalsAny(startDay, "30", "31"))) {
				this.getModel().setValue(START_DAY, "1", rowIndex);
			}
			// 终止月周期
		} else if (StringUtils.equals(propName, END_MONTH)) {
			// An end month edit always moves the end day to the month's last day, with 29 for
			// month 2; example: end month 9 gives 30.
			if (LUNAR_MONTH.contains(propValue)) {
				this.getModel().setValue(END_DAY, "30", rowIndex);
			} else if (StringUtils.equals("2", propValue)) {
				this.getModel().setValue(END_DAY, "29", rowIndex);
			} else {
				this.getModel().setValue(END_DAY, "31", rowIndex);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the save operation is handled; the city rows are tidied and the city text is built
		// before the save proceeds.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("save".equalsIgnoreCase(operateKey)) {
			IDataModel model = this.getModel();
			// 剔除空的城市分录行
			DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
			// Empty rows are removed directly from the data entity's collection, which is why the
			// cache and the entry grid are refreshed at the end.
			collection.removeIf(m -> m.get(CITY) == null);

			int entryRowCount = model.getEntryRowCount("entryentity");
			List<String> cityNames = new ArrayList<>();
			for (int i = 0; i < entryRowCount; i++) {
				// Row count is taken after the removal, and names come from at most the first 81
				// rows, indices 0 to 80.
				if (i > 80 )
					break;
				DynamicObject city = (DynamicObject) model.getValue(CITY, i);
				// 将城市分录名称拼接成字符串保存至城市(文本)字段
				if (city != null) {
					cityNames.add(city.getLocaleString("name").getLocaleValue());
				}
			}
			// Names are joined with the enumeration comma, then cut to the 255 characters of the
			// city text field. Example: a 300-character join keeps its first 255 characters, which
			// may end in the middle of a name.
			String cityStr = StringUtils.join(cityNames, "、");
			int cityNamesLength = cityStr.length();
			int citystrFieldLength = 255; // 城市(文本)字段长度
			if (cityNamesLength > citystrFieldLength)
				cityStr = cityStr.substring(0 , citystrFieldLength);
			model.setValue(CITY_STR, cityStr);
			model.updateCache();
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * 验证日期合法性
	 * 
	 * @param rowIndex
	 * @param propName
	 * @return
	 */
	private boolean validateDate(int rowIndex, String propName, String oldValue) {
		String dateTemplate = "yyyy-MM-dd";
		String startMonth = (String) this.getModel().getValue(START_MONTH, rowIndex);
		String startDay = (String) this.getModel().getValue(START_DAY, rowIndex);
		String endMonth = (String) this.getModel().getValue(END_MONTH, rowIndex);
		String endDay = (String) this.getModel().getValue(END_DAY, rowIndex);

		// The check runs only when all four fields of the row are non-empty, so a partly filled
		// row is accepted unchanged.
		if (StringUtils.isNoneEmpty(startMonth, startDay, endMonth, endDay)) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(dateTemplate);
				// 闰年
				Date startDate = dateFormat.parse("2020" + "-" + startMonth + "-" + startDay);
				Date endDate = dateFormat.parse("2020" + "-" + endMonth + "-" + endDay);
				// When the range runs backwards, an edited end day goes back to its previous
				// value, and any other edit clears both end month and end day. Example: start
				// 5-10, end month 5, end day changed from 20 to 3 restores 20. The months are
				// compared as well, since a day past the end month's last rolls into the next
				// month (end 6-31 parses as 7-1).
				if (endDate.before(startDate) || Integer.parseInt(endMonth) < Integer.parseInt(startMonth)) {
					// propName is compared with the literal endday, the same key as END_DAY.
					if (StringUtils.equals("endday", propName))
						this.getModel().setValue(END_DAY, oldValue, rowIndex);
					else {
						this.getModel().setValue(END_MONTH, null, rowIndex);
						this.getModel().setValue(END_DAY, null, rowIndex);
						return !StringUtils.equals(END_MONTH, propName);
					}
				}
			} catch (ParseException e1) {
				// A value that does not parse is logged with its stack trace and the method still
				// returns true, so initDay runs.
				StringWriter out = new StringWriter();
				e1.printStackTrace(new PrintWriter(out, true));
				String errMsg = out.toString();
				log.error(errMsg);
			}
		}
		// Returns true except when an end month change has just cleared the end month and day,
		// so initDay does not refill the end day of a cleared row.
		return true;
	}
	
	/**
     * 校验日期类型是否合规，符合2月 或者 农历月没有31天
     * @param propName
     * @param changeData
     * @param rowIndex
     */
    private void dayValidate(final String propName, final ChangeData changeData, final int rowIndex) {
        // The start day is checked against the start month and the end day against the end month;
        // with an empty month neither condition holds and the day is kept.
        final String monthName = StringUtils.equals(propName, START_DAY) ? START_MONTH : END_MONTH;
        final String month = (String)this.getModel().getValue(monthName, rowIndex);

        if ((StringUtils.equals((String)changeData.getNewValue(), "31") && StringUtils.equalsAny(month, "4", "6", "9", "11"))
                || (StringUtils.equalsAny((String)changeData.getNewValue(), "30", "31") && StringUtils.equals(month, "2"))) {
            // The rejected day is replaced by its previous value and that grid cell is refreshed.
            this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
            this.getView().updateView(propName, rowIndex);
        }
    }
}

/*
 * Manages payee account records (the er_payeer entity) for expense bills. When company-level
 * dynamic masking applies to a bill, it clears the payee fields of account entry rows and hides
 * the entry panel. It looks up a person's accounts and picks one default by a fixed priority, and
 * it keeps a single default account per payer. It also builds F7 list filters that merge
 * deduplicated accounts with records granted to users, masks account numbers for display, and
 * fills currency, pay mode and receive amount on newly added entry rows. All account lookups pass
 * through getPayerAccountByFilter, and an enable=true condition is added when only enabled records
 * are wanted.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;

public class PayeeServiceHelper {
	private static Log logger = LogFactory.getLog(PayeeServiceHelper.class);
	/**
	 * Fields loaded for every account lookup; getDefaultAccount and getSingleAccountByPayerID read
	 * creator_id, payer_id and isdefault, so creator, payer and isdefault must stay in this list.
	 */
	private static String commonSelectFields = "id,outpayer,payeraccount,payeraccount01,payeraccount02,payerbank,banklogo,backgroundimg,currency,payer,creator,isdefault, payeraccountname";
	/**
	 * Page cache key set by viewStorageLimits only when it hides the panel, so the panel is shown
	 * again only if this code hid it.
	 */
	private final static String accountEntryHasHiddenFlag = "accountEntryHasHiddenFlag";

	/**
	 * 动态脱敏功能处理，清空收款信息
	 * @param model
	 */
	public static void clearLimitInfo(IDataModel model ) {
		// Only rows whose payer type is PAYER or OTHER are rewritten. Each becomes OTHER with its
		// account fields emptied and the applier's name as payer name; rows of other types keep
		// their data. The applier is read for every matched row, so it must hold a value whenever
		// any row matches.
		if (storageLimits(model)){// 启用了组织间动态脱敏
			// Not every bill type has ispaybyhead, so it is set only when the entity declares it.
			IDataEntityProperty payByHeadProp = model.getProperty("ispaybyhead");
			if (payByHeadProp!=null)  model.setValue("ispaybyhead", true);
			int entryRowCount = model.getEntryRowCount("accountentry");
			for (int i = 0; i < entryRowCount; i++) {
				String payerType = (String)model.getValue("payertype",i);
				if (PayerTypeEnum.PAYER.getType().equals(payerType) || PayerTypeEnum.OTHER.getType().equals(payerType)) {
					model.setValue("payertype", PayerTypeEnum.OTHER.getType(),i);
					model.setValue("payeraccount01", null,i);
					model.setValue("payeraccount02", null,i);
					model.setValue("payeraccount", null,i);
					model.setValue("payeraccountname", null,i);
					model.setValue("payerbank", null,i);
					model.setValue("payer", null,i);
					model.setValue("payername",((DynamicObject)model.getValue("applier")).getString("name"),i);
				}
			}
		}
	}
	/**
	 * 动态脱敏功能处理，清空收款信息
	 * @param bill
	 */
	public static void clearLimitInfo(DynamicObject bill ) {
		// Same rules as the form-model variant, applied in memory to a loaded bill; nothing is
		// saved here.
		if (storageLimits(bill)){// 启用了组织间动态脱敏
			IDataEntityProperty payByHeadProp = bill.getDynamicObjectType().getProperty("ispaybyhead");
			if (payByHeadProp!=null) bill.set("ispaybyhead", true);
			// The entry property is looked up on the type so that bills without an accountentry
			// collection are skipped, not failed.
			DynamicProperty accountentryProp = bill.getDynamicObjectType().getProperty("accountentry");
			if (accountentryProp != null) {
				DynamicObjectCollection accountentry = (DynamicObjectCollection) accountentryProp.getValue(bill);
				for (int i = 0; i < accountentry.size(); i++) {
					String payerType = accountentry.get(i).getString("payertype");
					if (PayerTypeEnum.PAYER.getType().equals(payerType) || PayerTypeEnum.OTHER.getType().equals(payerType)) {
						accountentry.get(i).set("payertype", PayerTypeEnum.OTHER.getType());
						accountentry.get(i).set("payeraccount01", null);
						accountentry.get(i).set("payeraccount02", null);
						accountentry.get(i).set("payeraccount", null);
						accountentry.get(i).set("payeraccountname", null);
						accountentry.get(i).set("payerbank", null);
						accountentry.get(i).set("payer", null);
						accountentry.get(i).set("payername",(bill.getDynamicObject("applier")).getString("name"));
					}
				}
			}

		}
	}

	/**
	 * True only when the entity has a company field holding a DynamicObject and ErCommonUtils
	 * reports masking for that company's id and this entity name. The cast expects the company key
	 * to be a Long.
	 */
	private static boolean storageLimits(IDataModel model) {
		String entityType = model.getDataEntityType().getName();
		IDataEntityProperty property = model.getProperty("company");
		if (property != null) {
			Object company = model.getValue("company");
			if (company instanceof DynamicObject && ErCommonUtils.storageLimits((Long) ((DynamicObject) company).getPkValue(), entityType)) return true;
		}
		return false;
	}

	/**
	 * Unlike the model variant, company is read directly, so the bill type must declare a company
	 * property; an empty company gives false.
	 */
	public static boolean storageLimits(DynamicObject bill) {
		DynamicObject company = bill.getDynamicObject("company");
		String entityType = bill.getDataEntityType().getName();
		if (company!=null && ErCommonUtils.storageLimits((Long) company.getPkValue(), entityType)) return true;
		return false;
	}

	/**
	 * 如启用动态脱敏，隐藏分录收款信息子面板
	 * @param view
	 */
	public static void viewStorageLimits(IFormView view) {
		// Hides the panel and records the flag when masking applies. Otherwise it restores
		// visibility only if the flag is present, so a panel this method never hid is not made
		// visible.
		IDataModel model = view.getModel();
		if (storageLimits(model)) {
			view.setVisible(false, getAccountEntryFlexName(view));
			view.getPageCache().put(accountEntryHasHiddenFlag,"1");
		} else if (view.getPageCache().get(accountEntryHasHiddenFlag) != null) {
			// 恢复分录收款信息子面板
			view.setVisible(true, getAccountEntryFlexName(view));
			view.getPageCache().remove(accountEntryHasHiddenFlag);
		}
	}

	private static String[] getAccountEntryFlexName(IFormView view) {
		// Mobile views are checked first, so they always get the mobile container keys whatever
		// the entity. Desktop daily reimbursement, daily loan and trip reimbursement each have
		// their own container, and any other bill uses the entry key itself.
		if (view instanceof IMobileView) {
			return new String[]{"accountflex", "flex_accountentryblock"};
		}
		if (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
			return new String[]{"advconap21"};
		} else if (ErEntityTypeUtils.isDailyLoanBill(view.getEntityId()) || ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
			return new String[]{"advconap2"};
		} else {
			return new String[]{"accountentry"};
		}
	}

	/**
	 * 获取人员的默认收款信息 考虑有默认和没有默认的情况，维持以前的搜索默认账户的方式 (申请人本人建立-非默认&&他人指定失效-默认，搜索特定的默认
	 * )
	 *
	 * @param userId
	 * @return
	 */
	@SdkDeprecated
	public static DynamicObject getDefaultAccount(Long userId) {
		// 先取来isdefault是true的所有账户,可能会出现多个默认账户
		QFilter uFilter = new QFilter("creator", "=", userId).or(new QFilter("payer", "=", userId));
		// Matches accounts the user created or is payer of, limited to default ones;
		// getEnableAccountByFilter adds the enabled condition.
		uFilter = uFilter.and(new QFilter("isdefault", "=", Boolean.TRUE));
		List<DynamicObject> defaultAccounts = getEnableAccountByFilter(uFilter);// 缓存，应用最新数据，有效未禁用数据
		// 定义三个dy对象区分三种类型的数据
		DynamicObject defaultAccByCreator = null;
		DynamicObject defaultAccByPayer = null;
		DynamicObject defaultAccByAll = null;
		if (defaultAccounts != null && defaultAccounts.size() > 0) {
			// Each slot keeps the first account that fits it. An account whose creator equals its
			// payer fills the first slot, and since the filter requires creator or payer to be the
			// user, both then equal the user. Example for user 5: A(creator 5, payer 5) and
			// B(creator 7, payer 5) give A in the first slot and B in the payer slot, and A is
			// returned.
			for (DynamicObject acct : defaultAccounts) {
				if (null != acct) {
					Long creatorId = acct.getLong("creator_id");
					Long payerId = acct.getLong("payer_id");
					// (申请人 = 出款人) && 默认
					if (creatorId.equals(payerId) && defaultAccByAll == null) {
						defaultAccByAll = acct;
						continue;
					}
					// (出款人 == 当前人)
					if (payerId.equals(userId) && defaultAccByPayer == null) {
						defaultAccByPayer = acct;
						continue;
					}
					// (申请人 == 当前人)
					if (creatorId.equals(userId) && defaultAccByCreator == null) {
						defaultAccByCreator = acct;
					}
				}
			}
		}
		// Priority: self-created-and-paid default, then default where the user is payer, then
		// default the user created; null when none.
		if (defaultAccByAll != null) {
			return defaultAccByAll;
		} else if (defaultAccByPayer != null) {
			return defaultAccByPayer;
		} else if (defaultAccByCreator != null) {
			return defaultAccByCreator;
		} else {
			return null;
		}
	}

	/**
	 * 如果出款人有只有一个多个收款信息,根据是否申请人自建,是否默认选择一个
	 * @param userId 出款人
	 * @return
	 */
	public static DynamicObject getSingleAccountByPayerID(Long userId) {
		// Takes only enabled accounts where the user is payer. It returns the first default one,
		// else the first the user created, else the first remaining one; an empty list gives null.
		// "First" follows the iteration order of the cached load.
		List<DynamicObject> acctList = PayeeServiceHelper.getPayerAccountByPayerID(userId, false);
		DynamicObject defaultAcct = null;
		DynamicObject creatBySelfAcct = null;
		DynamicObject creatByOtherAcct = null;
		for (DynamicObject acct : acctList) {
			if (defaultAcct == null && acct.getBoolean("isdefault")) {
				defaultAcct = acct;
			} else if (creatBySelfAcct == null && userId.equals(acct.getLong("creator_id"))) {
				creatBySelfAcct = acct;
			}else if (creatByOtherAcct == null && userId.equals(acct.getLong("payer_id"))) {
				creatByOtherAcct = acct;
			}
		}
		if (defaultAcct != null) {
			return defaultAcct;
		} else if (creatBySelfAcct != null) {
			return creatBySelfAcct;
		} else {
			return creatByOtherAcct;
		}
	}

	/**
	 * 获取支付方式的默认值
	 */
	@SdkDeprecated
	public static DynamicObject getDefaultPayMode() {
		// Reads one settlement type from the cached bd_settlementtype data. defualtCurrencySetting
		// uses it when an entry row has no pay mode.
		QFilter qFilter = new QFilter("isdefault", "=", Boolean.TRUE);
		qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
		qFilter.and(new QFilter("status", "=", "C"));
		QFilter[] qFilters = { qFilter };

		String selectFileds = "id,name,number,settlementtype";

		return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", selectFileds,
				qFilters);
	}
	
	/**
	 * 获得收款信息按创建者
	 * 
	 * @param creatorID
	 * @param isIncludeUnEnable 是否含已禁用收款信息
	 * @return
	 */
	public static List<DynamicObject> getPayerAccountByCreatorID(Long creatorID, boolean isIncludeUnEnable) {
		QFilter uFilter = new QFilter("creator", "=", creatorID);
		// A true flag returns disabled records as well; false goes through the enabled-only
		// filter.
		if(isIncludeUnEnable) {
			return getPayerAccountByFilter(uFilter);
		}
		return getEnableAccountByFilter(uFilter);
	}

	/**
	 * 获得收款信息按出款人
	 * 
	 * @param payerID 出款人
	 * @param isIncludeUnEnable 是否含已禁用收款信息
	 * @return
	 */
	public static List<DynamicObject> getPayerAccountByPayerID(Long payerID, boolean isIncludeUnEnable) {
		QFilter pFilter = new QFilter("payer", "=", payerID);
		// Same switch as the creator lookup, but keyed on the payer field.
		if(isIncludeUnEnable) {
			return getPayerAccountByFilter(pFilter);
		}
		return getEnableAccountByFilter(pFilter);
	}
	
	/**
	 * 获取已启用可用收款信息
	 * @param filter
	 * @return
	 */
	private static List<DynamicObject> getEnableAccountByFilter(QFilter filter) {
		// Appends enable=true to the caller's filter before the shared load.
		QFilter qFilter = filter.and(new QFilter("enable", "=", Boolean.TRUE));
		return getPayerAccountByFilter(qFilter);
	}

	@SdkDeprecated
	public static List<DynamicObject> getPayerAccountByFilter(QFilter filter) {
		// loadFromCache returns a map keyed by primary key. Its values are collected into a list,
		// so one record appears once per key and order follows the map.
		List<DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("er_payeer",
				commonSelectFields, new QFilter[] { filter }).entrySet().stream().map(t -> t.getValue())
				.collect(Collectors.toList());

		return dynamicObjects;
	}
	
	/**
	 * 把除本条之外的其他的默认账户修改为不默认
	 * @param userId 出款人ID
	 * @param curPayInfoPkID 当前收款信息
	 */
	public static void changeIsDefaultPayers(Long userId, Object curPayInfoPkID) {
		// Disabled accounts are included so that no other record of the payer keeps the default
		// flag. Example: defaults A and B for the payer with B current, so only A is set to false
		// and saved.
		List<DynamicObject> payAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(userId, curPayInfoPkID, true);
		if (payAccounts!=null && payAccounts.size()>0) {
			for (DynamicObject payAcc : payAccounts) {
				payAcc.set("isdefault",Boolean.FALSE);
			}
			// The update runs in a transaction. A save failure marks it for rollback and is
			// rethrown wrapped, and the outer catch wraps any exception again as a
			// RuntimeException.
			try(TXHandle txHandle = TX.required();) {
				try {
					SaveServiceHelper.update(payAccounts.toArray(new DynamicObject[payAccounts.size()]));
				} catch (Exception e) {
					txHandle.markRollback();
					throw new RuntimeException(e);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 获取指定出款人的默认收款信息且不含当前收款信息
	 * @param payerID 出款人
	 * @param curPayInfoPkID 当前收款信息
	 * @param isIncludeUnEnable 是否含已禁用收款信息
	 * @return
	 */
	@SdkDeprecated
	public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerID, Object curPayInfoPkID, boolean isIncludeUnEnable) {		
		List<DynamicObject> acctsOfPayerID = getPayerAccountByPayerID(payerID, isIncludeUnEnable);
		Iterator<DynamicObject> acctIter = acctsOfPayerID.iterator();
		while (acctIter.hasNext()) {
			DynamicObject acct = acctIter.next();
			// Keeps only default accounts whose key differs from curPayInfoPkID. The match uses
			// equals on the key object, so the caller must pass the key in its stored type (for
			// example a Long) for the current record to be excluded.
			if(!acct.getBoolean("isdefault") || acct.getPkValue().equals(curPayInfoPkID)) {
				acctIter.remove();
			}
		}
		return acctsOfPayerID;
	}

	/**
	 * 根据金融机构编码获取银行的logo
	 * @param numForFinorg
	 * @return
	 */
	public static Map<String, String> getPayerBankPicUrl(String numForFinorg) {
		// An unmatched number returns an empty map. If several institutions match, the last one's
		// logo wins, and backgroundimg is always set to an empty string.
		Map<String, String> map = new HashMap<>(2);
		ORM orm = ORM.create();
		QFilter filter = new QFilter("number", "=", numForFinorg);
		QFilter[] qFilters = { filter };
		DynamicObjectCollection dynamicObjects = orm.query("bd_finorginfo", "id, logo", qFilters);
		if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
			for (int i = 0; i < dynamicObjects.size(); i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				String logo = dynamicObject.getString("logo");
				String backgroundimg = "";
				map.put("logo", logo);
				map.put("backgroundimg", backgroundimg);
			}
		}
		return map;
	}

	/**
	 * 根据根据后台逻辑，按不同的规则给出前台不同格式的收款账户
	 * @param payeraccount
	 * @return
	 */
	public static Map<String, String> getAllTypePayerAccount(String payeraccount) {
		// Short form shows the last four characters; long form shows the first six and the last
		// four. Examples: "123" gives "123" for both; "12345678" gives "(*5678)" and "12345678";
		// "6222021234567890" gives "(*7890)" and "622202 *** 7890". Null input returns an empty
		// map.
		Map<String, String> ret = new HashMap<>(2);
		if (payeraccount != null) {
			String payeraccount01 = null;
			String payeraccount02 = null;
			String payersub = null;
			int payeraccountLen = payeraccount.length();
			if (payeraccountLen < 4) {
				payeraccount01 = payeraccount;
				payeraccount02 = payeraccount;
			} else if (payeraccountLen >= 4 && payeraccountLen < 10) {
				payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
				payeraccount01 = "(*" + payersub + ")";
				payeraccount02 = payeraccount;
			} else if (payeraccountLen >= 10) {
				payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
				payeraccount01 = "(*" + payersub + ")";
				String payerstr02 = payeraccount.substring(0,6);
				payeraccount02 = payerstr02 + " *** " + payersub;
			}
			ret.put("payeraccount01", payeraccount01);
			ret.put("payeraccount02", payeraccount02);
		}
		return ret;
	}

	@Deprecated
	@SdkDeprecated
	public static void getPayeeF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
		ListShowParameter accountF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		Long userId = CommonServiceHelper.getCurrentUserID();
		// An empty applier leaves the id at 0, and it is still passed along with the current user.
		DynamicObject applier = (DynamicObject) view.getModel().getValue("applier");
		Long applierId = 0L;
		if (applier != null) applierId = (Long) applier.getPkValue();
		setPayeeF7FilterByApplierAndCurrentUser(accountF7Param, applierId, userId);
	}

	@Deprecated
	public static void setPayeeF7FilterByApplierAndCurrentUser(ListShowParameter accountF7Param, Long applierId, Long userId) {
		// The same two ids serve as the payer, creator and authorized-user sets.
		List<Long> userIdCollection = new ArrayList<>(2);
		userIdCollection.add(applierId);
		userIdCollection.add(userId);
		accountF7Param.getListFilterParameter().getQFilters().add(
				getPayeeF7Filter(userIdCollection, userIdCollection, userIdCollection));
	}

	@SdkDeprecated
	public static QFilter getPayeeF7Filter(List<Long> payerIdCollection, List<Long> creatorIdCollection, List<Long> authUerBaseDataIdColl) {

		//针对出款人为授权出款人情况
		List<Object> authPayerInfoId =  getPayerAuthUserId(authUerBaseDataIdColl);

		QFilter resultFilter = new QFilter("enable", "=", Boolean.TRUE);

		QFilter prFilter = new QFilter("payer", "in", payerIdCollection);
		prFilter = prFilter.or("creator", "in", creatorIdCollection);

		resultFilter = resultFilter.and(prFilter);
		logger.info("kd.fi.er.business.servicehelper.PayeeServiceHelper.getPayeeF7Filter QFilter:" + resultFilter);

		QFilter[] qFilters = { resultFilter };
		String selectPayeePros = "id,payerbank,outpayer,payeraccount";
		// Enabled accounts where any listed id is payer or creator, with only the fields needed to
		// deduplicate.
		DynamicObject[] query = QueryServiceHelper.query("er_payeer", selectPayeePros, qFilters)
				.toArray(new DynamicObject[0]);

		List<Object> list = Lists.newArrayListWithExpectedSize(query.length);
		Set<String> distinctSet = new HashSet<>(query.length);
		// Records sharing outpayer, bank and account collapse to the first key met. Java string
		// concatenation turns a null part into "null", so it still forms a key.
		for (int i = 0; i < query.length; i++) {
			DynamicObject dynamicObject = query[i];
			Long pkId = dynamicObject.getLong("id");
			String payerAccountInfo = dynamicObject.getString("outpayer")
					+ dynamicObject.getString("payerbank") + dynamicObject.getString("payeraccount");
			if (distinctSet.add(payerAccountInfo)) {
				list.add(pkId);
			}
		}

		// Granted keys are added as they are, with no enable check or deduplication. The returned
		// filter selects by key alone, so the enable condition above reaches only the payer and
		// creator matches.
		list.addAll(authPayerInfoId);
		resultFilter = new QFilter("id", "in", list.toArray());
		logger.info(
				"kd.fi.er.business.servicehelper.PayeeServiceHelper.getPayeeF7Filter after QFilter ids[]:" + list);

		return resultFilter;
	}

	@Deprecated
	public static List<Object> getPayerAuthUserId(Long userId, Long applierId) {
		List<Long> authUerBaseDataIdColl = new ArrayList<>(2);
		authUerBaseDataIdColl.add(userId);
		authUerBaseDataIdColl.add(applierId);
		return getPayerAuthUserId(authUerBaseDataIdColl);
	}

	/**
	 * 取当前操作人授权的收款信息的主键
	 * @param authUerBaseDataIdColl
	 * @return
	 */
	public static List<Object> getPayerAuthUserId(List<Long> authUerBaseDataIdColl) {
		List<Object> list = new ArrayList<>();
		// A null or empty list returns an empty list without querying.
		if(authUerBaseDataIdColl == null || authUerBaseDataIdColl.size() <= 0){
			return list;
		}
		StringBuilder sqlBuffer = new StringBuilder();
		sqlBuffer.append("SELECT a.FID as payerid,a.FBasedataId as payerUserid ");
		sqlBuffer.append("FROM t_er_payeeuser a ");
		sqlBuffer.append("where a.FBasedataId in (");
		// Ids are written into the IN clause comma-separated. Example: [5, 7] gives "in (5,7) ".
		for (int i = 0; i < authUerBaseDataIdColl.size(); i++) {
			sqlBuffer.append(authUerBaseDataIdColl.get(i));
			if (i < authUerBaseDataIdColl.size() - 1) {
				sqlBuffer.append(",");
			}
		}
		sqlBuffer.append(") ");
		logger.info("getPayerAuthUserId-sqlBuffersql" + sqlBuffer);

		// The handler fills the enclosing list with the FID of each matching t_er_payeeuser row;
		// its own return value is unused.
		DB.query(DBRoute.of("er"), sqlBuffer.toString(), new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					list.add(rs.getLong("payerid"));
				}
				return null;
			}
		});
		return list;
	}

	/**
	 * 增行后默认补录数据
	 *
	 * @param e
	 *            AfterAddRowEventArgs
	 * @param model
	 *            IDataModel
	 * @param view
	 *            IFormView
	 */
	@SdkDeprecated
	public static void defualtCurrencySetting(AfterAddRowEventArgs e, IDataModel model, IFormView view) {
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		// 开启参数（按账户收款币种收款），值为"1"时，分录币别&分录汇率跟随分录收款信息中的收款币别,如果为"0"则跟随主表币种（币别汇率隐藏）
		String isgetaccountcurrency = "0";
		if(model.getValue("company")!= null){
			isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(((Long)((DynamicObject) model.getValue("company")).getPkValue()));
		}
		Long tragCurrency = null;
		if (rowDataEntities.length > 0) {
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				DynamicObject currency = (DynamicObject) model.getValue("currency");
				// The pay mode is read from the row in the data entity; an empty one falls back to
				// the default settlement type.
				DynamicObject paymode = model.getDataEntity(true)
						.getDynamicObjectCollection("accountentry").get(rowIndex).getDynamicObject("paymode");
				if (paymode == null) paymode = getDefaultPayMode();

				Object oldAccountCurrency = model.getValue("accountcurrency", rowIndex);
				//新增或者复制没有带出币种数据,会按照主表的币种向下新增，已有数据则不变更
				if(oldAccountCurrency == null) model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
				model.setValue("paymode", paymode == null ? null : paymode.getPkValue(), rowIndex);
				
				String billType = model.getDataEntity().getDynamicObjectType().getName();
				// Payee, currency and receive amount are set only for the first row; other added
				// rows get just currency and pay mode.
				if (rowIndex == 0) {// 第一行的情况 do，根据出款信息不同，对币种、收款金额处理
					// Taken by bill types other than public reimbursement, daily loan and
					// card-grid trip. It is also taken by card-grid trip when that row's payer
					// type is PAYER, and the row's payee becomes the applier's default account.
					if ((!ErEntityTypeUtils.isPublicReimburseBill(billType) &&
							!ErEntityTypeUtils.isDailyLoanBill(billType) &&
							!ErEntityTypeUtils.isCardGridTripReimburseBill(billType)) // 非对公报销、非日常借款、非差旅卡片
							|| (ErEntityTypeUtils.isCardGridTripReimburseBill(billType) &&
							PayerTypeEnum.PAYER.getType().equals(model.getValue("payertype", rowIndex)))) {// 差旅卡片（注意正在输出的收款人类型）
						Object currentUser = model.getValue("applier");
						DynamicObject payer = null;
						if (currentUser != null) {
							payer = getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString()));
						}
						model.setValue("payer", payer == null ? null : payer.getPkValue(), rowIndex);
						// With "1", the target currency is the chosen account's currency if it has
						// one, else the header currency. The exchange rate is looked up for it.
						if ("1".equals(isgetaccountcurrency)) {
							Map<String, Object> exchangeMap = new HashMap<String, Object>();
							if (!ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntity().getDynamicObjectType().getName())) { // 出差报销不设置是否跟随主表
								model.setValue("iscurrency", Boolean.TRUE);
							}
							if (payer != null && payer.get("currency") != null) {
								tragCurrency = (payer.get("currency") == null ? null : ErCommonUtils.getPk(payer.get("currency")));
							} else {
								tragCurrency = (currency == null ? null : (Long) currency.getPkValue());
							}
							if (tragCurrency != null) {
								exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(tragCurrency,
										model, model.getDataEntity(), 3);
							}
							model.setValue("accountcurrency", tragCurrency , rowIndex);

							// Quote type and rate are written inside beginInit/endInit, then
							// currency and rate are refreshed in the view explicitly.
							model.beginInit();
							// Without a target currency the map stays empty, so quote type becomes
							// "0" and the rate becomes zero.
							String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
							BigDecimal accchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ZERO);
							model.setValue("accquotetype", quoteType, rowIndex);
							model.setValue("accexchangerate", accchangeRate, rowIndex);
							model.endInit();

							view.updateView("accountcurrency", rowIndex);
							view.updateView("accexchangerate", rowIndex);
						} else if("0".equals(isgetaccountcurrency)) {
							tragCurrency = model.getValue("currency") == null ? null : (Long) ((DynamicObject)model.getValue("currency")).getPkValue();
						}
					} else if (ErEntityTypeUtils.isPublicReimburseBill(billType) || ErEntityTypeUtils.isDailyLoanBill(billType) || ErEntityTypeUtils.isPrePayBill(billType)) { // 对公报销、日常借款、付款申请单
						if ("0".equals(isgetaccountcurrency)) {
							tragCurrency = (currency == null ? null : (Long) currency.getPkValue());
							model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
						} else {
							tragCurrency = (model.getValue("accountcurrency", rowIndex) == null ? null
									: (Long) ((DynamicObject) model.getValue("accountcurrency", rowIndex)).getPkValue());
						}
					}

					// Amount and write-off type depend on the bill type, and write-off type
					// defaults to "1". Example: a daily loan with approveamount 500 and a target
					// currency calls setReciveAmount with 500 and "1". A null, zero or negative
					// amount, or no target currency, skips it.
					BigDecimal payAmount = BigDecimal.ZERO;
					String loanType = "1";
					if (ErEntityTypeUtils.isDailyReimburseBill(billType) || ErEntityTypeUtils.isPublicReimburseBill(billType)) {
						payAmount = (BigDecimal) model.getValue("payamount");
						loanType = (String) model.getValue("writeofftype");
					} else if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
						payAmount = (BigDecimal) model.getValue("approveamount");
					} else if (ErEntityTypeUtils.isTripReimburseBill(billType)
							|| ErEntityTypeUtils.isCardGridTripReimburseBill(billType)) {
						payAmount = (BigDecimal) model.getValue("encashamount");
						loanType = (String) model.getValue("loanchecktype");
					} else if (ErEntityTypeUtils.isTripReqBill(billType)) {
						payAmount = (BigDecimal) model.getValue("encashamount");
					}
					if(payAmount !=null && payAmount.compareTo(BigDecimal.ZERO) > 0 && tragCurrency != null) {
						AmountChangeUtil.setReciveAmount(view, model, payAmount, loanType);
					}
				}
			}
		}
	}
	@Deprecated
	public static Map<String, String> getPayerAccount(String payeraccount) {
		Map<String, String> ret = new HashMap<>();
		if (payeraccount != null) {
			String payeraccount01 = null;
			String payeraccount02 = null;
			String payersub = null;
			int payeraccountLen = payeraccount.length();
			if (payeraccountLen < 4) {
				payeraccount01 = payeraccount;
				payeraccount02 = payeraccount;
			} else if (payeraccountLen >= 4 && payeraccountLen < 10) {
				payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
				payeraccount01 = "(*" + payersub + ")";
				payeraccount02 = payeraccount;
			} else if (payeraccountLen >= 10) {
				payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
				payeraccount01 = "(*" + payersub + ")";
				String payerstr02 = payeraccount.substring(0,6);
				payeraccount02 = payerstr02 + " *** " + payersub;
			}
			ret.put("payeraccount01", payeraccount01);
			ret.put("payeraccount02", payeraccount02);
		}
		return ret;
	}
}

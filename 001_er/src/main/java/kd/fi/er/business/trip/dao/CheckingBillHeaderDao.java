/*
 * Builds or updates the stored header record of a monthly settlement statement from an imported
 * header model. generateData looks the bill up by bill number in the shared existing-data cache
 * and creates and caches a fresh record when none exists. It stops early for JSON-flagged imports,
 * and for bills in status "2" or "3" unless the supplier setting confirmed_data_modified allows
 * changes. Otherwise it copies the model fields generically, then overrides status, operation
 * type, bill number, settlement entity and currency. setExistDataModel must be called first,
 * because generateData reads and writes existData.
 */
package kd.fi.er.business.trip.dao;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * [商旅集成,导入表单,月结对账单]
 */
public  class CheckingBillHeaderDao implements IDataHandleDao {
    private static final Log logger = LogFactory.getLog(CheckingBillHeaderDao.class);

    /**
     * Cache of existing statement headers keyed by bill number, supplied by setExistDataModel; new
     * headers are added to it here so later calls in the same batch reuse them.
     */
    private CheckingBillExistDataModel existData;
    /**
     * Created on the first generateData call from the KDTripEntity name on the model class, then
     * reused for later calls.
     */
    private IErDao checingHeaderDao;

    @Override
    public void generateData(IDataModel dataModel) throws TripException {
        CheckingBillHeaderModel headerModel = (CheckingBillHeaderModel) dataModel;
        Class<?> checkingModelClass = headerModel.getClass();
        KDTripEntity entityName = checkingModelClass.getAnnotation(KDTripEntity.class);
        if (checingHeaderDao == null) {
            checingHeaderDao = ErDaoFactory.getInstance(entityName.name());
        }
        // A null result means the bill is new; after the next branch checkingDynamic is never
        // null.
        DynamicObject checkingDynamic = existData.checkingbill.get(headerModel.getBillNo());

        Date now = new Date();
        String userId = RequestContext.get().getUserId();

        String billstatusname = null;
        String settlemain = headerModel.getSettlemain();
        if (checkingDynamic == null) {
            checkingDynamic = checingHeaderDao.getEmptyDynamicObject();
            checkingDynamic.set("creator", userId);
            checkingDynamic.set("createtime", now);
            existData.checkingbill.put(headerModel.getBillNo(), checkingDynamic);
        }
        else {
            // Saved now because the generic field copy below may overwrite billstatusname; the
            // saved value is written back afterwards.
            billstatusname = checkingDynamic.getString("billstatusname");
        }

        // 供应商是否要求在单据确认后仍接收单据变更信息, 此标志为true表示需要接收
        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        // 当前是否为商旅集成中进行测试导入的OA月结账单
        Boolean isDeleteEntry = (Boolean) ActionLocalCache.get().getDefaultIfNull("isJsonData", false);

        // The new record has already been put into the cache by this point, so returning here
        // leaves it in the map without the model's values.
        if (isDeleteEntry) {
            logger.info("商旅集成,结算单保存,商旅集成测试导入的月结账单,不再重新接收,月结账单编号:" + checkingDynamic.getString("billnum"));
            return;
        }
        if (!confirmed_data_modified) {
            // Bills in status "2" or "3" are kept as they are; with the supplier flag set to true
            // they are updated like any other bill.
            if("2".equalsIgnoreCase(checkingDynamic.getString("billstatusname")) || "3".equalsIgnoreCase(checkingDynamic.getString("billstatusname"))) {
                logger.info("商旅集成,结算单保存,已审核或已确认的月结账单,不再重新接收,月结账单编号:" + checkingDynamic.getString("billnum"));
                return;
            }
        }

        checkingDynamic.set("modifier", userId);
        checkingDynamic.set("modifytime", now);
        //通用字段赋值
        TripFieldSetValueUtil.getInstance().HandleAllClassField(checkingDynamic,headerModel,checkingModelClass);
        //特殊处理对账单字段
        if(null != billstatusname){
            checkingDynamic.set("billstatusname", billstatusname);
        }
        // A model with no operation type is stored as operation type C.
        checkingDynamic.set("operationtype", null == headerModel.getOperationType() ? AbstractOrderModel.OperationType.C.getKey() : headerModel.getOperationType().getKey());
        checkingDynamic.set("billnum", headerModel.getBillNo());
        // Only a non-empty string of plain digits is used; for example "1024" sets both fields to
        // 1024, while "", null or "12a" sets both to 0.
        if (StringUtils.isNotEmpty(settlemain) && NumberUtils.isDigits(settlemain)) {
            checkingDynamic.set("settlemain", Long.parseLong(settlemain));
            checkingDynamic.set("settlemain_id", Long.parseLong(settlemain));
        } else {
            checkingDynamic.set("settlemain", 0L);
            checkingDynamic.set("settlemain_id", 0L);
        }
        // 对账币种使用供应商的配置
        String server = headerModel.getServer();
        // The currency comes from the er_biz_info record whose number equals the server, loading
        // only its checkingcurrency field; with no server or no matching record, currency keeps
        // the value set by the generic copy.
        if (StringUtils.isNotEmpty(server)) {
            DynamicObject serverInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "checkingcurrency"
                    , new QFilter[]{new QFilter("number", "=", server)});

            if (serverInfo != null) {
                checkingDynamic.set("currency", serverInfo.get("checkingcurrency"));
            }
        }
    }

    @Override
    public void setExistDataModel(ExistDataModel existModel) {
        // Cast to the statement-specific model; this must run before generateData.
        this.existData = (CheckingBillExistDataModel)existModel;
    }
}

/*
 * Fetches train ticket stub image data from the CHAILVYIHAO supplier for checking bills and stores
 * it as er_checkingbill rows. process takes the bill numbers under "train" and queries the
 * supplier. convert turns each returned JSON object into image models. saveInfos then replaces the
 * stored train rows with newly built ones under a distributed lock. tripSyncLogParam gets the URL
 * and status A on a query, and status B with a message when convert receives null.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.model.FlightItineraryImageAndTrainImageModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingBillImageInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripTrainImageInfoInvoke extends AbstractCheckingBillImageInvoke {

	private static Log logger = LogFactory.getLog(TTripTrainImageInfoInvoke.class);

	@Override
	protected String supplier() {
		return Supplier.CHAILVYIHAO.name();
	}

	@Override
	protected Object process(Map params) {

		Map<String, List<String>> checkingBillDatas = getCheckingBillDatas();

		if (checkingBillDatas.isEmpty()) {
			return null;
		}

		/*
		 * 生成发往壹号参数
		 */

		// 火车票
		List<String> trainBillNums = checkingBillDatas.get("train");
		// Without train bill numbers no supplier call is made and the result is null.
		if (CollectionUtils.isEmpty(trainBillNums)) {
			return null;
		}
		logger.info("火车类型,账单编号{}", trainBillNums);

		return getTrainImageInfo(trainBillNums);

	}

	private HashSet<JSONObject> getTrainImageInfo(List<String> trainBillNums) {
		String url = TripCommonUtil.getTravelNoOneApiUrl("queryTrainImageInfoByBillNo");
		tripSyncLogParam.setRequesturl(url);
		tripSyncLogParam.setStatus("A");
		// The response is read from the trainInfo node for every listed bill number.
		return TripCheckingInvoiceImageInfoUtil.getTripResponseData(trainBillNums, url, "trainInfo");
	}

	@Override
	protected Object convert(Object o) {

		if (o == null) {

			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅集成，获取火车票票根影像数据为空。", "TTripTrainImageInfoInvoke_0",
							"fi-er-business", new Object[] {}));
			tripSyncLogParam.setStatus("B");
			return null;
		}

		HashSet<com.alibaba.fastjson.JSONObject> convertResult = (HashSet<com.alibaba.fastjson.JSONObject>) o;

		// An empty set returns null without setting status B, unlike a null input.
		if (convertResult.isEmpty()) {
			return null;
		}

		Iterator<com.alibaba.fastjson.JSONObject> iterator = convertResult.iterator();

		List<FlightItineraryImageAndTrainImageModel> models = Lists.newArrayListWithCapacity(16);

		while (iterator.hasNext()) {

			com.alibaba.fastjson.JSONObject next = iterator.next();
			if (next == null) {
				continue;
			}

			// One JSON object can yield several models. Each batch passes through
			// handleSpecialFieldValue before it is merged into the full list.
			List<FlightItineraryImageAndTrainImageModel> imageModels = TripCheckingInvoiceImageInfoUtil.dealJSON(next,
					"trainInfo");
			handleSpecialFieldValue(imageModels);
			models.addAll(imageModels);

		}

		return models;
	}

	@Override
	protected void saveInfos(Object infos) {

		if (infos == null) {
			return;
		}

		logger.info("TTripTrainImageInfoInvoke saveInfos");
		List<FlightItineraryImageAndTrainImageModel> models = (List<FlightItineraryImageAndTrainImageModel>) infos;

		if (CollectionUtils.isEmpty(models)) {
			return;
		}

		// A fresh DAO on er_checkingbill is created for each save and handed to handleFieldValue
		// to build the rows.
		dao = new ErOrm("er_checkingbill");

		// 锁，防止并发

		String lockKey = "kd.fi.er.business.trip.supplier.travelno1.invoke.TTripTrainImageInfoInvoke";

		// The lock key is fixed, so every save through this class shares one lock. tryLock waits
		// up to 30000 ms; if it fails, the save is skipped with only a log line.
		try (DLock dLock = DLock.create(lockKey)) {
			boolean isLock = dLock.tryLock(30000);
			if (isLock) {

				// The new rows are built first; the train rows are deleted only when building
				// succeeds, and both steps happen under the lock.
				List<DynamicObject> dynamicObjects = handleFieldValue(models, dao);

				if (dynamicObjects != null) {
					TripCheckingInvoiceImageInfoUtil.delData(models, "train");

					// A non-null but empty row list still deletes the old train rows and saves
					// nothing.
					if (CollectionUtils.isNotEmpty(dynamicObjects)) {
						SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
					}
				}
			} else {
				logger.info("尝试获取锁失败:{}", lockKey);
			}
		} catch (Exception e) {
			// Exceptions are logged here and not rethrown, so the caller sees a normal return.
			logger.error("TTripTrainImageInfoInvoke saveinfos error", e);
		}

	}
	
	@Override
	public List<DynamicObject> handleFieldValue(List models, ErOrm erDao) {
		// A ParseException returns null, on which saveInfos neither deletes nor saves.
		try {
			return TripCheckingInvoiceImageInfoUtil.innerHandleFieldValue(models, erDao);
		} catch (ParseException e) {
			logger.error("handleFieldValue 处理属性异常", e);
		}
		return null;
	}

}

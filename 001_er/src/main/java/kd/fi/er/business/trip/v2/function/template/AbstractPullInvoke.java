/*
 * Pulls records from a remote trip service and turns them into platform entity objects, driven by
 * a field-mapping configuration read from params under "fieldmap". querycriteria builds the
 * request body from enabled query rows. batpull sends it by GET or POST, or reads stored JSON when
 * the trip_isdev setting is on, and returns the parsed response. filterdata applies enabled filter
 * rows; fieldmapping flattens the JSON into path keys and builds one DynamicObject per record
 * found along the primary-key path. saveInfos drops duplicate keys, merges incoming objects into
 * existing records and saves them in one transaction. Most steps report problems by setting status
 * and message on the shared tripSyncLogParam and returning null or an empty result instead of
 * throwing.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 查询、数据过滤、字段映射、保存 通用模板
 */
public abstract class AbstractPullInvoke<T> extends LogInvoke {

	private static final Log logger = LogFactory.getLog(AbstractPullInvoke.class);

	/**
	 * Builds the request payload from the query rows, keyed by queryfield in row order because a
	 * LinkedHashMap keeps insertion order. Rows whose computed value is null are left out. Sets
	 * status "B" and returns null when the mapping, its query rows or its function reference is
	 * absent; the function reference is only checked here, not used.
	 */
	protected JSONObject querycriteria() {
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
			return null;
		}
		String number = fieldmapping.getString("number");
		DynamicObjectCollection queryentry = fieldmapping
				.getDynamicObjectCollection("queryentry");
		if (null == queryentry) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，查询条件未配置。", "AbstractPushInvoke_02", "fi-er-business", number));
			return null;
		}

		DynamicObject  dfunction = fieldmapping.getDynamicObject("function");
		if (null == dfunction) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，星翰对接功能未配置。", "AbstractPullInvoke_09", "fi-er-business", number));
			return null;
		}
		Map<String,Object> ret = new LinkedHashMap<>();
		for (DynamicObject query : queryentry) {
			// Only rows whose querystatus is exactly "1" take part; any other value, including
			// null, skips the row.
			if (!"1".equals(query.getString("querystatus"))) {
				continue;
			}
			String field = query.getString("queryfield");
			String querypluginvalueext = query.getString("querypluginvalueext");
			String querypluginvalue = query.getString("querypluginvalue");
			String queryvalue = query.getString("queryvalue");
			// setFilterValue can throw KDBizException after a plugin call, and querycriteria lets
			// it propagate to its caller.
			Object object = setFilterValue(field, querypluginvalueext, querypluginvalue, queryvalue);
			if (null!=object) {
				ret.put(field,object);
			}
		}
		return JsonHelper.newConvertMapToJson(ret);
	}

	public Object batpull(Object o) {
		// The request is written to the log before the null check, so a null request is logged as
		// an empty string.
		tripSyncLogParam.setRequestdata(null == o ? "" : JSON.toJSONString(o));
		JSONObject back_json = new JSONObject();
		if (null == o) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("请求参数为空。", "AbstractPullInvoke_10", "fi-er-business"));
			return null;
		}

		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
			return null;
		}
		String number = fieldmapping.getString("number");
		String method = fieldmapping.getString("method");
		if (null == method || method.isEmpty()) {
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射“%s”，数据为空，无法映射。", "AbstractPullInvoke_04", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		String url = fieldmapping.getString("url");
		if (null == url || url.isEmpty()) {
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射“%s”，未设置URL。", "AbstractPullInvoke_13", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return null;
		}

		// With the trip_isdev flag on, no HTTP call is made: the mapping's datajson_tag text is
		// logged as the response and parsed in its place.
		boolean isDev = TripSyncConfigUtil.getBoolean("trip_isdev");
		if (isDev) {
			// 开发环境用 出差已经保存好的json
			String datajson_tag = fieldmapping.getString("datajson_tag");
			tripSyncLogParam.setResponsedata(datajson_tag);
			back_json = JSON.parseObject(null == datajson_tag ? "" : datajson_tag);
		} else {
			// The method is compared case-sensitively with "POST" and "GET". Any other non-empty
			// value sends nothing, and the empty JSONObject created above goes on to the
			// primary-key check. On a request exception the method returns that same empty object,
			// not null.
			if ("POST".equals(method)) {
				try {
					String result = httpPost(url, o);
					tripSyncLogParam.setResponsedata(result);
					back_json = JSON.parseObject(result);
				} catch (Exception e) {
					logger.info("商旅集成，商旅字段映射{},接口请求异常：{}", number, ThrowableHelper.toString(e));
					tripSyncLogParam.setMessage(number + ThrowableHelper.toString(e));
					tripSyncLogParam.setStatus("B");
					return back_json;
				}
			}
			if ("GET".equals(method)) {
				try {
					String result = httpGet(url, o);
					tripSyncLogParam.setResponsedata(result);
					back_json = JSON.parseObject(result);
				} catch (Exception e) {
					logger.info("商旅集成，商旅字段映射{},接口请求异常：{}", number, ThrowableHelper.toString(e));
					tripSyncLogParam.setMessage(ThrowableHelper.toString(e));
					tripSyncLogParam.setStatus("B");
					return back_json;
				}
			}
		}
		// The primary-key path from the mapping rows is looked up in the flattened response. If it
		// is missing or blank, and the key row has a source field, status "A" is set with a
		// no-data message. Every branch here still returns the response, so this check changes
		// only the log.
		DynamicObjectCollection fieldmapentry = fieldmapping
				.getDynamicObjectCollection("fieldmapentry");
		if (null != fieldmapentry && !fieldmapentry.isEmpty()) {
			String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
			if (null == primarykey) {
				tripSyncLogParam
						.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
				tripSyncLogParam.setStatus("B");
				return back_json;
			}
			// pkey is the primary-key path as JsonHelper.getZeroKey gives it, and it is used
			// directly as a key of the flattened map.
			String pkey = JsonHelper.getZeroKey(primarykey);
			Map<String, Object> jsonToMap = new LinkedHashMap<String, Object>();
			// The flattened map has path keys; later code splits them on "." and recognises
			// bracketed segments such as "[0]".
			JsonHelper.convertJsonToMap(back_json, "", jsonToMap);
			if (null == jsonToMap.get(pkey) || jsonToMap.get(pkey).toString().trim().isEmpty()) {
				// 主键没值
				if (checkPrimaryKeySource(fieldmapentry)) {
					tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射[%s]，没有查询到符合条件的数据，NotData。", "AbstractPullInvoke_33", "fi-er-business", number));
					tripSyncLogParam.setStatus("A");
					return back_json;
				}
			}
		}
		return back_json;
	}


	/**
	 * 只要字段映射里面主键设置了主键,那么也必须维护映射路径
	 */
	private boolean checkPrimaryKeySource(DynamicObjectCollection fieldmapentry) {
		Optional<DynamicObject> mapprimarykey = fieldmapentry.stream().filter(
				mappingRow -> mappingRow.getBoolean("mapprimarykey")).findFirst();
		if (mapprimarykey.isPresent()) {
			DynamicObject dynamicObject = mapprimarykey.get();
			String mapsourcefield = dynamicObject.getString("mapsourcefield");
			return StringUtils.isNotEmpty(mapsourcefield);
		}
		return Boolean.FALSE;
	}


	/**
	 * Serializes o to JSON text with circular-reference markers off and dates written as formatted
	 * strings, reads it back as a Map of parameters, and passes that to
	 * HttpRetryServiceHelper.httpGet.
	 */
	public String httpGet(String url, Object o) {
		return HttpRetryServiceHelper.httpGet(url, JSON.parseObject(JSON.toJSONString(o,
				SerializerFeature.DisableCircularReferenceDetect,
				SerializerFeature.WriteDateUseDateFormat), Map.class));
	}

	/**
	 * Same serialization as httpGet, but read back as a JSONObject and sent as the POST body.
	 */
	public String httpPost(String url, Object o) {
		return HttpRetryServiceHelper.httpPost(url, JSON.parseObject(JSON.toJSONString(o,
				SerializerFeature.DisableCircularReferenceDetect,
				SerializerFeature.WriteDateUseDateFormat)));
	}

	/**
	 * A non-empty querypluginvalueext replaces querypluginvalue. When either is set, the named
	 * class is run through TripClassUtil with the field, the static value and params, and its
	 * result is returned. If the log status is "B" after that call, a KDBizException is thrown.
	 * With no plugin, queryvalue is returned unchanged; it may be null, and querycriteria then
	 * drops the field.
	 */
	public Object setFilterValue(String field,String querypluginvalueext,String querypluginvalue,String queryvalue){
		if (null != querypluginvalueext && !querypluginvalueext.isEmpty()) {
			querypluginvalue = querypluginvalueext;
		}
		if (null != querypluginvalue && !querypluginvalue.isEmpty()) {
			Map<String, Object> map = new HashMap<>(8);
			map.put("jsonfield", field);
			map.put("jsonvalue", queryvalue);
			map.put("params", params);
			final Object object = TripClassUtil.invokeClass(querypluginvalue, field, map,
					tripSyncLogParam);
			if (tripSyncLogParam.getStatus().equals("B")) {
				throw new KDBizException(ResManager.loadKDString("商旅字段映射[%s],查询条件-字段映射存在业务异常：", "AbstractPushInvoke_06", "fi-er-business", tripSyncLogParam.getMessage()));
			}
			return object;
		}
		return queryvalue;
	}

	/*
	 * 过滤数据
	 */
	protected Object filterdata(Object data) {
		// Returns data unchanged when there are no filter rows. Otherwise each row with
		// filterstatus "1" becomes a map of brackets, field, value, condition and logic. The list
		// goes to TripCommonUtil.filter together with the flattened data and a parsed JSONObject
		// copy. If the primary-key path has no value after filtering, status "A" is set and null
		// is returned.
		if (null == data) {
			return null;
		}
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
			return null;
		}
		String number = fieldmapping.getString("number");
		DynamicObjectCollection filterentry = fieldmapping
				.getDynamicObjectCollection("filterentry");
		if (null == filterentry || filterentry.isEmpty()) {
			return data;
		}
		DynamicObjectCollection fieldmapentry = fieldmapping
				.getDynamicObjectCollection("fieldmapentry");
		if (null != fieldmapentry && !fieldmapentry.isEmpty()) {
			String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
			if (null == primarykey) {
				tripSyncLogParam
						.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
				tripSyncLogParam.setStatus("B");
				return null;
			}
			String pkey = JsonHelper.getZeroKey(primarykey);
			List<Map<String, String>> filters = new ArrayList<Map<String, String>>();
			Map<String, Object> jsonToMap = new LinkedHashMap<String, Object>();
			JsonHelper.convertJsonToMap(data, "", jsonToMap);

			for (int j = 0; j < filterentry.size(); j++) {
				DynamicObject dynamicObject = filterentry
						.get(j);
				if (!"1".equals(dynamicObject.getString("filterstatus"))) {
					continue;
				}
				Map<String, String> filter = new HashMap<String, String>(8);
				String filterleftbracket = dynamicObject
						.getString("filterleftbracket");
				String filterrightbracket = dynamicObject
						.getString("filterrightbracket");
				String field = dynamicObject.getString("filterfield");
				String filtervalue = dynamicObject.getString("filtervalue");
				String filtercondition = dynamicObject
						.getString("filtercondition");
				String filterlogic = dynamicObject.getString("filterlogic");
				filter.put("leftbracket", filterleftbracket);
				filter.put("rightbracket", filterrightbracket);
				filter.put("field", field);
				filter.put("value", filtervalue);
				filter.put("condition", filtercondition);
				filter.put("logic", filterlogic);
				filters.add(filter);
			}
			// data.toString() is parsed as JSON, so data has to print as JSON text; the JSONObject
			// that batpull returns does.
			JSONObject json = JSON.parseObject(data.toString());
			TripCommonUtil.filter(jsonToMap, filters, json);
			// The result is read back from json, not from the earlier map: json is flattened
			// again, so the key check and the returned object show what the filter left in it.
			jsonToMap = new LinkedHashMap<String, Object>();
			JsonHelper.convertJsonToMap(json, "", jsonToMap);
			JSONObject j = JsonHelper.newConvertMapToJson(jsonToMap);
			if (null == jsonToMap.get(pkey) || jsonToMap.get(pkey).toString().trim().isEmpty()) {
				tripSyncLogParam.setMessage(
						ResManager.loadKDString("商旅字段映射[%s]，响应数据过滤后，数据为空。", "AbstractPullInvoke_15", "fi-er-business", number));
				tripSyncLogParam.setStatus("A");
				return null;
			}
			return j;
		}
		// Reached only when filter rows exist but there are no mapping rows; status "B" is set,
		// yet the unfiltered data is returned.
		tripSyncLogParam
				.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置字段映射分录。", "AbstractPullInvoke_11", "fi-er-business", number));
		tripSyncLogParam.setStatus("B");
		return data;
	}

	/*
	 * 字段映射
	 */
	protected Object fieldmapping(Object data) {
		// Returns null when checkFieldmap rejects the input.
		if (!checkFieldmap(data, tripSyncLogParam, params)) {
			return null;
		}
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping
				.getDynamicObjectCollection("fieldmapentry");
		DynamicObject  dfunction = fieldmapping.getDynamicObject("function");
		String function =dfunction.getString("id");
		MainEntityType type = EntityMetadataCache.getDataEntityType(function);
		String primarykey = TripCommonUtil.getPkeyByMapsource(fieldmapentry);
		String lastkey = "";
		String pkey = JsonHelper.getZeroKey(primarykey);
		// When the key path contains "]", lastkey is the part before its last ".[", which is the
		// array path that holds the records. Example: pkey "data.[0].orderId" gives lastkey
		// "data".
		if (pkey.contains("]")) {
			lastkey = pkey.substring(0, pkey.lastIndexOf(".["));// 默认最外层
		}
		Map<String, Object> jsonToMap = new LinkedHashMap<>();
		JsonHelper.convertJsonToMap(data, "", jsonToMap);
		// Same missing-key test as in batpull, but here it sets status "B" and returns null, so no
		// objects are built.
		if (null == jsonToMap.get(pkey) || jsonToMap.get(pkey).toString().trim().isEmpty()) {
			// 主键没值
			if (checkPrimaryKeySource(fieldmapentry)) {
				logger.info("字段映射的数据内容，不含主键:{}", pkey);
				tripSyncLogParam.setMessage(
						ResManager.loadKDString("商旅字段映射[%s]，没有查询到符合条件的数据。", "AbstractPullInvoke_14", "fi-er-business", number));
				tripSyncLogParam.setStatus("B");
				return null;
			}
		}

		// Each pass of the loop builds one DynamicObject from all enabled mapping rows for the
		// current pkey. JsonHelper.getAddKey then gives the next key path, and the loop ends when
		// that is null or empty. At least one object is built unless discontinue() is true; when
		// it is true, null is returned and the objects already built are discarded.
		final List<DynamicObject> relist = new ArrayList<DynamicObject>();
		do {
			if (discontinue()) {
				return null;
			}
			DynamicObject dynamicObject = new DynamicObject(type);
			Object pkValue = "";
			for (DynamicObject fieldmap : fieldmapentry) {
				if (!"1".equals(fieldmap.getString("mapstatus"))) {
					continue;
				}
				// pkValue is carried from row to row in entry order. Rows before the primary-key
				// row see "", and rows after it, such as type "4" plugins, get the converted key
				// value.
				pkValue = buildDynamicObject(lastkey, pkey, type, jsonToMap, dynamicObject, fieldmap, pkValue);
			}
			relist.add(dynamicObject);
			pkey = JsonHelper.getAddKey(pkey, jsonToMap, JsonHelper.getPatch(pkey, ""));
		} while (null != pkey && !pkey.isEmpty());
		return relist;
	}

	/**
	 * Gets the raw value, converts it to the target property type, and sets it only when the raw
	 * value is non-null. A null raw value for a decimal target therefore leaves the property unset
	 * instead of writing ZERO. On the primary-key row the converted value becomes the new pkValue,
	 * even when it came from a null raw value; on other rows the incoming pkValue is returned.
	 */
	private Object buildDynamicObject(String lastkey, String pkey, MainEntityType type, Map<String, Object> jsonToMap, DynamicObject dynamicObject, DynamicObject fieldmap, Object pkValue) {
		String maptargetfield = fieldmap.getString("maptargetfield");
		Boolean mapprimarykey = fieldmap.getBoolean("mapprimarykey");
		Object dvalue = getDvalue(lastkey, pkey, jsonToMap, pkValue, dynamicObject, fieldmap);
		final Object v =getObjectByType(type, maptargetfield, dvalue);
		if (mapprimarykey) {
			pkValue = v;
		}
		if (null != dvalue) {
			dynamicObject.set(maptargetfield, v);
		}
		return pkValue;
	}

	/**
	 * If any of maptypeext, mapdesignext or mapsourcefieldext is non-empty, all three ext values
	 * replace the base values, including ext values that are empty. maptype then selects the
	 * source: "1" is a JSON path, "2" the mapdesign constant, "3" a formula, "4" a plugin class
	 * and "5" a remote call. Any other value yields null.
	 */
	public Object getDvalue(String lastkey, String pkey, Map<String, Object> jsonToMap, Object pkValue,  DynamicObject dynamicObject, DynamicObject fieldmap) {
		DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
		String number = fieldmapping.getString("number");
		Object dvalue = null;
		String maptype = fieldmap.getString("maptype");
		String mapdesign = fieldmap.getString("mapdesign");
		String mapsourcefield = fieldmap.getString("mapsourcefield");
		String maptargetfield = fieldmap.getString("maptargetfield");
		if ((null != fieldmap.getString("maptypeext") && !fieldmap.getString("maptypeext").isEmpty())
				|| (null != fieldmap.getString("mapdesignext") && !fieldmap.getString("mapdesignext").isEmpty())
				|| (null != fieldmap.getString("mapsourcefieldext") && !fieldmap.getString("mapsourcefieldext")
				.isEmpty())) {
			maptype = fieldmap.getString("maptypeext");
			mapdesign = fieldmap.getString("mapdesignext");
			mapsourcefield = fieldmap.getString("mapsourcefieldext");
		}
		// When pkey contains a dot, the existence test uses a narrowed map from
		// findParentAndAncestors: entries under the key's ancestor paths plus entries with no
		// bracketed segment.
		Map<String, Object> newJsonMap = jsonToMap;
		if (pkey !=null && pkey.contains(".")) {
			newJsonMap = findParentAndAncestors(jsonToMap, pkey);
		}
		switch (maptype) {
			case "1":
				// getJkey combines lastkey, pkey and the source field into the path for this
				// record. If the narrowed map lacks that exact path, findTrueValue matches by
				// segment count and last segment; otherwise the value is read from the full map.
				String field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
				if (!newJsonMap.containsKey(field)) {
					dvalue = findTrueValue(newJsonMap, field);
				} else {
					dvalue = jsonToMap.get(field);
				}

				break;
			case "2":
				dvalue = mapdesign;
				break;
			case "3":
				// Each formula variable is resolved the same way as a type "1" path.
				// Numeric-looking values become BigDecimal when the formula text contains ROUND,
				// and Integer values always do. Example: a variable that resolves to the string
				// "12.5" becomes BigDecimal 12.5 under a ROUND formula, but stays a string without
				// one.
				BOSExpression bosExpression = new BOSExpression(mapdesign);
				Set<String> vars = bosExpression.getVars();
				Map<String, Object> ctx = new HashMap<>(vars.size());
				for (String var : vars) {
					String v = JsonHelper.getJkey(lastkey, pkey, var);
					Object c = null;
					if (!newJsonMap.containsKey(v)) {
						c = findTrueValue(newJsonMap, v);
					} else {
						c = jsonToMap.get(v);
					}
					// 公式含ROUND时，将数值转换为BigDecimal
					if (mapdesign.contains("ROUND") && null != c && NumberUtils.isCreatable(c.toString()) && !c.toString().trim().isEmpty()) {
						c = new BigDecimal(c.toString());
					}
					// Integer统一转换为BigDecimal
					if (c instanceof Integer) {
						c = new BigDecimal(c.toString());
					}
					ctx.put(var, c);
				}
				dvalue = FormulaEngine.execExcelFormula(mapdesign, ctx);
				break;
			case "4":
				// A source field holding several comma-separated paths reads each value from the
				// full map and joins them with commas. Example: values 1 and null give "1,null". A
				// single path is resolved like type "1", and an empty source field leaves
				// jsonvalue as "".
				final Map<String, Object> map = new HashMap<String, Object>(8);
				Object jsonvalue = "";
				if (StringUtils.isNotEmpty(mapsourcefield)) {
					if (mapsourcefield.contains(",")) {
						String[] msfiles = mapsourcefield.split(",");
						for (int i = 0; i < msfiles.length; i++) {
							String msfile = msfiles[i];
							field = JsonHelper.getJkey(lastkey, pkey, msfile);
							if (i == 0) {
								jsonvalue = jsonToMap.get(field);
							} else {
								jsonvalue = jsonvalue + "," + jsonToMap.get(field);
							}
						}
					} else {
						field = JsonHelper.getJkey(lastkey, pkey, mapsourcefield);
						if (!newJsonMap.containsKey(field)) {
							jsonvalue = findTrueValue(newJsonMap, field);
						} else {
							jsonvalue = jsonToMap.get(field);
						}
					}
				}

				map.put("fieldmap", fieldmap);
				map.put("billfield", maptargetfield);
				map.put("jsonfield", mapsourcefield);
				map.put("jsonvalue", jsonvalue);
				map.put("pkvalue", pkValue);
				map.put("dynamicObject", dynamicObject);
				map.put("params", this.params);
				// The class named by mapdesign receives the row, target field, source value,
				// current pkValue, the object under construction and params. Any log status other
				// than "A" afterwards raises KDBizException, so a plugin has to leave the status
				// at "A" for mapping to go on.
				dvalue = TripClassUtil.invokeClass(mapdesign, maptargetfield, map, tripSyncLogParam);
				if (!tripSyncLogParam.getStatus().equals("A")) {
					throw new KDBizException(String
							.format(ResManager.loadKDString("商旅字段映射[%1$s,%2$s],查询条件-字段映射存在业务异常：%3$s", "AbstractPullInvoke_22", "fi-er-business"),
									number, maptargetfield, tripSyncLogParam.getMessage()));
				}
				break;
			case "5":
				// targetfield is the last dotted segment of mapsourcefield, and stays empty when
				// there is no dot. Example: "data.code" gives "code". The remote call's first
				// result must have success true and a non-empty data array; the first data
				// element's targetfield string becomes the value. Failures set status "B" and
				// leave dvalue null, and unlike type "4" they do not throw, so the remaining rows
				// are still mapped.
				String targetfield = "";
				if (!mapsourcefield.isEmpty()) {
					if (mapsourcefield.contains(".")) {
						String[] fields = mapsourcefield.split("\\.");
						targetfield = fields[fields.length - 1];
					}
				}
				Map<String, Object> Params = new HashMap<>();
				Object list = TripCommonUtil.invoke(fieldmapping.getDynamicObject("server").getString("number"), null, null,
						mapdesign, Params);
				if (!(list instanceof List)) {
					logger.info("商旅集成,方案返回数据异常");
					tripSyncLogParam.setMessage(
							String.format(ResManager.loadKDString("%1$s商旅字段映射按编码获取异常%2$s", "AbstractPullInvoke_21", "fi-er-business"), number,
									JSON.toJSONString(list)));
					tripSyncLogParam.setStatus("B");
					break;
				}
				List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
				Map<String, Object> result = ls.get(0);
				if (null != result && (Boolean) result.getOrDefault("success", false)) {
					Map<String, Object> re = result;
					Object success = re.get("success");
					Object dataob = re.get("data");
					if (!(success instanceof Boolean)|| null==dataob) {
						tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :result:%3$s", "AbstractPullInvoke_19", "fi-er-business"),
								number, maptargetfield, JSON.toJSONString(result)));
						tripSyncLogParam.setStatus("B");
						break;
					}
					JSONArray jsona = JSON.parseArray(JSON.toJSONString(dataob));
					if (null == jsona || jsona.isEmpty()) {
						tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :result:%3$s", "AbstractPullInvoke_19", "fi-er-business"),
								number, maptargetfield, JSON.toJSONString(result)));
						tripSyncLogParam.setStatus("B");
						break;
					}
					JSONObject json = jsona.getJSONObject(0);
					if (null != json.getString(targetfield) && !json.getString(targetfield).isEmpty()) {
						dvalue = json.getString(targetfield);
					} else {
						tripSyncLogParam.setMessage(String
								.format(ResManager.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常 :json:%3$s", "AbstractPullInvoke_18", "fi-er-business"),
										number, maptargetfield, JSON.toJSONString(json)));
						tripSyncLogParam.setStatus("B");
					}
				} else {
					tripSyncLogParam
							.setMessage(String.format(ResManager
											.loadKDString("%1$s,%2$s商旅字段映射按编码获取异常%3$s", "AbstractPullInvoke_20", "fi-er-business"), number,
									maptargetfield, JSON.toJSONString(ls)));
					tripSyncLogParam.setStatus("B");

				}
				break;
			default:
		}
		return dvalue;
	}

	/**
	 * Non-null values default to their string form. Date targets keep a Date or convert text with
	 * convertToDate, and null stays null. Basedata and long targets turn numeric text into a long,
	 * so "12.9" gives 12; anything else, including null, gives 0L. Decimal targets give a
	 * BigDecimal or ZERO. Boolean targets give "1" for "true" or "1", and "0" otherwise.
	 */
	public Object getObjectByType(MainEntityType type, String maptargetfield, Object dvalue) {
		final DynamicProperty dataTye = TripCommonUtil.getDataTye(type, maptargetfield);
		Object v = dvalue;
		if (null != dvalue) {
			v = dvalue.toString();
		}
		if (dataTye instanceof DateTimeProp) {
			if (dvalue != null) {
				if (dvalue instanceof Date) {
					v = dvalue;
				} else {
					v =TripCommonUtil.convertToDate(dvalue.toString());
				}
			} else {
				v = null;
			}
		}
		if (dataTye instanceof BasedataProp) {
			if (dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
				v =  NumberUtils.createNumber(dvalue.toString()).longValue();
			} else {
				v = 0L;
			}
		}
		if (dataTye instanceof DecimalProp) {
			if (dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
				v = new BigDecimal(dvalue.toString());
			} else {
				v = BigDecimal.ZERO;
			}
		}
		if (dataTye instanceof LongProp) {
			if (dvalue != null && NumberUtils.isCreatable(dvalue.toString())) {
				v =  NumberUtils.createNumber(dvalue.toString()).longValue();
			} else {
				v = 0L;
			}
		}
		if (dataTye instanceof BooleanProp) {
			if (dvalue != null && ("true".equals(dvalue.toString()) || "1".equals(dvalue.toString()))) {
				// 布尔值统一用1、0
				v = "1";
			} else {
				v = "0";
			}
		}
		return v;
	}

	/*
	 * 保存数据
	 */
	protected List<DynamicObject> saveInfos(Object infos) {
		// Each configuration failure returns a new empty list. All of them set status "B" except a
		// non-list input, which is only logged.
		DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
		if (null == fieldmapping) {
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07", "fi-er-business"));
			return new ArrayList<DynamicObject>();
		}
		String number = fieldmapping.getString("number");
		DynamicObjectCollection fieldmapentry = fieldmapping
				.getDynamicObjectCollection("fieldmapentry");
		if (null == fieldmapentry) {
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射“%s”，未设置字段映射分录。", "AbstractPullInvoke_11", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		DynamicObject server = fieldmapping.getDynamicObject("server");
		if (null == server) {
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。", "AbstractPullInvoke_12", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		if (!(infos instanceof java.util.List)) {
			logger.info("商旅字段映射，字段映射数据类型不匹配。",
					number);
			return new ArrayList<DynamicObject>();
		}
		DynamicObject dfunction = fieldmapping.getDynamicObject("function");
		if (null == dfunction) {
			tripSyncLogParam
					.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置星瀚对接功能。", "AbstractPullInvoke_02", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		// The function's number names the entity type that is both loaded and saved here.
		String function = dfunction.getString("number");
		String primarykey = null;
		// Collects the target fields of enabled rows. If several enabled rows are flagged as
		// primary key, the last one wins.
		Set<String> billfields = new HashSet<String>(fieldmapentry.size());
		// 准备字段
		for (DynamicObject dynamicObject : fieldmapentry) {
			if (!"1".equals(dynamicObject.getString("mapstatus"))) {
				continue;
			}
			String field = dynamicObject.getString("maptargetfield");
			Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
			if (mapprimarykey) {
				primarykey = field;
			}
			// 收集映射的目标字段
			billfields.add(field);
		}
		if (null == primarykey) {
			tripSyncLogParam
					.setMessage(ResManager.loadKDString("商旅字段映射[%s]，未设置主键。", "AbstractPullInvoke_01", "fi-er-business", number));
			tripSyncLogParam.setStatus("B");
			return new ArrayList<DynamicObject>();
		}
		List<DynamicObject> list = (List) infos;
		if (list.isEmpty()) {
			logger.info("商旅字段映射{}，字段映射数据为空。", number);
			return new ArrayList<DynamicObject>();
		}
		Set<String> keys = new HashSet<String>(list.size());
		// Removes later objects whose key repeats an earlier one, through the iterator, so the
		// caller's list is changed as well. Objects with a null or blank key are never added to
		// keys, so all of them stay.
		for (Iterator<DynamicObject> iterator = list.iterator(); iterator.hasNext(); ) {
			DynamicObject dynamicObject = iterator.next();
			if (keys.contains(dynamicObject.getString(primarykey))) {
				iterator.remove();
			} else {
				String key = dynamicObject.getString(primarykey);
				if (null == key || key.trim().isEmpty()) {
					continue;
				}
				keys.add(key);
			}
		}
		// The billno written to the log is the set of kept keys joined by commas, in HashSet
		// order.
		tripSyncLogParam.setBillno(StringUtils.join(keys, ","));
		final MainEntityType type = EntityMetadataCache.getDataEntityType(function);
		String tableName = type.getAlias();
		// One id is reserved per remaining object, but ids[i] is used only when object i becomes a
		// new record.
		long[] ids = DBServiceHelper.genLongIds(tableName, list.size());
		// Loads the existing records whose key is among the incoming keys. If the database has two
		// records with one key, the merge function keeps the first.
		final DynamicObject[] dy = ErOrm.load(function,
				new QFilter[]{new QFilter(primarykey, "in", keys)});
		Map<String, DynamicObject> exsitDynamicObjectMap = null;
		if (dy != null && dy.length != 0) {
			String finalPrimarykey = primarykey;
			exsitDynamicObjectMap = Arrays.stream(dy)
					.collect(Collectors.toMap(v -> v.getString(finalPrimarykey), Function.identity(), (o1, o2) -> o1));
		}
		List<DynamicObject> saves = new ArrayList<DynamicObject>(list.size());
		for (int i = 0; i < list.size(); i++) {
			DynamicObject dynamicObject = list.get(i);
			// An object becomes a new record with a fresh id when nothing matched or either key is
			// null. Otherwise, when isComfirmUpdate is true, its enabled target fields are copied
			// onto the loaded record. Fields in NotCopyField, properties the record lacks and null
			// incoming values are skipped. When isComfirmUpdate is false, the object is neither
			// saved nor returned.
			if (null == exsitDynamicObjectMap || exsitDynamicObjectMap.isEmpty()) {
				dynamicObject.set("id", ids[i]);
				saves.add(dynamicObject);
				continue;
			}
			DynamicObject exsitDynamicObject = exsitDynamicObjectMap.get(dynamicObject.getString(primarykey));
			if (null == exsitDynamicObject || null == exsitDynamicObject.getString(primarykey) || null == dynamicObject
					.getString(primarykey)) {
				dynamicObject.set("id", ids[i]);
				saves.add(dynamicObject);
				continue;
			}
			if (isComfirmUpdate(exsitDynamicObject)) {
				for (String propertyName : billfields) {
					// 不复制的字段,跳过
					if (TripCommonUtil.NotCopyField.contains(propertyName)) {
						continue;
					}
					if (!exsitDynamicObject.containsProperty(propertyName)) {
						// 文档里面并不一定都用上了
						continue;
					}
					if (null == dynamicObject.get(propertyName)) {
						continue;
					}
					// A basedata value is written to both the property and its "_id" companion.
					// For other names ending in "_id", the value is read from the name without
					// that suffix; for example "currency_id" copies the incoming "currency".
					if (exsitDynamicObject.getDataEntityType().getProperties().get(propertyName) instanceof BasedataProp) {
						exsitDynamicObject.set(propertyName, dynamicObject.get(propertyName));
						exsitDynamicObject.set((propertyName + "_id"), dynamicObject.get(propertyName));
					} else {
						exsitDynamicObject.set(propertyName, dynamicObject.get(propertyName.endsWith("_id")
								? propertyName.replace("_id", "") : propertyName));
					}
				}
				saves.add(exsitDynamicObject);
			}
		}
		if (!saves.isEmpty()) {
			// All objects are saved in one call inside TX.required. If the save fails, the
			// transaction is marked for rollback and the exception is rethrown wrapped in
			// RuntimeException, which the outer catch wraps again. The returned list holds new
			// objects and updated loaded records.
			try (TXHandle ts = TX.required()) {
				try {
					SaveServiceHelper.save(saves.toArray(new DynamicObject[]{}));
				} catch (Exception e) {
					ts.markRollback();
					throw new RuntimeException(e);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return saves;

	}

	/**
	 * Returns true here; an override that returns false makes saveInfos skip every incoming object
	 * that matched an existing record.
	 */
	public boolean isComfirmUpdate(DynamicObject object) {
		return true;
	}

	/**
	 * @param flattenedMap 所有的映射字段 根据jsonTree树生成的映射字段
	 * @param searchKey 每次需要处理的映射字段
	 */
	private static Map<String, Object> findParentAndAncestors(Map<String, Object> flattenedMap,
			String searchKey) {
		// The result starts empty. It stays empty for a key whose only numeric segment is its last
		// one, and then every type "1" lookup falls through to findTrueValue and returns null.
		Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
		findAncestorsAndSiblings(flattenedMap, searchKey, result);
		return result;
	}

	/**
	 * Counts the path segments that are numbers, bare or in brackets. It stops when exactly one
	 * exists and it is the last segment. Otherwise it collects keys under the parent path, plus
	 * keys with no bracketed segment, then recurses on the parent. For "a.[0].b" it collects "a.[0]"
	 * and every key under it, and stops at "a.[0]".
	 */
	private static void findAncestorsAndSiblings(Map<String, Object> flattenedMap, String searchKey,
			Map<String, Object> result) {
		int lastDotIndex = searchKey.lastIndexOf(".");
		String[] split = searchKey.split("\\.");
		int count = 0;
		for (String s : split) {
			if (s.startsWith("[") && s.endsWith("]")) { // 去掉[]方便判断是否为数字
				s = s.replace("[", "").replace("]", "");
			}
			if (org.apache.commons.lang.math.NumberUtils.isNumber(s)) {
				count++;
			}
		}
		String end = split[split.length - 1];
		if (end.startsWith("[") && end.endsWith("]")) { // 去掉[]方便判断是否为数字
			end = end.replace("[", "").replace("]", "");
		}
		// 如果字段最后一个是数字, 并且只有一个, 则不需要处理
		if (count == 1 && org.apache.commons.lang.math.NumberUtils.isNumber(end)) {
			return;
		}
		// A key without a dot collects nothing. Example: "a.[0].items.[1].b" collects under
		// "a.[0].items.[1]", then under "a.[0].items", which brings in every items element such as
		// "a.[0].items.[0].b", then under "a.[0]", and stops there.
		if (lastDotIndex != -1) {
			String parentKey = searchKey.substring(0, lastDotIndex);
			for (Map.Entry<String, Object> entry : flattenedMap.entrySet()) {
				String currentKey = entry.getKey();
				// 收集父级路径下的所有字段
				if (!result.containsKey(currentKey) && (currentKey.equals(parentKey) || currentKey.startsWith(parentKey + "."))) {
					result.put(currentKey, entry.getValue());
				}
				// 不含任何数组层级标识的字段也需要处理, 例：ENTRY_8.COUNTRY_2.countryname
				if (!result.containsKey(currentKey) && !isContainsLevel(currentKey)) {
					result.put(currentKey, entry.getValue());
				}
			}
			// 递归向上查找所有祖先节点及其相邻节点
			findAncestorsAndSiblings(flattenedMap, parentKey, result);
		}
	}

	/**
	 * Returns true when any dot-separated segment is wrapped in brackets, as in "a.[2].b"; a null
	 * or empty key gives false.
	 */
	private static boolean isContainsLevel(String currentKey) {
		if (StringUtils.isEmpty(currentKey)) return Boolean.FALSE;
		String[] split = currentKey.split("\\.");
		if (split.length > 0) {
			for (String s : split) {
				if (s.startsWith("[") && s.endsWith("]")) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns the first entry, in the map's iteration order, that has the same number of segments
	 * and the same last segment as field; the middle segments are not compared. Example: field
	 * "a.[1].name" matches an entry "a.[0].name" if that comes first. Returns null for an empty
	 * field or when nothing matches.
	 */
	private Object findTrueValue(Map<String, Object> newJsonMap, String field) {
		if (StringUtils.isEmpty(field)) return null;
		String[] split = field.split("\\.");
		int length = split.length;
		if (length > 0) {
			String endStr = split[length-1];
			Set<Map.Entry<String, Object>> entries = newJsonMap.entrySet();
			for (Map.Entry<String, Object> entry: entries) {
				String key = entry.getKey();
				String[] mapKey = key.split("\\.");
				int newLen = mapKey.length;
				if (newLen == length) {
					if (mapKey[newLen -1 ].equals(endStr)) {
						return entry.getValue();
					}
				}
			}
		}
		return null;
	}
}

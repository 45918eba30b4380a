/*
 * Answers a GPT action that lists up to ten of the current user's bills of one entity type, along
 * with their workflow progress. The JSON "query_param" names the entity, and each of its other
 * non-empty keys becomes a QFilter: "like" for description, "in" for comma-separated bill numbers,
 * equality or an inclusive range for date and time keys through setDateFilter, and plain equality
 * otherwise. An applier-or-creator filter for the current user is always added. The loaded bills
 * are first keyed by id to batch the workflow lookup, then re-keyed by bill number and serialized
 * under "process_msg". An empty result or any exception comes back under "errorMsg" instead.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class CosmicGetBillProcessAciton implements IGPTAction {
	private static final Log logger = LogFactory.getLog(CosmicGetBillProcessAciton.class);
	/**
	 * The only action name invokeAction handles; any other name gets an empty map back.
	 */
	private static final String GetBillProcessAciton = "getBillProcessAciton";



	 public  Map<String, String> invokeAction(String action, Map<String, String> params) {
		 logger.info("getBillProcessAciton action:{},params:{}",action,params);
		 Map<String, String> result = new HashMap<String, String>(16);
		 if (GetBillProcessAciton.equals(action)) {
			 try{
				 JSONObject queryParam = JSONObject.parseObject(params.get("query_param"));
				 String entity = queryParam.getString("entity");
				 if (StringUtils.isEmpty(entity)) {
					 result.put("errorMsg", ResManager.loadKDString("请指明单据类型：例如出差申请单。", "ER-P-433004", "fi-er-business"));
					 return result;
				 }
				 List<QFilter> qFilters = new ArrayList(10);
				// 权限过滤，只能查询自己或自己提交的单据信息（即单据上的申请人或提交人是自己,查询条件中的申请人会被忽略）
				 long currUserId = RequestContext.get().getCurrUserId();
				 // The applier and creator checks sit in one filter, so the OR stays grouped and
				 // sits beside the user's own conditions rather than replacing them.
				 qFilters.add(new QFilter("applier","=",currUserId).or("creator","=",currUserId));
				 // Only a full "yyyy-MM-dd HH:mm:ss" value matches; a date-only value fails the
				 // match and falls through to a plain equality filter.
				 String timePattern = "(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})";
				 Pattern  pattern =  Pattern.compile(timePattern);
				 queryParam.forEach((k,v)->{
					 if(ObjectUtils.isEmpty(v)){
						 return;
					 }
					 // entity picks the table rather than a column, and applier is dropped because
					 // the user filter above already fixes whose bills are seen.
					 if("entity".equals(k)||"applier".equals(k)){
						 return;
					 }
					 //直接使用like
					 if("description".equals(k)){
						 qFilters.add(new QFilter(k,"like","%"+ v+"%"));
					 }else if("billno".equals(k)) {
						 // 单据编号可以是多个，以,分割字符串
						 qFilters.add(new QFilter(k,"in",((String) v).split(",")));
					 }else if((k.endsWith("date")||k.endsWith("time"))&& pattern.matcher(v.toString()).matches()){
						 //处理 日期 时间过滤条件
						 setDateFilter(k,v.toString(),queryParam.getString(k+"End"),qFilters);
					 }else if ((k.endsWith("dateEnd")||k.endsWith("timeEnd"))&& pattern.matcher(v.toString()).matches()) {
						 // 结束日期 时间已随对应的开始条件处理
					 }else{
						 qFilters.add(new QFilter(k,"=",v));
					 }
				});
				 logger.info("getBillProcessAciton filter:{}",qFilters);
				 // Only five fields are read, newest-created first, and at most 10 rows come back.
				 DynamicObject[] bills = BusinessDataServiceHelper.load(entity,"id,billno,billstatus,bizdate,description", qFilters.toArray(new QFilter[0]), "createtime desc",10);
				 if (bills != null && bills.length >= 1) {
					 Map<String, Map<String, Object>> billInfos = new HashMap<>(bills.length);
					 for(DynamicObject bill:bills){
						 Map<String, Object> info = new HashMap<>(6);
						 info.put("billno",bill.getString("billno"));
						 info.put("billstatus", ErBillStatusEnum.getEnum(bill.getString("billstatus")).getValue());
						 // 有些单据是没有 description 字段
						 if(bill.getDataEntityType().getProperties().get("description")!=null){
							 info.put("description",bill.getString("description"));
						 }
						 //有些单据是没有 bizdate 字段
						 if(bill.getDataEntityType().getProperties().get("bizdate")!=null){
							 info.put("bizdate",bill.getString("bizdate"));
						 }
						 // 单据信息
						 billInfos.put(Long.valueOf(bill.getLong("id")).toString(), info);
					 }
					 //批量获取单据工作流信息
					 Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(billInfos.keySet().toArray(new String[0]));
					 billInfos.forEach((k,v)-> {
						 List<BizProcessStatus> biz = bizProcessStatus.get(k);
						 // A bill with no workflow entries simply has no processInfo key.
						 if (CollectionUtils.isNotEmpty(biz)) {
							 List<Map<String,String>> oneBillProcessMsg = new ArrayList<>(v.size());
							 for (BizProcessStatus process : biz) {
								 Map<String, String>  map = new HashMap<>(5);
								 map.put("participantName",process.getParticipantName());
								 map.put("currentNodeName",process.getCurrentNodeName());
								 oneBillProcessMsg.add(map);
							 }
							 v.put("processInfo",oneBillProcessMsg);
						 }
					 });
					 // Re-keyed by bill number so the caller sees numbers it knows; ids do not
					 // appear in the output.
					 Map<String, Map<String, Object>>	process_msg = billInfos.entrySet().stream().collect(Collectors.toMap(b -> (String) b.getValue().get("billno"), Map.Entry::getValue));
					 logger.info("getBillProcessAciton process_msg:{}",process_msg);
					 result.put("process_msg",  SerializationUtils.toJsonString(process_msg));
					 return result;
				 } else {
					 result.put("errorMsg", ResManager.loadKDString("没有查询到有效单据信息。", "ER-P-161345", "fi-er-business"));
					 return result;
				 }
			 } catch (Exception e) {
				 logger.error("errorMsg", e);
				 result.put("errorMsg", e.getMessage());
				 return result;
			 }
		 }
		 return result;
	 }


	/**
	 * With no start value nothing is added; with a start but no end it is an exact match on the
	 * converted instant; with both it is an inclusive start-to-end range.
	 */
	public void setDateFilter(String field,String start,String end,List<QFilter> qFilters){
		if(StringUtils.isEmpty(start)){
			return ;
		}
		if(StringUtils.isEmpty(end)){
			qFilters.add(new QFilter(field,"=", TripCommonUtil.convertToDate(start)));
		}else{
			qFilters.add(new QFilter(field,">=", TripCommonUtil.convertToDate(start)).and(new QFilter(field,"<=",TripCommonUtil.convertToDate(end))));
		}
	}
}

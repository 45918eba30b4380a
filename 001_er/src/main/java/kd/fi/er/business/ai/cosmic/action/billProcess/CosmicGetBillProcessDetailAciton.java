/*
 * Answers a GPT action that returns one bill's status and its full workflow record list. Both
 * entity and billno must be present in "query_param", and the bill must also have the current user
 * as applier or creator. The bill is loaded with loadSingle, its id is passed to
 * WorkflowServiceHelper.getProcessWindowRecords, and the combined map is serialized under
 * "detail_msg". A missing argument, an unmatched bill or any exception is reported under
 * "errorMsg".
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class CosmicGetBillProcessDetailAciton implements IGPTAction {
	private static final Log logger = LogFactory.getLog(CosmicGetBillProcessDetailAciton.class);
	private static final String GetBillProcessDetailAciton = "getBillProcessDetailAciton";

	 public  Map<String, String> invokeAction(String action, Map<String, String> params) {
		 logger.info("getBillProcessDetailAciton action:{},params:{}",action,params);
		 Map<String, String> result = new HashMap<String, String>(16);
		 if (GetBillProcessDetailAciton.equals(action)) {
			 try{
				 JSONObject queryParam = JSONObject.parseObject(params.get("query_param"));
				 String entity = queryParam.getString("entity");
				 if (StringUtils.isEmpty(entity)) {
					 result.put("errorMsg", ResManager.loadKDString("请指明单据类型：例如出差申请单。", "ER-P-433004", "fi-er-business"));
					 return result;
				 }
				 String billno = queryParam.getString("billno");
				 if (StringUtils.isEmpty(billno)) {
					 result.put("errorMsg", ResManager.loadKDString("请指明单据编号。", "ER-P-300626", "fi-er-business"));
					 return result;
				 }
				 List<QFilter> qFilters = new ArrayList(10);
				 // Unlike the list action, the bill number here is matched exactly, with no comma
				 // splitting.
				 qFilters.add(new QFilter("billno", "=", billno));

				 // 权限过滤，只能查询自己或自己提交的单据信息（即单据上的申请人或提交人是自己）
				 long currUserId = RequestContext.get().getCurrUserId();
				 qFilters.add(new QFilter("applier","=",currUserId).or("creator","=",currUserId));
				 logger.info("getBillProcessAciton filter:{}",qFilters);
				 // loadSingle returns null when nothing passes both filters, which leads to the
				 // "no valid bill" message below.
				 DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity,"id,billno,billstatus,bizdate", qFilters.toArray(new QFilter[0]));
				 if (bill != null ) {
					 Map<String, Object> detail_msg = new HashMap<>(4);
					 detail_msg.put("billno",bill.getString("billno"));
					 detail_msg.put("billstatus", ErBillStatusEnum.getEnum(bill.getString("billstatus")).getValue());
					 //有些单据是没有 bizdate 字段
					 if(!"er_accountchangebill".equals(entity)){
						 detail_msg.put("bizdate",bill.getString("bizdate"));
					 }

					 // 单据流程信息
					 String id = Long.valueOf(bill.getLong("id")).toString();
					 // The workflow records are fetched by the bill id as a string and embedded
					 // unchanged in the response.
					 List<Map<String, Object>> processDetail = WorkflowServiceHelper.getProcessWindowRecords(id);

					 detail_msg.put("processDetail",processDetail);
					 logger.info("getBillProcessDetailAciton processDetail:{}",processDetail);
					 result.put("detail_msg",  SerializationUtils.toJsonString(detail_msg));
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

}

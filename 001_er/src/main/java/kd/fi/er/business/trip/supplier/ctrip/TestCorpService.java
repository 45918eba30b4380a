/*
 * Form plugin that turns button clicks into manual runs of travel-supplier integration jobs. These
 * jobs push a trip request bill to a supplier, pull orders, settlements and supplementary data by
 * date range, import order or settlement JSON from a server-side file path, and push selected
 * users or reimbursement settings. Each click reads its inputs from form fields and packs them
 * into a string parameter map. That map goes either to an ITripService obtained from
 * TripServiceFactory by key, or to a new invoke object through setParams and then execute. Helper
 * methods post to HTTP endpoints for order-ID lists and user records, static Calendar helpers
 * format month boundary dates, and outcomes and caught exceptions are shown through the view's
 * message or notification calls.
 */
package kd.fi.er.business.trip.supplier.ctrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.service.DataServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderUpdateInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripUserInvoke;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripUserSyncReimburseLevelInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.UpgradeReimburseSetting;
import kd.fi.er.business.trip.supplier.travelno1.invoke.checking.TTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.order.TTripOrderInvoke;
import kd.fi.er.business.trip.supplier.zte.invoke.ETripCheckingInvoke;
import kd.fi.er.business.trip.supplier.zte.invoke.ETripOrderInvoke;
import kd.fi.er.business.trip.task.ctrip.CTripGetInvoiceDetailTask;

import org.apache.commons.io.FileUtils;

public class TestCorpService extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(TestCorpService.class);
	
	/**
	 * Registers click handling for the buttons whose keys are listed below; the super call keeps
	 * the base plugin's own listeners.
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		
		// Each of these 22 keys has a matching case in click. A key registered here without a case
		// reaches the default branch and does nothing, and a case whose key is missing here never
		// fires.
		this.addClickListeners("pushpeople", "pushbill", "getorder", "getorderdata","getcheckingdata","saveorderjson","savecheckingjson","saveorderupdatejson"
				,"zsaveorderjson","zpushbill","zsavecheckingjson","btnttriporder","btnttripimage","tpushbill","getextorder","getcheckorderbybatch","tsaveorderjson","tsavecheckingjson","ttripuserinvoketemp","upgradereimburseset","upgradereimbursesetting","getinvoicedetail");
	}

	/**
	 * Dispatches on the clicked control's key; every branch is independent and ends the call after
	 * showing its own result or error.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Control source = (Control) evt.getSource();
		// The key must match both the registered key and a case label exactly, letter case
		// included.
		String name = source.getKey();
		
		// A new formatter is made on each click, so no SimpleDateFormat state is shared between
		// requests; the date-range branches use it to turn Date field values into yyyy-MM-dd
		// strings.
		SimpleDateFormat simple=new SimpleDateFormat("yyyy-MM-dd");
		
		switch (name) {
			case "zpushbill":
				// This branch uses the same lookup-then-push pattern as pushbill and tpushbill. It
				// finds the trip request bill by bill number, stops with a notification if no bill
				// is found, and otherwise passes the bill's primary key to synReqbillToTrip with
				// the second argument "1".
				String zbillno = (String) getModel().getValue("zbillno");
	
				DynamicObject zereqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "id",
						new QFilter[] { new QFilter("billno", "=", zbillno) });
				if (zereqbill == null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("出差申请单不存在。", "TestCorpService_4", "fi-er-business", new Object[0]));
	
					// return rather than break, but nothing follows the switch, so the effect is
					// the same.
					return;
				}
	
				ITripService zetripService = TripServiceFactory.getTripService("ETripService");
				
				zetripService.synReqbillToTrip(zereqbill.getPkValue(), "1");
	
				this.getView().showSuccessNotification(ResManager.loadKDString("申请单推送中兴完成。", "TestCorpService_5", "fi-er-business", new Object[0]));
				
				break;
			case "zsaveorderjson":
				String zorderpath = (String) getModel().getValue("zorderpath");
				
				try {
					// readFileToString without a charset decodes with the platform default, unlike
					// tsaveorderjson and tsavecheckingjson, which force GBK.
					String data = FileUtils.readFileToString(new File(zorderpath));
					
					JSONObject zjsonArray = JSONObject.parseObject(data);
					
					// The parsed JSON object itself becomes the parameter map, so the file's
					// top-level keys are the invoke's parameters; the other save branches instead
					// wrap the raw text under the key jsondata.
					Map<String, String> params = (Map) zjsonArray;
					
					ETripOrderInvoke zorderinvoke = new ETripOrderInvoke();
					zorderinvoke.setParams(params);
					zorderinvoke.execute();
				
					this.getView().showMessage(ResManager.loadKDString("订单数据保存成功。", "TestCorpService_6", "fi-er-business", new Object[0]));
					
				} catch (IOException | TripException e) {

					e.printStackTrace();
					this.getView().showMessage(e.toString());
				}
				
				break;
			case "zsavecheckingjson":
				// This reads the same zorderpath field as zsaveorderjson, so one path field serves
				// both the order import and the settlement import.
				String zcorderpath = (String) getModel().getValue("zorderpath");
				
				this.getView().showMessage(String.format(ResManager.loadKDString("文件路径为：%s", "TestCorpService_7", "fi-er-business", new Object[0]), zcorderpath));
				
				try {
					String data = FileUtils.readFileToString(new File(zcorderpath));
					
					JSONObject zjsonArray = JSONObject.parseObject(data);
					
					Map<String, String> params = (Map) zjsonArray;
					
					ETripCheckingInvoke zcheckinginvoke = new ETripCheckingInvoke();
					zcheckinginvoke.setParams(params);
					zcheckinginvoke.execute();
				
					this.getView().showMessage(ResManager.loadKDString("结算单数据保存成功。", "TestCorpService_8", "fi-er-business", new Object[0]));
					
				} catch (IOException | TripException e) {

					e.printStackTrace();
					this.getView().showMessage(e.toString());
				}
				
				
				break;
			case "pushpeople":
				
					// userids holds the selected user records. Each entry's primary key is
					// collected with a Long cast, so the cast relies on the key being a Long.
					DynamicObjectCollection ids=(DynamicObjectCollection)this.getModel().getValue("userids");
					
					List<Long> userIds=new ArrayList<Long>();
					for(DynamicObject ob:ids) {
						userIds.add((Long)ob.getPkValue());
					}
					// Loads user models for the ids and converts each to a JSON body. They are
					// then posted one by one through batPushProcess, and its return code is
					// ignored here.
					Set<UserModel> userModelSet = DataServiceHelper.getUsers(userIds);
									
					CTripUserInvoke userInvoke=new CTripUserInvoke();
					Set<JSONObject> object=userInvoke.convert(userModelSet);
					batPushProcess(object);
					// The count shown is the number of user models loaded, not the number accepted
					// remotely; per-user failures are only logged.
					this.getView().showMessage(String.format(ResManager.loadKDString("数据同步成功。同步数量：%1$s。", "TestCorpService_0", "fi-er-business", new Object[0]), userModelSet.size()));					
					break;
					
			case "ttripuserinvoketemp":
				
				TTripUserSyncReimburseLevelInvoke tTripUserInvokeTemp = new TTripUserSyncReimburseLevelInvoke();
				
				tTripUserInvokeTemp.execute();
				
				this.getView().showMessage(ResManager.loadKDString("数据同步成功。", "TestCorpService_15", "fi-er-business", new Object[0]));	
				break;
				
			case "upgradereimbursesetting":
				UpgradeReimburseSetting upgradeReimburseSetting = new UpgradeReimburseSetting();
				// Runs synchronously on the request thread with the argument false. The
				// upgradereimburseset branch runs the same step with true on a background thread,
				// followed by the level sync.
				upgradeReimburseSetting.executeSq(false);
				this.getView().showMessage(ResManager.loadKDString("数据同步成功。", "TestCorpService_15", "fi-er-business", new Object[0]));
				break;
		
				
			case "upgradereimburseset":
				// The work goes to ThreadService together with the current RequestContext, so the
				// background thread runs under the caller's context. The two steps run in this
				// order inside one task.
				ThreadService.execute(new Runnable() {
					@Override
					public void run() {
						new UpgradeReimburseSetting().executeSq(true);
						new TTripUserSyncReimburseLevelInvoke().execute();
					}
				}, TaskType.ER_TRIP_TASK, RequestContext.get());
				// This message is shown as soon as the task is submitted, before the background
				// work finishes, so it says nothing about the work's outcome.
				this.getView().showMessage(ResManager.loadKDString("数据同步成功。", "TestCorpService_15", "fi-er-business", new Object[0]));	
				break;
				
				
			case "pushbill":
				
					String billno=(String)this.getModel().getValue("billno");
				
					DynamicObject creqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", "=", billno)});
				
					if (creqbill == null) {
						this.getView().showSuccessNotification(ResManager.loadKDString("出差申请单不存在。", "TestCorpService_4", "fi-er-business", new Object[0]));
					
						return;
					}
				
					// Uses the same bill lookup as zpushbill, but resolves the service through a
					// different factory key.
					ITripService cTripService = TripServiceFactory.getTripService("DiDiTripService");
					cTripService.synReqbillToTrip(creqbill.getPkValue(), "1");
					this.getView().showSuccessNotification(ResManager.loadKDString("申请单推送完成。", "TestCorpService_1", "fi-er-business", new Object[0]));
					break;
	
				
			case "getorder":    		   //根据单号获取订单数据接口测试
					
					String orderid=(String)getModel().getValue("orderid");
					// getOrder catches its own exceptions and shows them, so the success message
					// below still runs after a failed fetch.
					getOrder(orderid);
					
					this.getView().showMessage(ResManager.loadKDString("数据保存成功。", "TestCorpService_2", "fi-er-business", new Object[0]));

					break;
					
			case "getorderdata":     	   //按照条件获取订单信息
				
					// A null start or end date makes format throw. The yyyy-MM-dd strings produced
					// here are later widened to whole days by queryOrderIdList.
					String srartdate=simple.format((Date)getModel().getValue("startdate"));
					String enddate=simple.format((Date)getModel().getValue("enddate"));
					String operationtype=(String)getModel().getValue("operationtype");
					
	
					// Each operation type maps to one search type: PLANE to 1, HOTEL to 2, CAR to
					// 5. Any other value fetches nothing, yet the success message below is still
					// shown.
					if("PLANE".equals(operationtype)) {
						int[] pordertype= {1};   	
						getOrderDataByTimeZone(srartdate,enddate,pordertype);
					} 	
					
					if("HOTEL".equals(operationtype)) {
						int[] pordertype= {2}; 	
						getOrderDataByTimeZone(srartdate,enddate,pordertype);
					} 
					
					if("CAR".equals(operationtype)) {
						int[] pordertype= {5}; 	
						getOrderDataByTimeZone(srartdate,enddate,pordertype);
					} 
					
					
					
					this.getView().showMessage(ResManager.loadKDString("数据保存成功。", "TestCorpService_2", "fi-er-business", new Object[0]));
	
					break;
					
			case "getcheckingdata":	     //按照条件获取对账单
	
				
					String srartdate1=simple.format((Date)getModel().getValue("startdate"));
					String enddate1=simple.format((Date)getModel().getValue("enddate"));
					String operationtype1=(String)getModel().getValue("operationtype");
	
	
					// The settlement query is keyed by DateFrom, DateTo and businessType;
					// operationtype is passed through as the business type unchanged.
					Map<String, String> paramsChecking = new HashMap<>();
					paramsChecking.put("DateFrom", srartdate1);
					paramsChecking.put("DateTo", enddate1);
					paramsChecking.put("businessType", operationtype1);
		
					ITripService tripService = TripServiceFactory.getTripService("CTripService");
		
					try {
						tripService.synSettlementsFromTrip(paramsChecking);
			
					} catch(Exception e) {
						logger.error("商旅集成,携程结算单,获取对账单异常:" + e);
						this.getView().showMessage(e.toString());
						// break inside the catch skips the success message, so only the error is
						// shown.
						break;
			
					}
					
					this.getView().showMessage(ResManager.loadKDString("数据保存成功。", "TestCorpService_2", "fi-er-business", new Object[0]));
	
					break;
					
			case "getextorder":	     //按照条件获取携程补充数据
	
				try {
					ITripService tripService1 = TripServiceFactory.getTripService("CTripService");
				
					Map<String, String> paramsext = new HashMap<>();
					
					String dateFrom=simple.format((Date)getModel().getValue("startdate"));
					String dateTo=simple.format((Date)getModel().getValue("enddate"));
					String operationtype2=(String)getModel().getValue("operationtype");
					
					paramsext.put("DateFrom", dateFrom);
					paramsext.put("DateTo", dateTo);
					paramsext.put("businessType", operationtype2);
					
					logger.info("商旅集成,获取携程补充数据测试-" + JSONArray.toJSONString(paramsext));
					// Takes the same date-range parameters as getcheckingdata, logged as JSON
					// before the call. Any exception from the factory lookup, the field reads or
					// the call lands in the catch, which breaks before the success message.
					tripService1.getOrderUpdateFromTripSettel(paramsext);
				
				} catch (Exception e) {
					e.printStackTrace();
					this.getView().showMessage(e.toString());
					break;
				}
				
				this.getView().showMessage(ResManager.loadKDString("数据保存成功。", "TestCorpService_2", "fi-er-business", new Object[0]));
				break;
					
			case "saveorderjson":	     //保存携程订单数据	
				String orderpath=(String)getModel().getValue("orderpath");
					
				this.getView().showMessage(String.format(ResManager.loadKDString("文件路径为：%s", "TestCorpService_7", "fi-er-business", new Object[0]), orderpath));
					
				try {
				
					String data = FileUtils.readFileToString(new File(orderpath));
					// The raw file text goes under jsondata for CTripOrderInvoke to handle.
					// IOException covers a missing or unreadable path; TripException comes from
					// the invoke.
					Map<String, String> params = new HashMap<>();
					params.put("jsondata", data);
				
					AbstractOrderInvoke orderinvoke = new CTripOrderInvoke();
					orderinvoke.setParams(params);
					orderinvoke.execute();
					this.getView().showMessage(ResManager.loadKDString("携程订单数据保存成功。", "TestCorpService_9", "fi-er-business", new Object[0]));
				} catch (IOException e) {
		        e.printStackTrace();
					this.getView().showMessage(e.toString());
				} catch (TripException e) {
					e.printStackTrace();
					this.getView().showMessage(e.toString());
				}	
	
				break;
				
			case "savecheckingjson":	     //保存携程结算单
				
				String orderpath1=(String)getModel().getValue("orderpath");
				// The path comes from orderpath, but the business type comes from operationtype2,
				// a different field from the operationtype read by the query branches.
				String operationtype2=(String)getModel().getValue("operationtype2");
					
				this.getView().showMessage(String.format(ResManager.loadKDString("文件路径为：%s", "TestCorpService_7", "fi-er-business", new Object[0]), orderpath1));
					
				try {
						
						String data = FileUtils.readFileToString(new File(orderpath1));
						Map<String, String> params = new HashMap<>();
						params.put("jsondata", data);
						params.put("businessType", operationtype2);
					
						AbstractCheckingInvoke chenkinginvoke = new CTripCheckingInvoke();
						chenkinginvoke.setParams(params);
						chenkinginvoke.execute();
						this.getView().showMessage(ResManager.loadKDString("携程结算单数据保存成功。", "TestCorpService_10", "fi-er-business", new Object[0]));
				} catch (IOException e) {
			        e.printStackTrace();
					this.getView().showMessage(e.toString());
				} catch (TripException e) {
					e.printStackTrace();
					this.getView().showMessage(e.toString());
				}	
				break;
				
			case "saveorderupdatejson":	     //保存携程订单更新数据
					
				String orderpath2=(String)getModel().getValue("orderpath");
				// Uses the same field pair and parameter shape as savecheckingjson, but a
				// different invoke class.
				String operationtype3=(String)getModel().getValue("operationtype2");
						
				this.getView().showMessage(String.format(ResManager.loadKDString("文件路径为：%s", "TestCorpService_7", "fi-er-business", new Object[0]), orderpath2));
						
				try {
							
							String data = FileUtils.readFileToString(new File(orderpath2));
							Map<String, String> params = new HashMap<>();
							params.put("jsondata", data);
							params.put("businessType", operationtype3);
						
							CTripOrderUpdateInvoke chenkinginvoke = new CTripOrderUpdateInvoke();
							chenkinginvoke.setParams(params);
							chenkinginvoke.execute();
							this.getView().showMessage(ResManager.loadKDString("携程结算单数据保存成功。", "TestCorpService_10", "fi-er-business", new Object[0]));
					} catch (IOException e) {
							e.printStackTrace();
						this.getView().showMessage(e.toString());
					} catch (TripException e) {
						e.printStackTrace();
						this.getView().showMessage(e.toString());
					}	
					break;
					
			case "getinvoicedetail": //携程获取订单的发票数据
				                     //获取携程发票详情task
				
				CTripGetInvoiceDetailTask.executeTask();
				this.getView().showMessage(ResManager.loadKDString("已触发获取发票详情task", "TestCorpService_3", "fi-er-business", new Object[0]));
				
				break;
				
			case "getcheckorderbybatch":
				// The static call receives only the business type read from operationtype1; no
				// dates are read in this branch.
				String businessType=(String) getModel().getValue("operationtype1");
				
				
				CorpSync.getCheckingBillByBatchNo(businessType);
				
				this.getView().showSuccessNotification(ResManager.loadKDString("获取结算数据结束。", "TestCorpService_11", "fi-er-business", new Object[0]));
				break;
			
			case "tpushbill":	     	
				
				String tbillno=(String)this.getModel().getValue("tbillno");
				
				DynamicObject treqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "id", 
						new QFilter[]{new QFilter("billno", "=", tbillno)});
				
				if (treqbill == null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("出差申请单不存在。", "TestCorpService_4", "fi-er-business", new Object[0]));
					
					return;
				}
				
				ITripService tTripService = TripServiceFactory.getTripService("TTripService");
				tTripService.synReqbillToTrip(treqbill.getPkValue(), "1");
				
				this.getView().showSuccessNotification(ResManager.loadKDString("申请单推送差旅壹号完成。", "TestCorpService_12", "fi-er-business", new Object[0]));
				
				break;
							
			case "btnttriporder":		
				ITripService tTripServiceOrder = TripServiceFactory.getTripService("TTripService");
				
				// The date range control keeps its start and end in two separate model fields and
				// exposes their keys, so the values are read through those keys.
				DateRangeEdit daterang=(DateRangeEdit)this.getControl("ttriporderdate");
				
				Date ttriporderbegindate = (Date)getModel().getValue(daterang.getStartDateFieldKey());    	
				Date ttriporderenddate = (Date)getModel().getValue(daterang.getEndDateFieldKey());	    
				
				Map<String, String> ttripdatemap = new HashMap<>();
				// String.valueOf renders each Date in Date.toString form, not yyyy-MM-dd, and an
				// unset date becomes the text null rather than a missing entry.
				ttripdatemap.put("beginDate", String.valueOf(ttriporderbegindate));
				ttripdatemap.put("endDate", String.valueOf(ttriporderenddate));
				
				try {
					tTripServiceOrder.synOrderFromTrip(ttripdatemap);
				} catch(Exception e) {
					e.printStackTrace();
					this.getView().showMessage(e.toString());
				}
				
				break;

			case "btnttripimage":		
				ITripService tTripServiceImage = TripServiceFactory.getTripService("TTripService");
				
				DateRangeEdit dateimage=(DateRangeEdit)this.getControl("ttripimagedate");
				
				Date ttripimagebegindate = (Date)getModel().getValue(dateimage.getStartDateFieldKey());    	
				Date ttripimageenddate = (Date)getModel().getValue(dateimage.getEndDateFieldKey());	    

				Map<String, String> ttripimagemap = new HashMap<>();
				
				// Dates are added only when both ends are set; otherwise an empty map is passed.
				// btnttriporder, by contrast, always sends both keys.
				if(null != ttripimagebegindate && null != ttripimageenddate){
					ttripimagemap.put("beginDate", String.valueOf(ttripimagebegindate));
					ttripimagemap.put("endDate", String.valueOf(ttripimageenddate));
				}
				
				try {
					tTripServiceImage.synImageFromTrip(ttripimagemap);
				} catch(Exception e) {
					this.getView().showMessage(e.toString());
				}
				
				break;	
				
			case "tsaveorderjson":
				
				try{
					// String.valueOf turns an empty path field into the text null, which then
					// fails as a missing file. The file is decoded as GBK.
					String data = FileUtils.readFileToString(new File(String.valueOf(getModel().getValue("torderpath"))),"GBK");
					Map<String,String> torderparams = new HashMap<>();
					torderparams.put("jsondata", data);
					torderparams.put("businessType", String.valueOf(getModel().getValue("torderoperationtype")));
					
					AbstractOrderInvoke tOrderInvoke = new TTripOrderInvoke();
					tOrderInvoke.setParams(torderparams);
					tOrderInvoke.execute();
					
					this.getView().showSuccessNotification(ResManager.loadKDString("保存差旅壹号订单成功。", "TestCorpService_13", "fi-er-business", new Object[0]));
				}catch (IOException e) {
		            e.printStackTrace();
					this.getView().showMessage(e.toString());
				} catch (TripException e) {
					e.printStackTrace();
					this.getView().showMessage(e.toString());
				}	
				
				break;	
				
			case "tsavecheckingjson":
				try{
					// Reads the same torderpath and torderoperationtype fields as tsaveorderjson;
					// only the invoke class differs.
					String data = FileUtils.readFileToString(new File(String.valueOf(getModel().getValue("torderpath"))),"GBK");
					Map<String,String> tcheckingparams = new HashMap<>();
					tcheckingparams.put("jsondata", data);
					tcheckingparams.put("businessType", String.valueOf(getModel().getValue("torderoperationtype")));
					
					AbstractCheckingInvoke chenkinginvoke = new TTripCheckingInvoke();
					chenkinginvoke.setParams(tcheckingparams);
					chenkinginvoke.execute();
					this.getView().showSuccessNotification(ResManager.loadKDString("保存差旅壹号结算单成功。", "TestCorpService_14", "fi-er-business", new Object[0]));
					
				}catch (IOException e) {
		            e.printStackTrace();
					this.getView().showMessage(e.toString());
				} catch (TripException e) {
					e.printStackTrace();
					this.getView().showMessage(e.toString());
				}	
				break;
				
		default:
			break;
		}
			
	}


	
	
	/**
	 * Fetches the order ID list for the date range and search types, then fetches and saves each
	 * order in turn through getOrder. A null list, returned for an empty or unsuccessful response,
	 * means nothing is fetched and only the list log line is written.
	 */
	public void getOrderDataByTimeZone(String date1,String date2,int[] ordertype) {
		//一、根据时间和订单类型获取订单列表   queryOrderIdList 
		//    入参--日期 和订单类型 ；  返回：订单ID 列表
		JSONArray planeorderJsonArray =queryOrderIdList(date1,date2,ordertype);
	
		
		logger.info("商旅集成,获取订单列表:"+JSONArray.toJSONString(planeorderJsonArray));
	
		if(planeorderJsonArray!=null) {
			for(int i=0;i<planeorderJsonArray.size();i++) {
				JSONObject object=planeorderJsonArray.getJSONObject(i);
				// Each list entry needs a numeric OrderId. If it is missing, getLong returns null
				// and toString throws, which ends the loop for the remaining orders.
				String orderId=object.getLong("OrderId").toString();
							
				getOrder(orderId);
			}
			logger.info("商旅集成,订单保存成功！！");
		}
		
	}

	/**
	 * Builds a fixed parameter set around the given order number and lets CTripOrderInvoke process
	 * that order. Errors are shown in the view and not rethrown, so a caller looping over orders
	 * continues with the next one.
	 */
	private void getOrder(String ordernum) {
		Map<String, String> params = new HashMap<>();
		
		
		
		// productType is always FlightInternational here, whatever search type the caller used to
		// find the order.
		params.put("productType", "FlightInternational");
		params.put("orderId", ordernum);
		params.put("corpId", "examplecorp");
		params.put("orderStatus", "***");
		params.put("sign", "XXXXX");
		
				
		AbstractOrderInvoke orderInvoke = new CTripOrderInvoke();
		orderInvoke.setParams(params);
		try {
			orderInvoke.execute();
		} catch(Exception e) {
			e.printStackTrace();
			this.getView().showMessage(e.fillInStackTrace().toString());
		}	
	}
	
	
	/**
	 * Posts one query to the order ID list endpoint and returns its Data array only when
	 * Status.Success is true. An empty parsed response or an unsuccessful status yields null.
	 */
	public static JSONArray queryOrderIdList(String beginDate,String endDate,int[] SearchTypes) {	
			
		
			JSONObject postJson=new JSONObject();
			// Date-only bounds are widened to whole days: two yyyy-MM-dd inputs cover the first
			// day from 00:00:00 through the last day at 23:59:59.
			postJson.put("BeginDate", beginDate+" 00:00:00");
			postJson.put("EndDate", endDate+" 23:59:59");				
			postJson.put("SearchTypes", SearchTypes);	
			postJson.put("Auth", CorpSync.getAuthentification());	
			
			logger.info("商旅集成,postJson:"+postJson);
			
			String result = HttpRetryServiceHelper.PostData("https://corpsz.ctrip.com/order/queryOrderIdList", postJson.toJSONString());
			JSONObject backJson = JSONObject.parseObject(result);
			
			logger.info("商旅集成,backJson:"+backJson);
			
			if(backJson!=null) {
				JSONObject statusJson=backJson.getJSONObject("Status");
				// Success is unboxed from a Boolean, so a response without a Status object or a
				// Success flag throws here instead of returning null.
				Boolean sucess=(Boolean)statusJson.get("Success");
					
				if(sucess) {
					return backJson.getJSONArray("Data");
				}
			}
			
			return null;		
	}
	
	//获取指定日期所在月的最后一天
    public static String getLastDayOfMonth(int year, int month) {
        // month is 1-based, hence month - 1 for Calendar's 0-based MONTH. For example, month 2
        // gives day 29 in a leap year and day 28 otherwise.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // 先置为1号，避免当前日期超出目标月天数时月份溢出
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month - 1);
        // getActualMaximum forces the pending fields to be computed, which is why day 1 must
        // already be set; the result is the month's real length, 28 to 31.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
        // Digits and colons are not pattern letters, so 00:00:00 is literal text and the time part
        // always reads midnight whatever the calendar's time.
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(cal.getTime());
    }
    
    public static String getFirstDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        // getMinimum(DATE) is 1 for the Gregorian calendar, so this is the first of the month,
        // formatted with the same literal midnight time.
        cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DATE));
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(cal.getTime());
    }
    
    public static String getMidDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        // 1 + 15 gives day 16 of the month.
        cal.set(Calendar.DAY_OF_MONTH, cal.getMinimum(Calendar.DATE)+15);
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(cal.getTime());
    }
	
    
 // 获取指定月份的最后一天
    public static String getLastMonthLastDay(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // 先置为1号，避免当前日期超出目标月天数时月份溢出
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
        // Same computation as getLastDayOfMonth, but formatted as a date only; for example, month
        // 4 yields day 30 with no time part.
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }
    
	/**
	 * 批量同步人员信息	
	 */
	private String batPushProcess(Object set) {
		// The parameter is typed Object and cast, so callers must pass a Set of JSONObject. A null
		// or empty set returns an empty string without sending any request.
		Set<JSONObject> userJSONObjectSet = (Set<JSONObject>) set;
		// code starts at 200 and becomes empty after the first successful post, never reverting.
		// So 200 is returned only when every post failed, and an empty string when at least one
		// succeeded.
		String code = "200";
		JSONArray errorArray = new JSONArray();
		
		if (userJSONObjectSet != null && userJSONObjectSet.size() > 0) {
    		
    		// Each user is posted in its own request, and the elapsed time is logged per request.
    		for (JSONObject postJson : userJSONObjectSet) {
    			long starttime=TimeServiceHelper.getTimeStamp();
    			
    			logger.info("商旅集成,携程人事同步信息: "+postJson.toJSONString());
    				
    			String result = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/corpservice/CorpCustService/SaveCorpCustInfoList", postJson.toJSONString());
    			
    			long endtime=TimeServiceHelper.getTimeStamp();
    			
    			logger.info("商旅集成,携程人事同步时长: "+(endtime-starttime));
    			JSONObject backJson = JSONObject.parseObject(result);
    			
    			logger.info("商旅集成,携程人事同步返回: "+backJson.toJSONString());
    			
    			// Any Result other than Success counts as a failure. Its ErrorMessageList is
    			// logged and replaces errorArray, which is never returned.
    			String backcode=(String)backJson.get("Result");
    			
    			if(!backcode.equals("Success")) {
    				errorArray=(JSONArray)backJson.get("ErrorMessageList");
    				
    				logger.info("商旅集成,携程人事同步返回失败:"+errorArray.toJSONString());
    				
    			}else {
    				code="";
    			}
			}
    		
    		return code;
    		
		}else {	
			return "";
		}
	}

}

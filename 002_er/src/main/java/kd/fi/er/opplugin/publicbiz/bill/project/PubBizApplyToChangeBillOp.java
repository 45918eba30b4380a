/*
 * Operation plugin for project apply and contract bills. It loads every field, adds
 * ProjectBillValidator, and copies approval amounts into the financial audit fields before the
 * transaction. After an audit it acts on each bill's source bill: a contract stop bill runs
 * releasebudget on its source contract bill. A change bill copies to its source bill the
 * attachments the source does not already hold. The source id comes from srcsourceid or from the
 * first expense entry's wbsrcbillid.
 */
package kd.fi.er.opplugin.publicbiz.bill.project;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.validator.publicbiz.bill.project.ProjectBillValidator;

/**
 * 项目申请单/合同单变更操作插件
 */
public class PubBizApplyToChangeBillOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(PubBizApplyToChangeBillOp.class);

	/**
	 * 加载单据全部字段
	 * 
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// All fields are requested so the later handlers can read header and entry fields such as
		// detailtype and expenseentryentity.
		OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
	}

	/**
	 * 操作事务执行前，将审核金额同步到财务审核金额
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		DynamicObject[] dataEntities = e.getDataEntities();
		
		for (DynamicObject dataEntity : dataEntities) {
			String detailType = dataEntity.getString("detailtype");
			// Only apply project bills whose detail type is biztype_applybill or
			// biztype_applyassetbill are copied, and the type match ignores case.
			if (ErEntityTypeUtils.isApplyProjectBill(dataEntity.getDataEntityType().getName()) && 
			   (detailType.equalsIgnoreCase("biztype_applybill") 
			   || detailType.equalsIgnoreCase("biztype_applyassetbill"))) {
				// Each audit field starting with ac gets its matching approved value, on the
				// header and on every expense entry, so the two sets are equal when the
				// transaction runs.
				dataEntity.set("acapproveamount", dataEntity.get("approveamount"));//财务审核金额
				DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
				for (DynamicObject entry : entrys) {
					entry.set("actaxamount", entry.get("taxamount"));//财务审核含税金额
					entry.set("acorientryamount", entry.get("orientryamount"));//财务审核不含税金额
					entry.set("acexpeapproveamount", entry.get("expeapproveamount"));//财务本位币审核金额
					entry.set("acexpeapprovecurramount", entry.get("expeapprovecurramount"));//财务原币审核金额
					entry.set("acprice", entry.get("price"));//财务审核含税单价
					entry.set("accurprice", entry.get("curprice"));//财务审核不含税单价
				}
			}
		}
		
	}

	/**
	 * 校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		// 参数校验
		e.addValidator(new ProjectBillValidator());
	}

	/**
	 * 操作事务执行后：审核时，合同终止单释放源单预算，变更单附件回写到源单
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		// Each audited bill gets two independent checks: stop contract bills release budget, and
		// then only change bills go on to the attachment copy.
		String opKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// 审核
		if ("audit".equals(opKey)) {
			
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntity = dataEntities[i];
				String entityName=dataEntity.getDataEntityType().getName();
				//合同终止：释放预算在单据审核通过后执行
				if (ErEntityTypeUtils.isContractBill(entityName)) {
					//合同台账单
					String detailtype = dataEntity.getString("detailtype");
					if ("biztype_stopbill".equals(detailtype)){
						//加载源单
						QFilter[] qFilters = new QFilter[] { new QFilter("id", "in",
								dataEntity.getLong("srcsourceid")) };
						DynamicObject[] soruceBillArray = BusinessDataServiceHelper.load(
								"er_contractbill", "id,billno,billstatus",
								qFilters);
						try {
							//后台释放源单预算
							logger.info("审核通过后释放预算>>>>>>>>>>>>>>>>>releasebudget>>>>调用");
							// releasebudget runs under the current bill's entity name on the
							// loaded source bills. A failed result or a KDBizException is only
							// logged, so the audit stays in place and the loop goes on; other
							// exceptions are not caught here.
							OperationResult result = ErOperationServiceHelper.execOperate("releasebudget", entityName, soruceBillArray, OperateOption.create());
							if (!result.isSuccess()) {
								logger.error(
										"单据后台释放预算操作->" + entityName
												+ "sbillid" + dataEntity.getLong("srcsourceid")
												+ "失败->",
										JSONObject.toJSONString(
											result.getAllErrorOrValidateInfo()));
							}
						} catch (KDBizException e1) {
							logger.error(
									"单据后台释放预算操作->" + entityName
											+ "sbillid" + dataEntity.getLong("srcsourceid")
											+ "异常->",
									e1.getStackTraceMessage());
						}
					}
				}
				if (!"biztype_changebill".equals(dataEntity.get("detailtype"))) {
					continue;
				}
				// 获取申请单id
				long wbsrcbillid = 0L;
				String wbsrcbillno = "";
				// A framework contract takes its source id from the header. Other bills take the
				// id and number from the first expense entry and are skipped when there is none;
				// wbsrcbillno stays empty in the first case and is used only for logging.
				if (ErEntityTypeUtils.isContractBill(entityName) && dataEntity.getBoolean("frameworkcontract")) {
					wbsrcbillid = dataEntity.getLong("srcsourceid");
				} else {
					DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
					if (expenseentryentity.size() == 0) {
						continue;
					}
					wbsrcbillid = (long) expenseentryentity.get(0).get("wbsrcbillid");
					wbsrcbillno = (String) expenseentryentity.get(0).get("wbsrcbillno");
				}
				// 获取变更单的附件信息
				List<Map<String, Object>> billAttachmentList = AttachmentServiceHelper
						.getAttachments(entityName, dataEntity.getPkValue(), "attachmentpanel");
				// 获取源单的附件信息;如果存在附件则去重再上传
				List<Map<String, Object>> srcbillAttachmentList = AttachmentServiceHelper
						.getAttachments(entityName, wbsrcbillid, "attachmentpanel");
				// Relative URLs of the source attachments are the duplicate key: if the source
				// holds X and the change bill holds X and Y, only Y is uploaded.
				List<String> relativeUrlList = Lists.newArrayListWithExpectedSize(0);
				if (srcbillAttachmentList != null && srcbillAttachmentList.size() > 0) {
					relativeUrlList = srcbillAttachmentList.stream()
							.map(map -> (String) map.get("relativeUrl"))
							.collect(Collectors.toList());
				}

				// 只上传源单中没有的附件
				if (billAttachmentList != null && billAttachmentList.size() > 0) {
					List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
					for (Map<String, Object> map : billAttachmentList) {
						AttachmentData attachmentDataForUpload = new AttachmentData();
						String relativeUrl = (String) map.get("relativeUrl");
						if (!relativeUrlList.isEmpty() && relativeUrlList.contains(relativeUrl)) {
							continue;
						}
						String url = (String) map.get("url");
						String attachmentName = (String) map.get("name");
						// Temporary-download URLs are replaced by the URL that
						// AttachmentUtils.uploadTempfile returns before the file is fetched.
						if (url.contains("tempfile/download.do?configKey")) {
							url = AttachmentUtils.uploadTempfile(url, attachmentName);
						}
						byte[] bytes = new byte[0];
						logger.info("文件上传-->文件原地址：{}", url);
						InputStream inputStream = null;
						try {
							// The stream comes back under the key in; a missing stream, or any
							// exception while reading it, skips only this attachment.
							Map<String, Object> data = HttpServiceHelper.doGetInputStream(url);
							inputStream = (InputStream) data.get("in");
							if (inputStream == null) {
								logger.info("申请单附件反写异常 no stream");
								continue;
							}
							// The type is guessed from the stream's first bytes before the full
							// read, and it may be null when no type can be guessed.
							String type = URLConnection.guessContentTypeFromStream(inputStream);
							attachmentDataForUpload.setType(type);
							bytes = ByteStreams.toByteArray(inputStream);
						} catch (Exception exception) {
							logger.error("附件信息上传异常", wbsrcbillno, wbsrcbillid, exception);
							continue;
						} finally {
							// Runs on every path, including the continue statements above, so the
							// stream is always closed.
							Closeables.closeQuietly(inputStream);
						}
						// tempFile方式上传
						TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
						// The bytes go to the temp file cache first, then saveTempToFileService
						// moves them to the file service under the source bill's entity name and
						// id, giving the URL stored on the attachment.
						String filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes),
								30000);
						// 文件编码
						String uid = AttachmentServiceHelper.generateUid();

						// 附件保存时目标URL
						filePath = AttachmentServiceHelper.saveTempToFileService(filePath,
								"em", entityName, wbsrcbillid, attachmentName);
						logger.info("附件信息上传地址：{}", filePath);

						attachmentDataForUpload.setName(attachmentName);
						attachmentDataForUpload.setUrl(filePath);
						attachmentDataForUpload.setSize(bytes.length);
						attachmentDataForUpload.setClient("web");
						attachmentDataForUpload.setUid(uid);
						attachmentDataForUpload.setEntityNum(entityName);

						attachmentDataForUpload.setStatus("success");
						attachmentDataForUpload.setLastModified(UserServiceHelper.getCurrentUserId());
						attachmentDataForUpload.setCreatedate(new Date().getTime());
						logger.info("附件信息上传文件：{}", JSON.toJSON(attachmentDataForUpload));
						newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
					}
					// Kept attachments go to the source bill's attachmentpanel in one call per
					// change bill; the list is empty when every attachment was a duplicate or
					// failed.
					AttachmentServiceHelper.upload(entityName, wbsrcbillid,
							"attachmentpanel", newAttachmentDatas);
				}

			}

		}

	}

}

/*
 * Writes the applicant and stakeholder changes recorded on a change bill back to the original
 * bills. For each change entry, it loads the original bill by its entity type and bill number. It
 * sets the applier when a new one is given and replaces the projectower multi-value list with the
 * new stakeholders. It then saves the original bill inside the operation's transaction.
 */
package kd.fi.er.opplugin.stakeholderchange;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 申请人/干系人变更后数据回写原单
 */
public class ErstakeholderWriteBackOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(ErstakeholderWriteBackOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		//加载所需字段
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("applierafter");
		fieldKeys.add("stakeholderafter");
		fieldKeys.add("oribilltype");
		fieldKeys.add("oribillid");
		fieldKeys.add("oribillno");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		logger.info("操作执行开始");
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject dataEntity = dataEntities[i];
			DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("changeentryentity");
			dynamicObjectCollection.forEach(dynamicObject -> {
				logger.info("循环开始");
				// Collects the replacement stakeholder rows for this change entry only. The list
				// is rebuilt fresh for each entry.
				DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
				String oriBillType = dynamicObject.getString("oribilltype");
				Object billId = dynamicObject.get("oribillno");
				// Matches the original bill by billno against the entry's oribillno, loading only
				// id, applier and projectower. Only the first match is updated.
				DynamicObject[] oriBillDynamicObject = BusinessDataServiceHelper.load(oriBillType, "id,applier,projectower", new QFilter[]{new QFilter("billno", "=", billId)});
				if (oriBillDynamicObject != null && oriBillDynamicObject.length > 0) {
					logger.info("if 开始");
					DynamicObject object = oriBillDynamicObject[0];
					Object applierAfter = dynamicObject.get("applierafter");

					// A null applierafter leaves the original applier unchanged.
					if (applierAfter != null) {
						object.set("applier", applierAfter);
					}
					DynamicObjectCollection afterUserId;
					afterUserId = dynamicObject.getDynamicObjectCollection("stakeholderafter");
					for (DynamicObject user : afterUserId) {
						logger.info("获取干系人变更后数据 循环开始");
						DynamicObjectCollection collection = object.getDynamicObjectCollection("projectower");
						// An empty projectower gets one row added, so that get(0) can supply the
						// row type used to build the new rows.
						if (CollectionUtils.isEmpty(collection)) {
							collection.addNew();
						}
						DynamicObject tmpDynamicObject = new DynamicObject(collection.get(0).getDataEntityType());
						// Existing stakeholder rows are dropped, and the rebuilt list is assigned
						// after the loop. If there are no new stakeholders the loop never runs,
						// and projectower stays as it was.
						collection.clear();
						// Both the base data field and its id field are set to the primary key of
						// the user's fbasedataid.
						tmpDynamicObject.set("fbasedataid", ErCommonUtils.getPk(user.get("fbasedataid")));
						tmpDynamicObject.set("FBASEDATAID_id", ErCommonUtils.getPk(user.get("fbasedataid")));
						dynamicObjects.add(tmpDynamicObject);
					}
					if (CollectionUtils.isNotEmpty(dynamicObjects)) {
						logger.info("待更新干系人数据");
						object.set("projectower", dynamicObjects);
					}
					logger.info("执行sql语句进行更新表");
					// Each matched original bill is saved on its own, even when only the applier
					// changed.
					SaveServiceHelper.save(new DynamicObject[]{object});
				}
			});
		}
	}
}

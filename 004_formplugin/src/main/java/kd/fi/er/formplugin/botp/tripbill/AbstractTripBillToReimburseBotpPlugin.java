/*
 * Adds source fields to the push query and, after field mapping, prepares each target bill before
 * a subclass fills its detail rows. afterFieldMapping first gives every writeoffapply row a new
 * id. It then gathers the distinct source header ids from all target bills' ConvertSource rows and
 * loads their istravelers and iscurrency flags in one query. For each target bill it sets header
 * flags and company parameters, fills mobile display data for the write-off rows, and calls
 * initDefaultTargetEntryData. The generated id array reaches the subclass through a map under the
 * key "writeOffEntryId".
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.botp.up.TripReqToTripReimburseSelectBillPlugin;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 出差申请单下推费用报销单
 * 供子类继承
 *
 */

public abstract class AbstractTripBillToReimburseBotpPlugin extends AbstractConvertPlugIn {

    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(AbstractTripBillToReimburseBotpPlugin.class);

    /**
     * The fields added here become readable through getFldProperties later; "id" and
     * "tripentry.id" are required, because afterFieldMapping and subclasses read them from that
     * property map.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // 报销申请人
        e.addSrcField("applier");
        // 主键
        e.addSrcField("id");
        // 公司
        e.addSrcField("company");
        // 出发交通工具
        e.addSrcField("vehicles");
        // 币别
        e.addSrcField("tripcurrency");
        // 预计出差天数
        e.addSrcField("tripday");
        // 本位币
        e.addSrcField("currency");
        // 是否行程多出发地目的地
        e.addSrcField("mulwayto");
        // 出差行程
        e.addSrcField("tripentry.id");
        // 行程报价方式
        e.addSrcField("tripquotetype");
    }

    @Override
    @SdkDeprecated
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // The start time is used only for the elapsed-millisecond log at the end of the method.
        Long time = System.currentTimeMillis();
        // The target main type name selects the bill-level data entities, as opposed to the
        // writeoffapply rows.
        String targetEntityNumber = getTgtMainType().getName();
        //核销申请录入
        ExtendedDataEntity[] writeOffEntry = e.getTargetExtDataEntitySet().FindByEntityKey(
                "writeoffapply");
        //生成费用报销单核销申请录入行id
        long[] PKs = DBServiceHelper.genLongIds("t_er_reimbclearapplyentry", writeOffEntry.length);
        //费用报销单
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(
                targetEntityNumber);

        // Maps source field keys to properties that can read values from ConvertSource rows; it
        // holds only fields added to the query.
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();

        //设置核销申请录入行id
        for (int index = 0; index < PKs.length; index++) {
            // PKs was generated with the same length as writeOffEntry, so row k across all target
            // bills receives PKs[k].
            writeOffEntry[index].setValue("id", PKs[index]);
        }
        String srcMainType = getSrcMainType().getName();
        //获取源单所有id
        DynamicProperty headIdProp = srcfldPro.get("id");
        // Ids are collected across all target bills so the flags are fetched in one query rather
        // than one per bill.
        Set<Object> allHeadIds = new HashSet<>(billDataEntitys.length);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // ConvertSource holds the source rows merged into this target bill; several rows can
            // share one header id, hence the set.
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Set<Object> headIds = convertSourceBillRows
                    .stream()
                    .map(v -> headIdProp.getValue(v))
                    .collect(Collectors.toSet());
            allHeadIds.addAll(headIds);
        }

        //查询出差申请单的代报人和多币别标识
        QFilter[] filters = {new QFilter("id", "in", allHeadIds)};
        String selectFields = new StringBuilder("id")
                .append(",").append("istravelers")
                .append(",").append("iscurrency")
                .toString();
        // Only id and the two flags are read, as plain query rows rather than full bills.
        final DynamicObjectCollection srcBills = QueryServiceHelper.query(srcMainType, selectFields, filters);
        // groupingBy keeps every returned row for an id in a list, which
        // initTargetHeaderFieldMappingInfo scans with anyMatch.
        Map<Object, List<DynamicObject>> srcBillMap = srcBills
                .stream()
                .collect(Collectors.groupingBy(v -> v.get("id")));

        //初始化费用报销单单据头和默认明细
        Map<String, Object> targetBillIdMap = new HashMap<>(2);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            //设置是否影响转单
            targetBill.getDataEntityState().setPushChanged(true);
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            //初始化单据头字段映射信息
            initTargetHeaderFieldMappingInfo(targetBill, convertSourceBillRows, srcBillMap, headIdProp);
            DynamicObjectCollection writeOffApplyEntity = targetBill.getDynamicObjectCollection("writeoffapply");
            //给移动端赋值
            List<String> billNumbers = writeOffApplyEntity.stream().map(v -> v.getString("applybillno")).collect(Collectors.toList());
            // Each write-off row is passed together with its applybillno value, in the same order
            // as the rows.
            TripReqToTripReimburseSelectBillPlugin.setMobShowData(writeOffApplyEntity, billNumbers);
            // The map is reused across target bills, so every call receives the whole PKs array
            // for all bills, not a slice for this bill.
            targetBillIdMap.put("writeOffEntryId", PKs);
            //设置费用报销单默认明细
            initDefaultTargetEntryData(targetBill, srcfldPro, convertSourceBillRows, targetBillIdMap);
        }
        logger.info("AbstractTripBillToReimburseBotpPlugin.afterFieldMapping 出差申请单下推耗费 {}", (System.currentTimeMillis() - time));
    }

    /**
     * 初始化单据头字段映射信息
     *
     * @param targetBill
     * @param convertSourceBillRows
     * @param srcBillMap
     */
    private void initTargetHeaderFieldMappingInfo(DynamicObject targetBill, List<DynamicObject> convertSourceBillRows, Map<Object, List<DynamicObject>> srcBillMap, DynamicProperty headIdProp) {
        // The company pk from the mapped header picks the company-level values for the two system
        // parameters set below.
        Long compayId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
        //行程多出发地目的地
        targetBill.set("ismulwayto", SystemParamterUtil.getTripEntryMulWayTo(compayId));
        //支持多报销人
        targetBill.set("ismultravelers", SystemParamterUtil.getIsMulTravelers(compayId));
        // istravelers becomes true as soon as any merged source bill has the flag, and the loop
        // stops at that hit; otherwise the mapped value is left untouched. For example, rows from
        // bills A (false) and B (true) give true.
        for (DynamicObject row : convertSourceBillRows) {
            //获取源单id
            Object headId = headIdProp.getValue(row);
            //根据id获取出差申请单，查询出代报人和是否多币别
            List<DynamicObject> srcBills = srcBillMap.get(headId);
            boolean isTravelers = srcBills
                    .stream()
                    .anyMatch(v -> v.getBoolean("istravelers"));
            if (isTravelers) {
                targetBill.set("istravelers", true);
                break;
            }
        }
        // iscurrency is scanned in its own loop so that the early break for istravelers does not
        // cut this scan short; the same any-match rule applies.
        for (DynamicObject row : convertSourceBillRows) {
            //获取源单id
            Object headId = headIdProp.getValue(row);
            //根据id获取出差申请单，查询出代报人和是否多币别
            List<DynamicObject> srcBills = srcBillMap.get(headId);
            boolean isCurrency = srcBills
                    .stream()
                    .anyMatch(v -> v.getBoolean("iscurrency"));
            if (isCurrency) {
                targetBill.set("iscurrency", true);
                break;
            }
        }
    }

    /**
     * 根据人员和协议付款账户设置付款帐号字段默认值
     */
    protected void initDefaultPayAccount(DynamicObject targetBill, ExtendedDataEntity billDataEntity) {
        // 报销人员
        Long userId = ErCommonUtils.getPk(targetBill.getDynamicObject("applier"));
        // The applier pk drives the default payment account lookup; this protected helper is for
        // subclasses to call.
        BillRelateUtils.setDefaultAccount(userId, targetBill, billDataEntity);
    }

    /**
     * 设置费用报销单默认明细信息
     *
     * @param targetBill            费用报销单
     * @param srcfldPro             出差申请单字段属性
     * @param convertSourceBillRows 转单源单集合
     * @param targetBillIdMap       核销申请录入行id
     */
    protected abstract void initDefaultTargetEntryData(DynamicObject targetBill, Map<String, DynamicProperty> srcfldPro, List<DynamicObject> convertSourceBillRows, Map<String, Object> targetBillIdMap);

}

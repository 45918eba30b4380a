/*
 * Links repayment bills to cash receipt bills (cas_recbill) and manages the repayment bill's
 * receipt entry rows. getCanAssociateBills finds candidate receipts. convertResult turns them into
 * plain maps. fillRecEntry and delRecEntry add or drop receipt rows on the repayment bill's entry
 * collection, with copyVale mapping receipt fields into each new row. buildBOTPRelation and
 * removeBOTPRelation write or strip link rows in each receipt's billhead_lk collection and save
 * the receipts. Both identify the repayment bill's recentry table by its table id.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class RepaymentAssociateUtil {

    /**
     * Fields loaded for candidate receipts; copyVale reads billno, bizdate, currency,
     * exchangerate, actrecamt and localamt from them, and convertResult emits each loaded property
     * as a map key.
     */
    public static final String  RECBILLSELECTFIELDS = "billno,bizdate,receivingtype,payeebank,accountbank,currency,exchangerate,"+
            "actrecamt,localamt,approveamount";


    /**
     * 创建关联关系
     * @param recentryCollectoin 收款单向还款单建立的关联关系的模型分录
     */
    @SdkDeprecated
    public static void buildBOTPRelation(DynamicObjectCollection recentryCollectoin){
        // Each repayment entry row carries the id of the receipt it refers to in recbillid; those
        // ids decide which receipt bills get loaded.
        Object[] recbillids = recentryCollectoin.stream().map(v -> v.get("recbillid")).collect(Collectors.toList()).toArray();
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recbillids, EntityMetadataCache.getDataEntityType("cas_recbill"));
        List<DynamicObject> changeBills = Lists.newArrayList();
        // Maps receipt id to the repayment entry's own pk, which becomes the link's source row id;
        // two rows with the same recbillid make toMap throw IllegalStateException.
        Map<Object, Object> entryIdMap = recentryCollectoin.stream().collect(Collectors.toMap(v -> v.get("recbillid"), DataEntityBase::getPkValue));
        if (recBills.length > 0){
            // Table id of the er_repaymentbill recentry entry, stored on every link so the link
            // points at that entry table.
            Long stableid = EntityMetadataCache.loadTableDefine("er_repaymentbill","recentry").getTableId();
            for (DynamicObject recBill:recBills){
                //已存在的botp关系
                DynamicObjectCollection relations = recBill.getDynamicObjectCollection("billhead_lk");
                List<Object> existRelation = relations.stream().map(v->v.get("billhead_lk_sid")).collect(Collectors.toList());
                // Skips a receipt whose links already hold this entry pk as source id, so repeated
                // calls don't add duplicate links.
                if (!existRelation.contains(entryIdMap.get(recBill.getPkValue()))){
                    //构建botp关系
                    DynamicObject relation = (DynamicObject) relations.getDynamicObjectType().createInstance();
                    // The source bill id is the pk of the collection's parent, which must be the
                    // repayment bill itself.
                    relation.set("billhead_lk_sbillid", ((DynamicObject) recentryCollectoin.getParent()).getPkValue());
                    relation.set("billhead_lk_stableid", stableid);
                    relation.set("billhead_lk_sid",entryIdMap.get(recBill.getPkValue()));
                    relations.add(relation);
                    changeBills.add(recBill);
                }
            }

            if (changeBills.size()>0){
                // Only receipts that gained a link are saved.
                OperationServiceHelper.executeOperate("save","cas_recbill",changeBills.toArray(new DynamicObject[0]),OperateOption.create());
            }
        }
    }

    /**
     * 移除关联关系
     * @param repayBillPk 还款单id
     * @param recBillPks 需要移除botp关系的收款单id
     */
    @SdkDeprecated
    public static void removeBOTPRelation(Long repayBillPk,Long[] recBillPks){
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recBillPks, EntityMetadataCache.getDataEntityType("cas_recbill"));
        if (recBills.length > 0){
            Long stableid = EntityMetadataCache.loadTableDefine("er_repaymentbill","recentry").getTableId();
            for (DynamicObject recEntry:recBills){
                DynamicObjectCollection relations = recEntry.getDynamicObjectCollection("billhead_lk");
                Iterator<DynamicObject> iterator = relations.iterator();
                while (iterator.hasNext()){
                    DynamicObject relation = iterator.next();
                    // A link is dropped only when both its source table is the repayment recentry
                    // table and its source bill is repayBillPk, so links from other bills or
                    // tables survive.
                    if (stableid.equals(relation.get("billhead_lk_stableid")) && repayBillPk.equals(relation.get("billhead_lk_sbillid"))){
                        // Removing through the iterator lets the collection shrink while it is
                        // being walked.
                        iterator.remove();
                    }
                }
            }
            // Every loaded receipt is saved, including those where no link matched.
            OperationServiceHelper.executeOperate("save","cas_recbill",recBills,OperateOption.create());
        }
    }


    /**
     * 手工创建收款单选择按钮功能权限
     */
    public static boolean hasPermissionForAssoiate(IFormView formview){
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = formview.getFormShowParameter().getAppId();
        FormShowParameter formShowParameter = formview.getFormShowParameter();
        String entityNum = null;
        // A list view supplies its bill form id; any other view is cast to BillShowParameter, so a
        // different show parameter type throws ClassCastException.
        if (formShowParameter instanceof ListShowParameter){
            entityNum = ((ListShowParameter)formview.getFormShowParameter()).getBillFormId();
        }else {
            entityNum = ((BillShowParameter)formShowParameter).getFormId();
        }
        String permItemId = "0MGZGQXNMV5H";
        return PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNum, permItemId);
    }


    /**
     * 还款单是否已经和收款单建立了botp关系
     * @param repaymentBill 还款单
     * @return botp关系是否创建
     */
    @SdkDeprecated
    public static boolean hasBOTPRelation(DynamicObject repaymentBill){
        // True only when buildrelationway holds the string "1"; any other value, including null,
        // gives false.
        return "1".equals(repaymentBill.get("buildrelationway"));
    }

    /**
     * 获取可以和当前还款单建立关联的数据，要求：必须是和还款账户一致的账户相关的收款单
     * @return 可以建立botp关系的列表数据
     */
    public static DynamicObject[] getCanAssociateBills(DynamicObject repaymentBill){
        //还款账户
        if (repaymentBill!=null){
            // Candidates must have a payer bank account number equal to the repayment bill's
            // payeraccount.
            QFilter accountFilter = new QFilter("payeracctbanknum", "=", repaymentBill.get("payeraccount"));
            QFilter sourceTypeFilter = new QFilter("sourcebilltype", "!=", "er_repaymentbill"); // 排除还款单生成的收款单
            QFilter statsFilter = new QFilter("billstatus", "in", new Object[]{"B","C","D"});
            // Loads only RECBILLSELECTFIELDS from matching receipts whose billstatus is B, C or D.
            return BusinessDataServiceHelper.load("cas_recbill", RECBILLSELECTFIELDS, new QFilter[]{accountFilter,sourceTypeFilter,statsFilter});
        }
        // A null repayment bill yields an empty array rather than null.
        return new DynamicObject[0];
    }


    /**
     * 删除去除的关联收款单。
     * @param recCollection 收款单分录
     * @param del 需要删除的收款单ids
     */
    public static boolean delRecEntry(DynamicObjectCollection recCollection,List<Long> del){
        if (del.size()>0){
            Iterator<DynamicObject> iterator = recCollection.iterator();
            while (iterator.hasNext()){
                DynamicObject recEntry = iterator.next();
                // Rows are matched by their recbillid, not by their own pk.
                if (del.contains(recEntry.getLong("recbillid"))){
                    iterator.remove();
                }
            }
            // Returns true whenever del is non-empty, even if no row matched.
            return true;
        }
        return false;
    }


    /**
     * 填充收款单分录
     * @param recCollection recenty
     * @param recBillInfos 收款单的查询数据
     * @param addRecBillPks 需要填充的关联收款单
     */
    public static boolean fillRecEntry(DynamicObjectCollection recCollection,List<Object> recBillInfos,List<Long> addRecBillPks){
        if (addRecBillPks.size()>0){
            DynamicObjectType recEntryType = recCollection.getDynamicObjectType();
            // Indexes the query results by id; duplicate ids in recBillInfos make toMap throw
            // IllegalStateException.
            Map<Long, DynamicObject> map = recBillInfos.stream().collect(Collectors.toMap(k -> ((DynamicObject) k).getLong("id"), v -> (DynamicObject) v));
            for (Long recBillPk:addRecBillPks){
                // Each pk gets a new row of the collection's own entry type, appended in
                // addRecBillPks order.
                DynamicObject recEntry = (DynamicObject)recEntryType.createInstance();
                DynamicObject recBillInfo = map.get(recBillPk);
                copyVale(recEntry,recBillInfo);
                recCollection.add(recEntry);
            }
            // True means rows were added, which happens whenever addRecBillPks is non-empty.
            return true;
        }
        return false;
    }

    /**
     * 数据填充
     */
    private static void copyVale(DynamicObject repayRecEntry, DynamicObject recBillInfo){
        // Walks the receipt's properties and copies each one whose name also exists on the
        // repayment row.
        DataEntityPropertyCollection properties = recBillInfo.getDataEntityType().getProperties();
        DataEntityPropertyCollection recProperties = repayRecEntry.getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> iterator = properties.iterator();
        while (iterator.hasNext()){
            IDataEntityProperty property = iterator.next();
                if (recProperties.get(property.getName())!=null){
                    // id and seq are never copied, so the new row keeps its own key and sequence,
                    // and null source values never overwrite row defaults.
                    if (!"id".equalsIgnoreCase(property.getName()) && !"seq".equalsIgnoreCase(property.getName())){//关联单据体id或者是序列号
                        if (recBillInfo.get(property.getName())!=null){
                            repayRecEntry.set(property.getName(),recBillInfo.get(property.getName()));
                        }
                    }
                }

                // These explicit mappings run after the same-name copy, so they win. For example,
                // a receipt with actrecamt 100 and localamt 700 ends with oriactrecamt 100 and
                // actrecamt 700 on the row.
                repayRecEntry.set("recbillno", recBillInfo.get("billno"));//单据编号
                repayRecEntry.set("reccurrency",recBillInfo.get("currency"));//收款币别
                repayRecEntry.set("recexchangerate",recBillInfo.get("exchangerate"));//收款汇率
                repayRecEntry.set("oriactrecamt",recBillInfo.get("actrecamt"));//收款金额
                repayRecEntry.set("actrecamt",recBillInfo.get("localamt"));//收款本位币
                repayRecEntry.set("payeedate",recBillInfo.get("bizdate"));//收款日期
                repayRecEntry.set("recbillid", recBillInfo.get("id"));//构建bot关系
                //收款账户名称
                if (properties.get("accountbank") != null) {
                    repayRecEntry.set("accountname", recBillInfo.get("accountbank.name"));
                }

        }
    }

    /**
     * Builds one map per bill, keyed by property name, with values read through getValueFast; an
     * empty array gives an empty list.
     */
    public static List<Map<String, Object>> convertResult(DynamicObject[] recBills){
        List<Map<String,Object>> result = Lists.newArrayList();
        if (recBills.length>0){
            for (DynamicObject recBill:recBills){
                Map<String,Object> map = Maps.newHashMap();
                DataEntityPropertyCollection properties = recBill.getDataEntityType().getProperties();
                properties.stream().forEach(p->map.put(p.getName(),p.getValueFast(recBill)));
                result.add(map);
            }
        }
        return result;
    }

}

/*
 * Appends travel orders to the travel reimbursement bills that descend from the travel request
 * bill named on each order. Orders are grouped by their request bill number, and the matching
 * request bills are loaded and grouped by company. Each company's orderautoappend parameter
 * decides which reimbursement bill statuses may receive orders, and link-down tracking maps each
 * request bill to its reimbursement bills. For each request bill, orders pass through up to three
 * append rounds that share one pending order list and one order-number-to-entry map, and each
 * round removes the orders it placed. Changed reimbursement bills get their head amounts
 * recomputed and are saved once per request bill.
 */
package kd.fi.er.business.trip.dailybiz;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>出差申请单对应的差旅报销单<br>
 * 按出差申请单规则追加未填充订单到差旅报销单
 */
public class TripReimUpdateOrderEntrysUtil {

    private final static Log logger = LogFactory.getLog(TripReimUpdateOrderEntrysUtil.class);

    /**
     * Orders with a blank oabillnum are ignored. The method returns early when no order names a
     * request bill, when no request bill matches, or when no reimbursement bill qualifies. The
     * rounds run in a fixed order: orders already on a detail line first, then orders matched by
     * trip source id, then whatever is left.
     */
    public static void updateOrderEntrys(DynamicObject[] orderBills) {

        // Key is the request bill number. Each list is later shrunk with removeAll as orders are
        // placed, so an order placed in one round is not offered again in a later round.
        Map<String, List<DynamicObject>> tripOrderGroupbyBillnoMap = Arrays.stream(orderBills)
                .filter(v -> StringUtils.isNotBlank(v.getString("oabillnum")))
                .collect(Collectors.groupingBy(v -> v.getString("oabillnum"), Collectors.mapping(v -> v, Collectors.toList())));
        if (tripOrderGroupbyBillnoMap == null || tripOrderGroupbyBillnoMap.isEmpty()) {
            return;
        }
        // Collects the distinct request bill numbers used as the query filter; these are exactly
        // the map's keys.
        Set<String> reqBillNos = new HashSet<>(tripOrderGroupbyBillnoMap.size());
        for (Map.Entry<String, List<DynamicObject>> tripOrderMap : tripOrderGroupbyBillnoMap.entrySet()) {
            String reqbillno = tripOrderMap.getKey();
            reqBillNos.add(reqbillno);
        }

        //按订单上的出差申请编号匹配出差申请单
        DynamicObject[] reqDos = QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{
                new QFilter("billno", "in", reqBillNos),
        }).toArray(new DynamicObject[0]);
        // No request bill carries any of the numbers, so there is nothing to append to.
        if (reqDos.length < 1) return;
        // The query fetches only ids; the full bills, with company and billno, are then loaded by
        // id.
        List<Long> reqIds = Arrays.stream(reqDos).map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        DynamicObject[] reqBills = BusinessDataServiceHelper.load(reqIds.toArray(), EntityMetadataCache.getDataEntityType("er_tripreqbill"));
        // Request bills without a company are dropped here and never reach the reimbursement
        // lookup. For example, two bills of company 100 and one bill with no company give {100:
        // [bill1, bill2]}.
        Map<Long, List<DynamicObject>> sameCompanyReqBills = Arrays.stream(reqBills)
                .filter(dynamicObject -> dynamicObject.getDynamicObject("company") != null)
                .collect(Collectors.groupingBy(dynamicObject -> ErCommonUtils.getPk(dynamicObject.getDynamicObject("company"))));

        //根据匹配出来的出差申请单，查询关联的差旅报销单
        Map<Long, List<DynamicObject>> reqBillIdAndReimburseBillMap = queryReimbursebillsNew(sameCompanyReqBills);
        if(reqBillIdAndReimburseBillMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<Long, List<DynamicObject>>> entries = reqBillIdAndReimburseBillMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entryObj : entries) {
            // Holds the bills touched while handling this request bill. Because it is a set, a
            // bill changed in several rounds is saved only once, by the finally block.
            Set<DynamicObject> updateBillColl = new HashSet<>(4);
            Long reqBillId = entryObj.getKey();
            // Finds the loaded request bill for this key. The key comes from link tracking over
            // these same loaded ids.
            DynamicObject reqBill = Arrays.stream(reqBills).filter(dynamicObject -> dynamicObject.getLong("id") == reqBillId).findFirst().get();
            //差旅报销单
            List<DynamicObject> reimburseBills = entryObj.getValue();
            try {
                if(reimburseBills.isEmpty()) {
                    continue;
                }
                String billno = reqBill.getString("billno");
                // This is the same list object held in the grouping map, so later removeAll calls
                // shrink the pending orders for this request bill.
                List<DynamicObject> waitHandleOrders = tripOrderGroupbyBillnoMap.get(billno);
                if (waitHandleOrders == null || waitHandleOrders.isEmpty()) {
                    continue;
                }
                // If two pending orders share an ordernum, toMap throws IllegalStateException. The
                // map is built once and is not pruned when orders are removed later.
                Map<String, DynamicObject> waitHandleOrderMap = waitHandleOrders.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), v -> v));
                // The company's invoice-entry display parameter is read once and passed unchanged
                // to every initOrderEntrys call below.
                boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(ErCommonUtils.getPk(reqBill.getDynamicObject("company")));
                //订单号 -> 已存在的费用明细行
                Map<String, Object> existMonthEntryMap = new HashMap<>();
                //第一次追加：报销单明细中已存在相同订单号的订单
                for (DynamicObject reimburseBill : reimburseBills) {
                    boolean isUpdate = false;
                    //差旅报销单明细
                    DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
                    for (DynamicObject tripentry : tripentrys) {
                        List<DynamicObject> currentUsedTripOrders = new ArrayList<>();
                        DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entrys) {
                            String ordernum = entry.getString("ordernum");
                            DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                            // Defaults to an empty string so the contains check below works when
                            // the line has no expense item.
                            String operationtype = "";
                            if (expenseitem != null) {
                                operationtype = expenseitem.getString("operationtype");
                            }
                            //明细行的订单号在待处理订单中，且费用项目的业务类型不含 G
                            if (StringUtils.isNotEmpty(ordernum)
                                    && waitHandleOrderMap.get(ordernum) != null
                                    && !operationtype.contains(AbstractOrderModel.OperationType.G.getKey())) {
                                // Logs the order number found on an existing detail line. The line
                                // is recorded in existMonthEntryMap by order number, and
                                // initOrderEntrys receives that map in all three rounds.
                                logger.info("\u8ba2\u5355\u8ffd\u52a0\u4ee5\u5b58\u5728\u7684\u6708\u7ed3\u8ba2\u5355\uff1a{}", ordernum);
                                existMonthEntryMap.put(ordernum, entry);
                                DynamicObject order = waitHandleOrderMap.get(ordernum);
                                currentUsedTripOrders.add(order);
                            }
                        }
                        // The list is never null; it is empty when no line of this trip entry
                        // holds a pending order.
                        if (currentUsedTripOrders == null || currentUsedTripOrders.isEmpty()) {
                            continue;
                        }
                        isUpdate = true;
                        // In this round the traveler ids come from the orders themselves, not from
                        // the trip entry's travelers.
                        Set<Long> travelerIdSet = new HashSet<>(4);
                        currentUsedTripOrders.stream().forEach(tripOrder -> {
                            Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
                            travelerIdSet.add(sourcetravelerId);
                        });
                        logger.info("\u8ba2\u5355\u7b2c\u4e00\u6b21\u8ffd\u52a0{}", travelerIdSet);
                        // This round passes null for the request bill, while rounds two and three
                        // pass reqBill.
                        TripReimCreateOrderEntrysUtil.initOrderEntrys(reimburseBill, tripentry, travelerIdSet, currentUsedTripOrders, isShowInvoiceEntry, existMonthEntryMap,null,null);
                        // Every order matched in this entry is removed from pending, whatever
                        // initOrderEntrys did with it.
                        waitHandleOrders.removeAll(currentUsedTripOrders);
                    }
                    // Head amounts are recomputed once per bill, after all its trip entries have
                    // been handled.
                    if (isUpdate) {
                        //更新金额
                        TripReimburseServiceHelper.updateBillHeadAmount(reimburseBill);
                        updateBillColl.add(reimburseBill);
                    }
                }

                // If all orders are placed, the loop moves to the next request bill; the finally
                // block still saves the changed bills.
                if (waitHandleOrders == null || waitHandleOrders.isEmpty()) {
                    continue;
                }

                //参数 reqbilltoreimbursecount 大于 0 时不再继续追加
                int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(reqBill.getDynamicObject("company")), "reqbilltoreimbursecount");
                if (reqbilltoreimbursecount > 0) {
                    continue;
                }

                //第二次追加：按明细行的行程来源id匹配订单，追加给明细行的差旅人
                Map<String, List<DynamicObject>> tripOrderGroupByTripIdMap = waitHandleOrders.stream()
                        .collect(Collectors.groupingBy(v -> v.getString("tripid"), Collectors.mapping(v -> v, Collectors.toList())));
                // Round two groups the orders still pending after round one by tripid. The
                // grouping is taken once, so a group still lists orders that an earlier entry
                // placed. An order with a null tripid makes groupingBy throw NullPointerException.
                for (DynamicObject reimburseBill : reimburseBills) {
                    boolean isUpdate = false;
                    //差旅报销单明细
                    DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
                    for (DynamicObject tripentry : tripentrys) {
                        // A trip entry's tripentrysourceid is matched against the orders' tripid
                        // values.
                        String sourceTripEntryId = tripentry.getString("tripentrysourceid");
                        if (StringUtils.isBlank(sourceTripEntryId)) {
                            continue;
                        }
                        List<DynamicObject> currentTripOrders = tripOrderGroupByTripIdMap.get(sourceTripEntryId);
                        if (currentTripOrders == null || currentTripOrders.isEmpty()) {
                            continue;
                        }
                        Set<Long> travelerIdSet = new HashSet<>();
                        //获取明细行的差旅人
                        DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                        if (travelers == null || travelers.isEmpty()) {
                            continue;
                        }
                        for (DynamicObject traveler : travelers) {
                            Long travelerId = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
                            travelerIdSet.add(travelerId);
                        }

                        if (travelerIdSet == null || travelerIdSet.isEmpty()) {
                            continue;
                        }
                        logger.info("\u8ba2\u5355\u7b2c\u4e8c\u6b21\u8ffd\u52a0{}", travelerIdSet);
                        // Only the orders that initOrderEntrys reports as appended are removed.
                        // Orders it rejects stay pending for round three.
                        List<DynamicObject> successOrders = TripReimCreateOrderEntrysUtil.
                                initOrderEntrys(reimburseBill, tripentry, travelerIdSet, currentTripOrders, isShowInvoiceEntry, existMonthEntryMap,reqBill,null);
                        if (successOrders != null && !successOrders.isEmpty()) {
                            isUpdate = true;
                            waitHandleOrders.removeAll(successOrders);
                        }
                    }
                    if (isUpdate) {
                        //更新金额
                        TripReimburseServiceHelper.updateBillHeadAmount(reimburseBill);
                        updateBillColl.add(reimburseBill);
                    }
                }
                if (waitHandleOrders == null || waitHandleOrders.isEmpty()) {
                    continue;
                }

                //第三次追加：剩余订单全部追加到第一张报销单的第一条明细
                DynamicObject reimburseBill = reimburseBills.get(0);
                DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
                // If the first bill has no trip entry, the remaining orders are not appended
                // anywhere.
                if (tripentrys != null && !tripentrys.isEmpty()) {
                    DynamicObject tripentry = tripentrys.get(0);
                    Set<Long> travelerIdSet = new HashSet<>(4);
                    waitHandleOrders.stream().forEach(tripOrder -> {
                        Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
                        travelerIdSet.add(sourcetravelerId);
                    });
                    logger.info("\u8ba2\u5355\u7b2c\u4e09\u6b21\u8ffd\u52a0{}", travelerIdSet);
                    TripReimCreateOrderEntrysUtil.
                            initOrderEntrys(reimburseBill, tripentry, travelerIdSet, waitHandleOrders, isShowInvoiceEntry, existMonthEntryMap, reqBill,null);
                    //更新金额
                    TripReimburseServiceHelper.updateBillHeadAmount(reimburseBill);
                    updateBillColl.add(reimburseBill);
                }
            }  catch (Exception e) {
                // The exception is rethrown unchanged. The finally block runs first, so bills
                // changed before the failure are still saved.
                throw e;
            } finally {
                if (updateBillColl.size() > 0) {
                    // All changed reimbursement bills of this request bill are saved in one call.
                    SaveServiceHelper.save(updateBillColl.toArray(new DynamicObject[updateBillColl.size()]));
                }
            }
        }
    }

    /**
   * 按公司的订单自动追加参数，查询出差申请单关联的差旅报销单
   *
   * @param sameCompanyReqBills 按公司分组的出差申请单
   */
  private static Map<Long, List<DynamicObject>> queryReimbursebillsNew(Map<Long, List<DynamicObject>> sameCompanyReqBills) {
      Set<Long> companyIds = sameCompanyReqBills.keySet();
      Iterator<Long> iterator = companyIds.iterator();
      // settingId -> [companyId1, companyId2]
      Map<Integer, Set<Long>> settingIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(16);
      while (iterator.hasNext()) {
          Long companyId = iterator.next();
          // Companies are bucketed by their orderautoappend value. For example, companies 100 and
          // 200 with value 2 and company 300 with value 0 give {2: {100, 200}, 0: {300}}.
          int autoAppend = SystemParamterUtil.getloancheckparam(companyId, "orderautoappend");
          if (settingIdAndCompanyIdMap.containsKey(autoAppend)) {
              settingIdAndCompanyIdMap.get(autoAppend).add(companyId);
          } else {
              Set<Long> companyIdSet = Sets.newHashSetWithExpectedSize(2);
              companyIdSet.add(companyId);
              settingIdAndCompanyIdMap.put(autoAppend, companyIdSet);
          }
      }
      Set<Map.Entry<Integer, Set<Long>>> setEntry = settingIdAndCompanyIdMap.entrySet();
      // settingId -> [reqBill1, reqBill2]
      Map<Integer, List<DynamicObject>> sameSettingReqBills = Maps.newHashMapWithExpectedSize(16);
      // Merges the request bills of every company in a bucket into one list per setting value, so
      // each value needs only one reimbursement query.
      for (Map.Entry<Integer, Set<Long>> settingEntry : setEntry) {
          Integer key = settingEntry.getKey();
          Set<Long> value = settingEntry.getValue();
          sameCompanyReqBills.forEach((k, v) -> {
              if( value.contains(k)) {
                  if (sameSettingReqBills.containsKey(key)) {
                       sameSettingReqBills.get(key).addAll(v);
                  } else {
                      List<DynamicObject> list = Lists.newArrayListWithCapacity(16);
                      list.addAll(v);
                      sameSettingReqBills.put(key,list);
                  }
              }
          });
      }

      Set<Map.Entry<Integer, List<DynamicObject>>> entries = sameSettingReqBills.entrySet();
       //reqBillId => reimburseBillList
      Map<Long, List<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(16);
      for (Map.Entry<Integer, List<DynamicObject>> entry : entries) {
          Integer settIng = entry.getKey();
          List<String> filterList = getFilter(settIng);
          // For a setting with no allowed statuses (0, 1 or any unknown value), no reimbursement
          // bills are looked up and its request bills get no map entry.
          if (filterList.isEmpty()) {
              continue;
          }
          List<DynamicObject> reqBills = entry.getValue();
          Set<Long> ids = reqBills.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
          // Each company sits in exactly one bucket, so request bill ids do not collide across the
          // putAll calls.
          resultMap.putAll(queryReimburseBills(ids, filterList));
      }
      return resultMap;
  }

  //参数值对应可追加的报销单状态：0、1 不追加；2 为 A、D；3 为 A、B、D
  private static List<String> getFilter(Integer autoAppend) {
        // A value other than 2 or 3 also returns an empty list.
        List<String> objects = Lists.newArrayListWithCapacity(4);
        if (autoAppend == 0 || autoAppend == 1) {
            return objects;
        }
        if (autoAppend == 2) {
            objects = Arrays.asList("A","D");
        } else if (autoAppend == 3) {
            objects = Arrays.asList("A","B","D");
        }
      return objects;
  }

    /**
     * Finds the downstream er_tripreimbursebill ids of the given request bills through BOTP
     * tracking. It keeps only those bills whose billstatus is in statusList, and maps each request
     * bill id to its loaded qualifying bills.
     */
    private static Map<Long, List<DynamicObject>> queryReimburseBills(Set<Long> reqBillIds, List<String> statusList) {
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", reqBillIds.toArray(new Long[reqBillIds.size()]));
        // With no downstream reimbursement bill, an empty map is returned and the caller skips
        // these request bills.
        HashSet<Long> reimburseIds = targetBills.get("er_tripreimbursebill");
        if (reimburseIds == null || reimburseIds.isEmpty()) {
            return Collections.emptyMap();
        }
        //key: 出差申请单id, value: 关联的差旅报销单id
        Map<Long, Set<Long>> returnMap = getReqBillIdAndReimburseBillIdMap(reqBillIds, reimburseIds);
        // The status filter is applied after the link map is built. A request bill whose linked
        // bills all have other statuses still gets an entry, holding an empty list, which the main
        // loop skips.
        QFilter reimburFilter = new QFilter("id", "in",reimburseIds).and(new QFilter("billstatus", "in", statusList));
        DynamicObject[] reimburseBillIds =  QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[]{reimburFilter}).toArray(new DynamicObject[0]);
      Set<Long> reimburseIdSets = Arrays.stream(reimburseBillIds).map(v -> v.getLong("id")).collect(Collectors.toSet());
      DynamicObject[] load = BusinessDataServiceHelper.load(reimburseIdSets.toArray(),
              EntityMetadataCache.getDataEntityType("er_tripreimbursebill"));
      Set<Map.Entry<Long, Set<Long>>> entries = returnMap.entrySet();
      Map<Long, List<DynamicObject>> reqBillIdAndReimburseBillMap = Maps.newHashMapWithExpectedSize(16);
      for (Map.Entry<Long, Set<Long>> entry : entries) {
          Long reqBillId = entry.getKey();
          Set<Long> targetReimburseBillIds = entry.getValue();
          // For example, request bill 1 linked to {10, 11}, where only bill 10 has status A under
          // setting 2, maps to [bill10].
          List<DynamicObject> fitReimburseBills = Arrays.stream(load).filter(object -> targetReimburseBillIds.contains(object.getLong("id")))
                  .collect(Collectors.toList());
          reqBillIdAndReimburseBillMap.put(reqBillId,fitReimburseBills);
      }
          return reqBillIdAndReimburseBillMap;
      }

    /**
     * Reads the link-down node of each request bill row and collects the target bill ids that are
     * in reimburseIds. Only the nodes directly under getTNodes are read; deeper levels are not
     * walked.
     */
    private static Map<Long, Set<Long>> getReqBillIdAndReimburseBillIdMap(Set<Long> reqBillIds, HashSet<Long> reimburseIds) {
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("er_tripreqbill", reqBillIds.toArray(new Long[0]), null);
        Map<Long, Set<Long>> returnMap = Maps.newHashMapWithExpectedSize(16);
        for (BFRowLinkDownNode bfRowLinkDownNode : bfRowLinkDownNodes) {
            BFRowId rowId = bfRowLinkDownNode.getRowId();
            Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
            // Several row nodes can belong to the same request bill, so their targets are merged
            // into one set per bill id.
            Long billId = rowId.getBillId();
            Set<Map.Entry<BFRowId, BFRowLinkDownNode>> entries = tNodes.entrySet();
            for (Map.Entry<BFRowId, BFRowLinkDownNode> entry : entries) {
                BFRowId key = entry.getKey();
                Long targetId =key.getBillId();
                // Targets of other bill types, or ids outside reimburseIds, are skipped.
                if(!reimburseIds.contains(targetId)) {
                    continue;
                }
                if (returnMap.containsKey(billId)) {
                    returnMap.get(billId).add(targetId);
                } else {
                    Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
                    ids.add(targetId);
                    returnMap.put(billId, ids);
                }
            }
        }
        return returnMap;
    }

}

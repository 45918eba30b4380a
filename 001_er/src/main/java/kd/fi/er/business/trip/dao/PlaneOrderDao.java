/*
 * Saves flight orders through the generic order flow and adds flight-specific fields. generateData
 * runs the shared save first and then, for suppliers other than ZHONGXING, copies ticket status
 * and itinerary data onto any matching statement line. handleIndividrualData resolves the source
 * form, booker, traveler, department and accounting organisation, and sets order, ticket and sort
 * keys. For ZHONGXING orders it keeps an earlier non-UNUSED ticket status. When the supplier sends
 * an itinerary link and no local copy exists, it uploads the file and stores the returned path.
 */
package kd.fi.er.business.trip.dao;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.fileservice.ErFileServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

import org.apache.commons.lang.StringUtils;

/**
 * [商旅集成,订单保存,机票订单]
 */
public class PlaneOrderDao extends AbstractOrderDao {

    private static final Log logger = LogFactory.getLog(PlaneOrderDao.class);

    @Override
    public void generateData(IDataModel dataModel) throws TripException {
        // The shared save runs first; the statement update that follows reads only the model and
        // existData.
        super.generateData(dataModel);
        PlaneOrderModel orderModel = (PlaneOrderModel)dataModel;
        //非中兴的订单在这里更新对账单状态
        if(!Supplier.ZHONGXING.name().equalsIgnoreCase(orderModel.getServer())) {
            handleCheckingOrderStatus(orderModel, orderModel.getOrderNum());
        }
    }

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        PlaneOrderModel planeOrderModel = (PlaneOrderModel) orderModel;
        String oabillnum = planeOrderModel.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        if (null != reqBillDynamicObject) {
            orderDynamic.set("oabillformid", "er_tripreqbill");
        }
        if (null != dailyApplyBillDynamicObject) {
            orderDynamic.set("oabillformid", "er_dailyapplybill");
        }
        // 取更新前的ticketStatus
        String ticketStatus = orderDynamic.getString("ticketstatus");
        //先设预订人，再设使用人
        DynamicObject sourceUser = existData.getUserMapping().get(planeOrderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        DynamicObject travelUser = existData.getTravelerMapping().get(planeOrderModel.getSourcetravelerid());
        if (travelUser == null) {
            travelUser = existData.getUserMapping().get(planeOrderModel.getSourcetravelerid());
        }

        if (travelUser != null) {
            orderDynamic.set("sourcetravelerid", travelUser.getPkValue());
            orderDynamic.set("travelerdept", getDept((Long)travelUser.getPkValue()));
            handleAccountOrg(travelUser, orderDynamic);
        }

        orderDynamic.set("orderstatus", planeOrderModel.getOrderStatus().getKey());
        orderDynamic.set("ticketstatus", planeOrderModel.getTicketStatus().getKey());
        orderDynamic.set("ordersort", planeOrderModel.getOrderSort().getKey());
        // 如果更新前的状态不是未用，并且供应商是中兴，那继续沿用更新前的状态
        if (!StringUtils.isEmpty(ticketStatus)
                && !"UNUSED".equals(ticketStatus)
                && (Supplier.ZHONGXING.name().equalsIgnoreCase(orderModel.getServer()))) {
            orderDynamic.set("ticketstatus", ticketStatus);
        }

        // 如果供应商提供了机票行程文件的链接地址
        // 并且本地的文件链接地址不存在
        if (!(null == planeOrderModel.getDownloadlink() || planeOrderModel.getDownloadlink().trim().isEmpty())
                && (null == orderDynamic.getString("kddownloadlink") || orderDynamic.getString("kddownloadlink").trim()
                .isEmpty())) {
            String type = "pdf";
            String tempSuffixes = "jpeg|jpg|png|pdf|gif|ofd";
            // The extension comes from the last "word.ext" match in the link; e.g.
            // ".../ticket.jpg?f=doc.pdf" matches ticket.jpg and then doc.pdf, giving pdf. With no
            // match, pdf is kept.
            Pattern pat = Pattern.compile("[\\w]+[\\.](" + tempSuffixes + ")");
            String ownloadlink = planeOrderModel.getDownloadlink();
            orderDynamic.set("downloadlink", ownloadlink);
            String name;
            Matcher mc = pat.matcher(ownloadlink);
            while (mc.find()) {
                name = mc.group();
                logger.info("ErFileServiceHelper_uploadFile>>> matchname{}", name);
                type = name.substring(name.lastIndexOf(".") + 1);
            }
            // 前面加上供应商名字与订单号
            String path = ErFileServiceHelper.uploadFile(ownloadlink,
                    existData.getServer() + "_" + planeOrderModel.getOrderNum() + "." + type, "/trip/plane/");
            logger.info("商旅集成，kddownloadlink:{}", path);

            orderDynamic.set("kddownloadlink", path);
        }
    }

    /**
     * 查询orderNum对应的对账单是否存在，如果存在则处理对账单的ticketStatus,itinerarynum这些信息
     */
    protected void handleCheckingOrderStatus(AbstractOrderModel orderModel, String orderNum) {
        // Statement lines are matched by order number; when the map is missing or has no entry,
        // nothing changes.
        if (existData.getCheckingOrderMapping() != null) {
            DynamicObject checkingOrder = existData.getCheckingOrderMapping().get(orderNum);
            if (checkingOrder != null) {
                PlaneOrderModel planeOrderModel = (PlaneOrderModel)orderModel;
                String ticketstatus = null;
                // Ticket status is copied unless the supplier is XIECHENG with a total amount
                // different from ConvertUtil.getOrderAmountInit(); in that case the logged status
                // stays null.
                if (!Supplier.XIECHENG.name().equalsIgnoreCase(orderModel.getServer()) || planeOrderModel.getTotalAmount()
                        .compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                    ticketstatus = planeOrderModel.getTicketStatus().getKey();
                    checkingOrder.set("ticketstatus", ticketstatus);
                }
                String itinerarynum = planeOrderModel.getItinerarynum();
                Date itinerarydate = planeOrderModel.getItinerarydate();
                String downloadlink = planeOrderModel.getDownloadlink();
                logger.info("商旅集成,订单保存,handleCheckingOrderStatus ticketstatus:" + ticketstatus
                        + "_orderNum:" + orderNum
                        + "_itinerarynum:" + itinerarynum
                        + "_itinerarydate:" + itinerarydate);
                // Itinerary number, date and download link are always overwritten, even with null
                // values from the model.
                checkingOrder.set("itinerarynum", itinerarynum);
                checkingOrder.set("itinerarydate", itinerarydate);
                checkingOrder.set("downloadlink", downloadlink);
            }
        }
    }

}

package kd.fi.er.formplugin.trip.checking;

/**
 * 酒店、机票对账单列表：沿用对账单列表的过滤、批量操作与回调
 */
public class HotelAndPlaneCheckingBillList extends CheckingBillList {
}

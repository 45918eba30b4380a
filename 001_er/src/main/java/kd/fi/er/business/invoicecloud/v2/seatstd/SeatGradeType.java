/*
 * Contract for a seat grade: a code from getKey and a display name from getName.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

/**
 * 座位（舱位）等级：getKey 为等级代码，getName 为显示名称
 */
public interface SeatGradeType {

    String getKey();

    String getName();
}

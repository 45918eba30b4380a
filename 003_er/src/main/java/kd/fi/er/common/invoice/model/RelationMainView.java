/*
 * Callers compare against its two constants; it has no fields or methods.
 */
package kd.fi.er.common.invoice.model;

/**
 * 费用与发票关系的主视角：以费用明细为主，或以发票为主
 */
public enum RelationMainView {
    VIEW_EXPENSE,
    VIEW_INVOICE
}

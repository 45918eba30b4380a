/*
 * Holds one tree report row as a raw value array with its column metadata, plus the organisation
 * position used to group it. set and get locate a column through the metadata and write or read
 * the array in place. Identity rests on rowId alone, so hashing and equality ignore the row data.
 */
package kd.fi.er.report.treerpt;

import java.util.Objects;

import kd.bos.algo.RowMeta;

/**
 * 树形报表的一行：行数据（含 rowid、pid、isgroupnode 等列）及其所属组织在组织结构中的位置
 * （组织 id、上级组织 id、长编码、上级编码、编码，是否叶子组织）。同一 rowid 视为同一行。
 */
public class RowWrap {

    /**
     * Stored as given, not copied, so set writes through to the array the caller passed in.
     */
    private final Object[] rowData;
    private final RowMeta rowMeta;
    private final Boolean isLeaf;
    private final String rowId;
    private final Long orgId;
    private final Long parentOrgId;
    private final String longNumber;
    private final String parentNumber;
    private final String number;

    public RowWrap(Object[] rowData, RowMeta rowMeta, Boolean isLeaf, String rowId, Long orgId, Long parentOrgId,
            String longNumber, String parentNumber, String number) {
        this.rowData = rowData;
        this.rowMeta = rowMeta;
        this.isLeaf = isLeaf;
        this.rowId = rowId;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.longNumber = longNumber;
        this.parentNumber = parentNumber;
        this.number = number;
    }

    public Object[] getRowData() {
        return rowData;
    }

    RowMeta getRowMeta() {
        return rowMeta;
    }

    Boolean getIsLeaf() {
        return isLeaf;
    }

    String getRowId() {
        return rowId;
    }

    Long getOrgId() {
        return orgId;
    }

    Long getParentOrgId() {
        return parentOrgId;
    }

    String getLongNumber() {
        return longNumber;
    }

    String getParentNumber() {
        return parentNumber;
    }

    String getNumber() {
        return number;
    }

    void set(String field, Object value) {
        // A negative index is taken to mean there is no such column, and set then does nothing.
        int index = rowMeta.getFieldIndex(field);
        if (index >= 0) {
            rowData[index] = value;
        }
    }

    Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        // Same rule as set: an unknown column reads as null.
        return index >= 0 ? rowData[index] : null;
    }

    @Override
    public boolean equals(Object o) {
        // Two wraps with null rowIds are equal; hashCode follows the same rowId, keeping the two
        // methods consistent.
        return o instanceof RowWrap && Objects.equals(rowId, ((RowWrap) o).rowId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rowId);
    }
}

/*
 * Plain holder that ties an optional DynamicObject to a row index and the index of its parent row,
 * for linking rows and building expense detail from them. The two-argument constructor leaves the
 * object null until setDynamicObject is called, and every setter stores its value without checks.
 */
package kd.fi.er.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行间关联并生成费用明细
 */
public class DetailExpenseModel {
    private DynamicObject dynamicObject;
    private int rowIndex;

    private int parentIndex;

    public DetailExpenseModel( int rowIndex, int parentIndex) {
        this.rowIndex = rowIndex;
        this.parentIndex = parentIndex;
    }
    public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
        this.dynamicObject = dynamicObject;
        this.rowIndex = rowIndex;
        this.parentIndex = parentIndex;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public void setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
    }

    @Override
    public String toString() {
        // The text shows only the two indexes; the DynamicObject is left out.
        return "DetailExpenseModel{" +
                "rowIndex=" + rowIndex +
                ", parentIndex=" + parentIndex +
                '}';
    }
}

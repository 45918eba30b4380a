/*
 * Names the pool sync ranges; equalRange matches the stored text exactly and case-sensitively, so
 * null gives false.
 */
package kd.fi.er.business.billingpool.model;

public enum PoolSyncRange {
	ALL("all"), MutilAndManual("MutilAndManual");

	String value;

	PoolSyncRange(String value) {
		this.value = value;
	}

	public boolean equalRange(String range) {
		return this.value.equals(range);
	}
}

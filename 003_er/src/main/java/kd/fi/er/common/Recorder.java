/*
 * Mutable single-value holder: the constructor stores the first value, setRecord replaces it,
 * getRecord returns the current one, and null is accepted throughout.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>
 * Description: 保存一个对象<br>
 */
public class Recorder<T> {
	private T record;

	@SdkDeprecated
	public Recorder(T record) {
		this.record = record;
	}

	@SdkDeprecated
	public T getRecord() {
		return record;
	}

	public void setRecord(T record) {
		this.record = record;
	}
}

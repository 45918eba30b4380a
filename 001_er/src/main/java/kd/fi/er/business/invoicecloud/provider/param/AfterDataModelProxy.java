/*
 * Wraps an IDataModel so that each change made through it during invoice import is first written
 * to the info log and then passed on unchanged to the wrapped model. Reads come from
 * DataModelProxy: most of its getters return the model's values directly, and the entry collection
 * and entity type are returned as clones. This subclass adds the write side: field values, the
 * current entry row, deleting, creating and inserting rows, and the beginInit/endInit pair. Every
 * write method does the same three steps in order. It builds a message tagged 【import invoice】
 * with its arguments, hands it to writeLog, then delegates with the same arguments, so the log
 * line exists even if the delegated call throws.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class AfterDataModelProxy extends DataModelProxy {

	/**
	 * A single logger shared by all instances; every message from writeLog goes through it at info
	 * level.
	 */
	private static final Log log = LogFactory.getLog(AfterDataModelProxy.class);

	public AfterDataModelProxy(IDataModel dataModel) {
		super(dataModel);
	}

	/**
	 * The name and value are joined by string concatenation, so a null value is logged as the text
	 * null instead of failing.
	 */
	public void setValue(String propName, Object value) {
		String msg = "【import invoice】AfterDataModelProxy setvalue propName：" + propName + "，value：" + value;
		writeLog(msg);
		dataModel.setValue(propName, value);
	}

	@SdkDeprecated
	public void setValue(String propName, Object value, int rowIndex) {
		String msg = "【import invoice】AfterDataModelProxy setvalue propName：" + propName + "，rowIndex：" + rowIndex
				+ "，value：" + value;
		writeLog(msg);
		dataModel.setValue(propName, value, rowIndex);
	}

	/**
	 * Takes parentRowIndex for nested entries; both indices go into the message so a value can be
	 * traced to its row and parent row.
	 */
	public void setValue(String propName, Object value, int rowIndex, int parentRowIndex) {
		String msg = "【import invoice】AfterDataModelProxy setvalue propName：" + propName + "，rowIndex："
				+ rowIndex + "，parentRowIndex：" + parentRowIndex + "，value：" + value;
		writeLog(msg);
		dataModel.setValue(propName, value, rowIndex, parentRowIndex);
	}

	public void setValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
		// prop.getName() is called while the message is built, so a null prop throws
		// NullPointerException here, before the model is touched.
		String msg = "【import invoice】AfterDataModelProxy setvalue propName：" + prop.getName() + "，value：" + value;
		writeLog(msg);
		dataModel.setValue(prop, dataEntity, value);
	}

	public void setEntryCurrentRowIndex(String entryKey, int index) {
		String msg = "【import invoice】AfterDataModelProxy update entry index entryKey：" + entryKey + "，index：" + index;
		writeLog(msg);
		dataModel.setEntryCurrentRowIndex(entryKey, index);
	}

	public void deleteEntryData(String entryKey) {
		String msg = "【import invoice】AfterDataModelProxy delete entry data deleteEntryData：" + entryKey;
		writeLog(msg);
		dataModel.deleteEntryData(entryKey);
	}

	public void deleteEntryRows(String entryKey, int[] rows) {
		// Arrays.toString renders the indices, so {0, 2} is logged as [0, 2] and a null array as
		// null.
		String msg = "【import invoice】AfterDataModelProxy delete entry data deleteEntryRows：" + entryKey + "，rows："
				+ Arrays.toString(rows);
		writeLog(msg);
		dataModel.deleteEntryRows(entryKey, rows);
	}

	public void deleteEntryRow(String entryKey, int rowIndex) {
		String msg = "【import invoice】AfterDataModelProxy delete entry data deleteEntryRow：" + entryKey + "，rowIndex："
				+ rowIndex;
		writeLog(msg);
		dataModel.deleteEntryRow(entryKey, rowIndex);
	}

	public void createNewEntryRow(String entryKey) {
		String msg = "【import invoice】AfterDataModelProxy create entry data createNewEntryRow：" + entryKey;
		writeLog(msg);
		dataModel.createNewEntryRow(entryKey);
	}

	public void createNewEntryRow(String entryKey, DynamicObject dynamicObject) {
		String msg = "【import invoice】AfterDataModelProxy create entry data createNewEntryRow：" + entryKey + "，dynamicObject："
				+ JSON.toJSONString(dynamicObject);
		writeLog(msg);
		dataModel.createNewEntryRow(entryKey, dynamicObject);
	}

	public void createNewEntryRow(String entryKey, int rowIndex, DynamicObject dynamicObject) {
		String msg = "【import invoice】AfterDataModelProxy create entry data createNewEntryRow：" + entryKey + "，rowIndex："
				+ rowIndex + "，dynamicObject：" + JSON.toJSONString(dynamicObject);
		writeLog(msg);
		dataModel.createNewEntryRow(entryKey, rowIndex, dynamicObject);
	}

	public void batchCreateNewEntryRow(String entryKey, int rowCount) {
		String msg = "【import invoice】AfterDataModelProxy batch create entry data batch CreateNewEntryRow：" + entryKey
				+ "，rowCount：" + rowCount;
		writeLog(msg);
		dataModel.batchCreateNewEntryRow(entryKey, rowCount);
	}

	public void batchInsertEntryRow(String entryKey, int startIndex, int rowCount) {
		String msg = "【import invoice】AfterDataModelProxy batch insert entry row batch Insert Entry Row：" + entryKey + "，startIndex："
				+ startIndex + "，rowCount：" + rowCount;
		writeLog(msg);
		dataModel.batchInsertEntryRow(entryKey, startIndex, rowCount);
	}

	public void insertEntryRow(String entryKey, int rowIndex) {
		String msg = "【import invoice】AfterDataModelProxy batch insert entry row insert Entr Row：" + entryKey + "，rowIndex："
				+ rowIndex;
		writeLog(msg);
		dataModel.insertEntryRow(entryKey, rowIndex);
	}

	public void beginInit() {
		// The message marks the start of a span whose end the matching endInit call logs.
		String msg = "【import invoice】AfterDataModelProxy cancel property change begin";
		writeLog(msg);
		dataModel.beginInit();
	}

	public void endInit() {
		String msg = "【import invoice】AfterDataModelProxy cancel property change end";
		writeLog(msg);
		dataModel.endInit();
	}

	private void writeLog(String msg) {
		// The one place where this class's messages reach the log, so changing the level or target
		// here affects every write method.
		log.info(msg);
	}

}

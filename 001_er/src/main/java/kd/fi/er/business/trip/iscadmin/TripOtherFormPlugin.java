/*
 * Form plugin for the trip ISC admin page whose event handlers take no action. Listener
 * registration, new-data creation and clicks do nothing, and each private helper either has an
 * empty body or returns null or false. The form therefore behaves exactly as the base form plugin
 * does, and no state is shared between the members.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TripOtherFormPlugin extends AbstractFormPlugin {

	/**
	 * The logger is created per class but no statement in this plugin writes to it.
	 */
	private static final Log logger = LogFactory.getLog(TripOtherFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
	}

	public void initialize() {

	}

	private JSONArray getDbInstanceList() {
		return null;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	/**
	 * Fill in db info.
	 */
	private void showDbInfo() {

	}

	private void showBillTables() {

	}

	private void execute() {

	}

	/**
	 * Returns false for every app value, so any caller would treat the password check as failed.
	 */
	private boolean verifyPwd(String app) {
		return Boolean.FALSE;
	}

	private void execute(int index, DBRoute rout, String txt) {

	}

	private void resetExcute() {

	}

	private void executeQuery(int index, DBRoute dbRoute, String sql) {

	}

	/**
	 * Reset result area.
	 */
	private void resetResultArea() {
	}

	/**
	 * get the specified dbinstance by dbRoute
	 *
	 * @param route
	 * @return
	 */
	private DBInstance getDbInstance(DBRoute route) {
		// Returns null for every route, so a caller must handle a missing instance.
		return null;

	}

	private void checkSqlValidity(DBRoute dbRoute, String sql) {

	}

	/**
	 * 脱敏 error message
	 *
	 * @param exception
	 * @param dbInstance
	 * @return
	 */
	private String filterSensitiveInfo(Exception exception, DBInstance dbInstance) {
		// Returns null, not a filtered message, whatever exception and instance are passed.
		return null;
	}

	private void createNewResultPage(int index, DBRoute dbRoute, String sql) {

	}

	private void resetCachedPageIDs() {
	}

	private List<String> getAllCachedPageIds() {
		// Returns null, not an empty list, so iterating the result directly would throw.
		return null;
	}

	private void addPageIdIntoCache(String pageId) {

	}

	private void resetAllTabs() {

	}

	private void showError(int index, Throwable ex) {

	}

	private void showMsg(int index, String msg) {

	}

}

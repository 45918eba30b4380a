/*
 * Renames order numbers for rows whose FSERVER equals the provider code, in the hotel, plane and
 * train order and checking bill tables, and then rewrites every stored copy of each old number.
 * doHotel, doPlane and doTrain run in that order on one background task and fill a shared map from
 * old number to new number. doServiceOrderNum then rewrites comma-joined multi-order strings in
 * reimbursement entries. Finally one transaction applies batched UPDATE statements to the bill,
 * checking, aggregate and entry tables, keyed by the old number.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Upgrade step whose only work is started from afterExecuteSqlWithResult; it keeps no state
 * between calls besides the shared logger.
 */
public class UpgradeDIDIOrdernumService implements IUpgradeService{

	private static Log logger = LogFactory.getLog(UpgradeDIDIOrdernumService.class);

	/**
	 * None of the four arguments is read. The method builds the result, hands the whole rename to
	 * ThreadService.execute, sets the end log and returns. The start log set just before is
	 * replaced by that end log. No count or error from the UPDATE statements is written into the
	 * returned result.
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setLog("didi order num start");
		
		// The task is submitted with the caller's RequestContext, so its queries run under the
		// same request context as this call.
		ThreadService.execute(new Runnable() {

			@Override
			public void run() {
				//缓存滴滴的订单编号
				Map<String,String> ordernumMap = new HashMap<String, String>();
				
				// Call order matters: a later put for the same old number overwrites an earlier
				// one, so a plane or train mapping wins over a hotel mapping. Each checking-table
				// pass skips any number already in the map, whichever method added it.
				doHotel(ordernumMap);
				
				doPlane(ordernumMap);
				
				doTrain(ordernumMap);
				
				// With no number to change, the task ends here without opening a transaction or
				// running any UPDATE.
				if (ordernumMap.isEmpty()) {
					result.setLog("didi order num end");
					return;
				}
				Set<Entry<String, String>> entries = ordernumMap.entrySet();
				
				int size = entries.size();
	            // Only tripentryqll can hold more than size rows, because doServiceOrderNum
	            // appends a pair for each rewritten comma-joined string before the per-number
	            // pairs are added below.
	            List<Object[]> tripentryqll = new ArrayList<>(size);
	            List<Object[]> ordersql = new ArrayList<>(size);
	            List<Object[]> checkingsql = new ArrayList<>(size);
	            List<Object[]> allordersql = new ArrayList<>(size);
	            
	            // This must run before the loop below. It reads the complete map to rebuild
	            // multi-order strings, and its pairs are placed ahead of the single-number pairs
	            // in the shared list.
	            doServiceOrderNum(tripentryqll,entries);
	            
	            Iterator<Entry<String, String>> entryIterator = entries.iterator();
        		while (entryIterator .hasNext()) {
        			Entry<String, String> entry = entryIterator.next();
        			String oldfordernum = entry.getKey();
        			String newfordernum = entry.getValue();
        			// Parameter order follows the bill UPDATE: FORDERNUM and FBILLNO both get the
        			// new number, FORIORDERNUM keeps the old one, and the last value is the WHERE
        			// key. For example, the pair T1-a -> T1-P-C-T gives {T1-P-C-T, T1-P-C-T, T1-a,
        			// T1-a}.
        			ordersql.add(new Object[]{newfordernum,newfordernum,oldfordernum,oldfordernum});
        			// Checking and aggregate tables have no FORIORDERNUM column in these
        			// statements, so their rows carry three values: new, new, old.
        			checkingsql.add(new Object[]{newfordernum,newfordernum,oldfordernum});
        			allordersql.add(new Object[]{newfordernum,newfordernum,oldfordernum});
        			// Two-value rows {new, old} serve four entry tables whose number column has
        			// different names but the same set-new-where-old shape.
        			tripentryqll.add(new Object[]{newfordernum,oldfordernum});
        		}
        		
        		// Each UPDATE below runs in turn on this thread inside the transaction, and the
        		// parameter lists are shared between statements without being copied. Any
        		// exception raised here reaches the inner catch, which marks the transaction for
        		// rollback and rethrows unchecked.
        		try(TXHandle txHandle = TX.required()) {
					try {
						if (!ordersql.isEmpty()) {
							// Each batch matches rows by exact equality on the old number, so a
							// row whose number was not in the map is never touched. All three bill
							// tables reuse the same parameter rows.
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_HOTELBILL SET FORDERNUM = ?,FBILLNO = ?,FORIORDERNUM = ? WHERE FORDERNUM = ?;", ordersql);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_PLANEBILL SET FORDERNUM = ?,FBILLNO = ?,FORIORDERNUM = ? WHERE FORDERNUM = ?;", ordersql);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_TRAINBILL SET FORDERNUM = ?,FBILLNO = ?,FORIORDERNUM = ? WHERE FORDERNUM = ?;", ordersql);
						}
						if (!checkingsql.isEmpty()) {
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_HOTELCHECKINGBILL SET FORDERNUM = ?,FBILLNO = ? WHERE FORDERNUM = ?;", checkingsql);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_PLANECHECKINGBILL SET FORDERNUM = ?,FBILLNO = ? WHERE FORDERNUM = ?;", checkingsql);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_TRAINCHECKINGBILL SET FORDERNUM = ?,FBILLNO = ? WHERE FORDERNUM = ?;", checkingsql);
						}
						if (!allordersql.isEmpty()) {
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_ALLORDERBILL SET FORDERNUM = ?,FBILLNO = ? WHERE FORDERNUM = ?;", allordersql);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_ALLCHECKINGBILL SET FORDERNUM = ?,FBILLNO = ? WHERE FORDERNUM = ?;", allordersql);
						}
						
						if (!tripentryqll.isEmpty()) {
							// These entry tables receive both the rewritten comma-joined strings
							// and the single-number pairs, because the same list feeds every
							// statement here.
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_CHECKINGPAYENTRY SET FCHECKINGBILLNUM = ? WHERE FCHECKINGBILLNUM = ?;", tripentryqll);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_REIMBURSEENTRY SET FORDERNUM = ? WHERE FORDERNUM = ?;", tripentryqll);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_DAILYREMORDERENTRY SET FORDERNUMBER = ? WHERE FORDERNUMBER = ?;", tripentryqll);
							DB.executeBatch(DBRoute.of("er"), "UPDATE T_ER_PUBLICREMORDERENTRY SET FORDERNUMBER = ? WHERE FORDERNUMBER = ?;", tripentryqll);
						}
                        
					}catch (Exception e) {
						// Marking rollback before rethrowing keeps all of the UPDATE batches above
						// from being kept in part when one batch fails.
						txHandle.markRollback();
                        throw new RuntimeException(e);
					}
				}catch (Exception e) {
					// This outer catch also wraps exceptions that come from opening or closing the
					// transaction handle, so the Runnable only ever throws unchecked exceptions.
					throw new RuntimeException(e);
				}
			}
		}, TaskType.ER_LOWFREQUENCYTASK_TASK,RequestContext.get());
		
        // The returned result always carries this end log. The task's own end log is set only on
        // the path where the map is empty.
        result.setLog("didi order num end");
		return result;
	}

	/**
	 * Appends {rewritten string, original string} pairs to tripentryqll, and returns that same
	 * list. The rows are reimbursement entries for the provider whose order number field contains
	 * a comma and whose expense item has a FOPERATIONTYPE containing 7. If no expense item
	 * matches, the second query is skipped and nothing is appended.
	 */
	private List doServiceOrderNum(List tripentryqll,Set<Entry<String, String>> entries) {
		List<Long> expenseitemIds = new ArrayList<>(8);
		// The item IDs are collected first because the next query needs them as a literal IN list.
		// An empty IN list would be invalid SQL, which is why the next query is guarded.
		DB.query(DBRoute.of("er"), "SELECT FID FROM T_ER_TRIPEXPENSEITEM WHERE FOPERATIONTYPE  like '%7%' ", new ResultSetHandler<Object>() {
			
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					
					Long fid = resultSet.getLong("FID");
					expenseitemIds.add(fid);
				}
				return null;
			}
		});
		List<String> serviceOrderNumList = new ArrayList<>();
		if (!expenseitemIds.isEmpty()) {
			// The IN list is built by joining the numeric IDs with commas, so it holds only long
			// values read from the first query.
			DB.query(DBRoute.of("er"), "SELECT FORDERNUM FROM T_ER_REIMBURSEENTRY WHERE FPROVIDER = 'DIDI' AND FORDERNUM  like '%,%' AND FEXPENSEITEMID IN (" + StringUtils.join(expenseitemIds.toArray(), ',') + ")", new ResultSetHandler<Object>() {
				
				@Override
				public Object handle(ResultSet resultSet) throws Exception {
					while(resultSet.next()) {
						
						String FORDERNUM = resultSet.getString("FORDERNUM");
						serviceOrderNumList.add(FORDERNUM);
					}
					return null;
				}
			});
		}
		
		if (!serviceOrderNumList.isEmpty()) {
			for (String old : serviceOrderNumList) {
        		String replace = old;
        		Iterator<Entry<String, String>> entryIterator = entries.iterator();
        		while (entryIterator.hasNext()) {
        			Entry<String, String> entry = entryIterator.next();
        			String oldfordernum = entry.getKey();
        			String newfordernum = entry.getValue();
        			// Matching is by whole comma-separated number, applied in map iteration order. A
        			// new number equal to a later key would be replaced again. A field that does not
        			// even contain the number as text cannot hold it as a part, so it is not split.
        			if (replace.contains(oldfordernum)) {
        				// The limit of -1 keeps trailing empty parts, so String.join rebuilds the
        				// string with its original commas. For example, with A-x -> A-P-C-O, the
        				// string A-x,B-y, becomes A-P-C-O,B-y, with its trailing comma kept.
        				String[] parts = replace.split(",", -1);
        				for (int k = 0; k < parts.length; k++) {
        					if (parts[k].equals(oldfordernum)) {
        						parts[k] = newfordernum;
        					}
        				}
        				replace = String.join(",", parts);
        			}
        		}
        		// Only strings that actually changed produce an UPDATE pair. A string that appears
        		// twice in the query result yields two identical pairs.
        		if (!old.equals(replace)) {
        			tripentryqll.add(new Object[] {replace,old});
				}
        	}
		}
		return tripentryqll;
	}

	/**
	 * Builds new train numbers from T_ER_TRAINBILL, then from T_ER_TRAINCHECKINGBILL, taking the
	 * arrival address from each table's _A companion joined by FID. It adds an entry to
	 * ordernumMap only when the new number differs from the old one.
	 */
	private void doTrain(Map<String, String> ordernumMap) {
		String selectsql = "SELECT FID,FORDERNUM,FORDERSTATUS,FPASSEGERNAME FROM T_ER_TRAINBILL WHERE FSERVER = 'DIDI'";

        Map<String, Map<String, Object>> ordernumResultMapTrain= new HashMap<String, Map<String, Object>>();
        Set<Long> fids = new HashSet<>();
        // Rows are keyed by order number, so when two rows share a number the later row replaces
        // the earlier one. The FID set still holds every FID, so the address query covers all
        // rows.
        DB.query(DBRoute.of("er"), selectsql, new ResultSetHandler<Object>() {
			
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					
					Long fid = resultSet.getLong("FID");
					fids.add(fid);
					Map<String, Object> map = new HashMap<>(8);
					String FPASSEGERNAME = resultSet.getString("FPASSEGERNAME");
					String fordernum = resultSet.getString("FORDERNUM");
					String forderstatus = resultSet.getString("FORDERSTATUS");
					map.put("FID", fid);
					map.put("FPASSEGERNAME", FPASSEGERNAME);
					map.put("FORDERSTATUS", forderstatus);
					map.put("FORDERNUM", fordernum);
					ordernumResultMapTrain.put(fordernum, map);
				}
				return null;
			}
		});
        Map<Long, String> orderAMapTrain = new HashMap<Long, String>();
        if (!fids.isEmpty()) {
			// An FID with no row in the _A table leaves no address in the map, and the address
			// part of the new number then becomes empty.
			DB.query(DBRoute.of("er"), "SELECT FID,FARRIVEADDRESS FROM T_ER_TRAINBILL_A WHERE FID IN (" + StringUtils.join(fids.toArray(), ',') + ")", new ResultSetHandler<Object>() {
				
				@Override
				public Object handle(ResultSet resultSet) throws Exception {
					while(resultSet.next()) {
						
						Long fid = resultSet.getLong("FID");
						String FARRIVEADDRESS = resultSet.getString("FARRIVEADDRESS");
						orderAMapTrain.put(fid,FARRIVEADDRESS);
					}
					return null;
				}
			});
		}
        Iterator<Entry<String, Map<String, Object>>> iteratorTrain = ordernumResultMapTrain.entrySet().iterator();
		while(iteratorTrain.hasNext()) {
			Entry<String, Map<String, Object>> next = iteratorTrain.next();
			Map<String, Object> resultSet = next.getValue();
			try {
				Long fid = (Long)resultSet.get("FID");
				String fpassegername = (String)resultSet.get("FPASSEGERNAME");
				String fordernum = (String)resultSet.get("FORDERNUM");
				String forderstatus = (String)resultSet.get("FORDERSTATUS");
				String farriveaddress = orderAMapTrain.get(fid);
				// A row with a null order number is kept under the null key by the HashMap but is
				// skipped here, so it never enters ordernumMap.
				if (null!=fordernum) {
					String ordertype = "O";
					// Status 2 gives G and 3 gives T; 1 and any other value keep the default O. A
					// null status throws on equals and falls to the catch below, so that row is
					// skipped.
					if (forderstatus.equals("2")) {
						ordertype = "G";
					}
					if (forderstatus.equals("1")) {
						ordertype = "O";
					}
					if (forderstatus.equals("3")) {
						ordertype = "T";
					}
					fpassegername = fpassegername==null?"":fpassegername;
					farriveaddress = farriveaddress==null?"":farriveaddress;
					// Only the first dash-separated segment of the old number is kept. For
					// example, T1-a-b with passenger P, address C and status 3 becomes T1-P-C-T.
					String[] split = fordernum.split("-");
					//新编号：原单号首段 + "-" + 乘客 + "-" + 到达地 + "-" + 订单类型
					String newfordernum = split[0] + "-" + fpassegername + "-" + farriveaddress + "-" + ordertype;
					// Numbers already in the new form map to themselves and are left out, so
					// running the step again adds no entry for them.
					if (!fordernum.equals(newfordernum)) {
						ordernumMap.put(fordernum, newfordernum);
					}
				}
			} catch (Exception e) {
				// Unlike the checking pass, this handler logs without the exception, so the
				// failing row is identified only by being absent from the map.
				logger.error("ordernum upgradle error1");
			}
		}
		
        // The checking pass repeats the bill pass against the checking tables. Its result-set
        // handler reads ordernumMap, so it must run after the bill loop above has filled the map.
        String selectCheckingsql = "SELECT FID,FORDERNUM,FORDERSTATUS,FPASSEGERNAME FROM T_ER_TRAINCHECKINGBILL WHERE FSERVER = 'DIDI'";
        Map<String, Map<String, Object>> checkingOrdernumResultMapTrain= new HashMap<String, Map<String, Object>>();
        Set<Long> checkingFids = new HashSet<>();
        DB.query(DBRoute.of("er"), selectCheckingsql, new ResultSetHandler<Object>() {
			
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					
					Long fid = resultSet.getLong("FID");
					checkingFids.add(fid);
					Map<String, Object> map = new HashMap<>(8);
					String fpassegername = resultSet.getString("FPASSEGERNAME");
					String fordernum = resultSet.getString("FORDERNUM");
					String forderstatus = resultSet.getString("FORDERSTATUS");
					map.put("FID", fid);
					map.put("FPASSEGERNAME", fpassegername);
					map.put("FORDERSTATUS", forderstatus);
					map.put("FORDERNUM", fordernum);
					// A checking number already mapped, by this method's bill pass or by an
					// earlier method, keeps that mapping and is not recomputed from checking data.
					if (null==ordernumMap.get(fordernum)) {
						checkingOrdernumResultMapTrain.put(fordernum, map);
					}
				}
				return null;
			}
		});
        Map<Long, String> checkingOrderAMapTrain = new HashMap<Long, String>();
        if (!checkingFids.isEmpty()) {
        	DB.query(DBRoute.of("er"), "SELECT FID,FARRIVEADDRESS FROM T_ER_TRAINCHECKINGBILL_A WHERE FID IN (" + StringUtils.join(checkingFids.toArray(), ',') + ")", new ResultSetHandler<Object>() {
        		
        		@Override
        		public Object handle(ResultSet resultSet) throws Exception {
        			while(resultSet.next()) {
        				
        				Long fid = resultSet.getLong("FID");
        				String FARRIVEADDRESS = resultSet.getString("FARRIVEADDRESS");
        				checkingOrderAMapTrain.put(fid,FARRIVEADDRESS);
        			}
        			return null;
        		}
        	});
        }
        Iterator<Entry<String, Map<String, Object>>> checkingIteratorTrain= checkingOrdernumResultMapTrain.entrySet().iterator();
        while(checkingIteratorTrain.hasNext()) {
			Entry<String, Map<String, Object>> next = checkingIteratorTrain.next();
			Map<String, Object> resultSet = next.getValue();
			try {
				Long fid = (Long)resultSet.get("FID");
				String fpassegername = (String)resultSet.get("FPASSEGERNAME");
				String fordernum = (String)resultSet.get("FORDERNUM");
				String forderstatus = (String)resultSet.get("FORDERSTATUS");
				String farriveaddress = checkingOrderAMapTrain.get(fid);
				if (null!=fordernum) {
					String ordertype = "O";
					if (forderstatus.equals("2")) {
						ordertype = "G";
					}
					if (forderstatus.equals("1")) {
						ordertype = "O";
					}
					if (forderstatus.equals("3")) {
						ordertype = "T";
					}
					fpassegername = fpassegername==null?"":fpassegername;
					farriveaddress = farriveaddress==null?"":farriveaddress;
					String[] split = fordernum.split("-");
					//新编号：原单号首段 + "-" + 乘客 + "-" + 到达地 + "-" + 订单类型
					String newfordernum = split[0] + "-" + fpassegername + "-" + farriveaddress + "-" + ordertype;
					if (!fordernum.equals(newfordernum)) {
						ordernumMap.put(fordernum, newfordernum);
					}
				}
			} catch (Exception e) {
				logger.error("ordernum upgradle error2",e);
			}
		}
	}

	/**
	 * Builds new plane numbers from T_ER_PLANEBILL and then T_ER_PLANECHECKINGBILL. It reads the
	 * traveller, destination city and order type straight from each row, so no companion-table
	 * lookup is needed.
	 */
	private void doPlane(Map<String, String> ordernumMap) {
		String selectsql = "SELECT FID,FORDERNUM,FORDERTYPE,FTRAVELERNAME,FTOCITYNAME FROM T_ER_PLANEBILL WHERE FSERVER = 'DIDI'";

        Map<String, Map<String, Object>> ordernumResultMapPlane = new HashMap<String, Map<String, Object>>();
        DB.query(DBRoute.of("er"), selectsql, new ResultSetHandler<Object>() {
			
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					
					Long fid = resultSet.getLong("FID");
					Map<String, Object> map = new HashMap<>(8);
					String ftravelername = resultSet.getString("FTRAVELERNAME");
					String fordernum = resultSet.getString("FORDERNUM");
					String fordertype = resultSet.getString("FORDERTYPE");
					String ftocityname = resultSet.getString("FTOCITYNAME");
					
					map.put("FID", fid);
					map.put("FTRAVELERNAME", ftravelername);
					map.put("FORDERTYPE", fordertype);
					map.put("FORDERNUM", fordernum);
					map.put("FTOCITYNAME", ftocityname);
					// As with the train query, rows that share an order number collapse to the
					// last one read, and a null order number is skipped later.
					ordernumResultMapPlane.put(fordernum, map);
				}
				return null;
			}
		});
        
        Iterator<Entry<String, Map<String, Object>>> iteratorPlane = ordernumResultMapPlane.entrySet().iterator();
		while(iteratorPlane.hasNext()) {
			Entry<String, Map<String, Object>> next = iteratorPlane.next();
			Map<String, Object> resultSet = next.getValue();
			try {
				String ftravelername = (String)resultSet.get("FTRAVELERNAME");
				String fordernum = (String)resultSet.get("FORDERNUM");
				String fordertype = (String)resultSet.get("FORDERTYPE");
				String ftocityname = (String)resultSet.get("FTOCITYNAME");
				
				if (null!=fordernum) {
					ftravelername = ftravelername==null?"":ftravelername;
					ftocityname = ftocityname==null?"":ftocityname;
					String[] split = fordernum.split("-");
					//生成规则：单据编号 + "-" + 出行人 + "-" + 城市 + "-" + 机票类型
					String newfordernum = split[0] + "-" + ftravelername + "-" + ftocityname + "-" + (fordertype==null?"":fordertype);
					// split always returns at least one element, even for an empty string, so this
					// index is never negative.
					int i = split.length-1;
					// A last segment of exactly 1, 2 or 3 is kept as a suffix. For example,
					// P9-x-y-2 with traveller T, city C and type X becomes P9-T-C-X-2, while
					// P9-x-y-5 becomes P9-T-C-X.
					if (split[i].equals("1") || split[i].equals("2") || split[i].equals("3")) {
						newfordernum = newfordernum + "-" + split[i];
					}
					if (!fordernum.equals(newfordernum)) {
						ordernumMap.put(fordernum, newfordernum);
					}
				}
			} catch (Exception e) {
				// Any exception while building a number skips only that row; the loop goes on with
				// the remaining numbers.
				logger.error("ordernum upgradle error1");
			}
		}

		// Runs after the plane bill loop so that the handler below can skip numbers that loop, or
		// doHotel, has already mapped.
		String selectCheckingsql = "SELECT FID,FORDERNUM,FORDERTYPE,FTRAVELERNAME,FTOCITYNAME FROM T_ER_PLANECHECKINGBILL WHERE FSERVER = 'DIDI'";
        Map<String, Map<String, Object>> checkingOrdernumResultMapPlane = new HashMap<String, Map<String, Object>>();
        DB.query(DBRoute.of("er"), selectCheckingsql, new ResultSetHandler<Object>() {
			
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					
					Long fid = resultSet.getLong("FID");
					Map<String, Object> map = new HashMap<>(8);
					String ftravelername = resultSet.getString("FTRAVELERNAME");
					String fordernum = resultSet.getString("FORDERNUM");
					String fordertype = resultSet.getString("FORDERTYPE");
					String ftocityname = resultSet.getString("FTOCITYNAME");
					
					map.put("FID", fid);
					map.put("FTRAVELERNAME", ftravelername);
					map.put("FORDERTYPE", fordertype);
					map.put("FORDERNUM", fordernum);
					map.put("FTOCITYNAME", ftocityname);
					// A null order number also passes this check, since HashMap returns null for
					// an unmapped null key; the null check in the loop below then drops it.
					if (null==ordernumMap.get(fordernum)) {
						checkingOrdernumResultMapPlane.put(fordernum, map);
					}
				}
				return null;
			}
		});
        
        Iterator<Entry<String, Map<String, Object>>> checkingIteratorPlane= checkingOrdernumResultMapPlane.entrySet().iterator();
        while(checkingIteratorPlane.hasNext()) {
			Entry<String, Map<String, Object>> next = checkingIteratorPlane.next();
			Map<String, Object> resultSet = next.getValue();
			try {
				String ftravelername = (String)resultSet.get("FTRAVELERNAME");
				String fordernum = (String)resultSet.get("FORDERNUM");
				String fordertype = (String)resultSet.get("FORDERTYPE");
				String ftocityname = (String)resultSet.get("FTOCITYNAME");
				if (null!=fordernum) {
					ftravelername = ftravelername==null?"":ftravelername;
					ftocityname = ftocityname==null?"":ftocityname;
					String[] split = fordernum.split("-");
					//生成规则：单据编号 + "-" + 出行人 + "-" + 城市 + "-" + 机票类型
					String newfordernum = split[0] + "-" + ftravelername + "-" + ftocityname + "-" + (fordertype==null?"":fordertype);
					int i = split.length-1;
					if (split[i].equals("1") || split[i].equals("2") || split[i].equals("3")) {
						newfordernum = newfordernum + "-" + split[i];
					}
					if (!fordernum.equals(newfordernum)) {
						ordernumMap.put(fordernum, newfordernum);
					}
				}
			} catch (Exception e) {
				logger.error("ordernum upgradle error2",e);
			}
		}
	}

	/**
	 * Builds new hotel numbers from T_ER_HOTELBILL and then T_ER_HOTELCHECKINGBILL. It keeps the
	 * first two dash-separated segments of the old number and appends the traveller and order
	 * type. No companion table is read.
	 */
	private void doHotel(Map<String, String> ordernumMap) {
		String selectsql = "SELECT FID,FORDERNUM,FORDERTYPE,FTRAVELERNAME FROM T_ER_HOTELBILL WHERE FSERVER = 'DIDI'";

        Map<String, Map<String, Object>> ordernumResultMapHotel = new HashMap<String, Map<String, Object>>();
        DB.query(DBRoute.of("er"), selectsql, new ResultSetHandler<Object>() {
			
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					
					Long fid = resultSet.getLong("FID");
					Map<String, Object> map = new HashMap<>(8);
					String ftravelername = resultSet.getString("FTRAVELERNAME");
					String fordernum = resultSet.getString("FORDERNUM");
					String fordertype = resultSet.getString("FORDERTYPE");
					map.put("FID", fid);
					map.put("FTRAVELERNAME", ftravelername);
					map.put("FORDERTYPE", fordertype);
					map.put("FORDERNUM", fordernum);
					ordernumResultMapHotel.put(fordernum, map);
				}
				return null;
			}
		});
        Iterator<Entry<String, Map<String, Object>>> iteratorHotel = ordernumResultMapHotel.entrySet().iterator();
		while(iteratorHotel.hasNext()) {
			Entry<String, Map<String, Object>> next = iteratorHotel.next();
			Map<String, Object> resultSet = next.getValue();
			try {
				String ftravelername = (String)resultSet.get("FTRAVELERNAME");
				String fordernum = (String)resultSet.get("FORDERNUM");
				String fordertype = (String)resultSet.get("FORDERTYPE");
				if (null!=fordernum) {
					ftravelername = ftravelername==null?"":ftravelername;
					String[] split = fordernum.split("-");
					//新编号：原单号前两段 + "-" + 出行人 + "-" + 订单类型
					String newfordernum = split[0] + "-" + split[1] + "-" + ftravelername + "-" + (fordertype==null?"":fordertype);
					if (!fordernum.equals(newfordernum)) {
						ordernumMap.put(fordernum, newfordernum);
					}
				}
			} catch (Exception e) {
				// The skipped row is simply absent from ordernumMap; the numbers on other rows are
				// still converted.
				logger.error("ordernum upgradle error1");
			}
		}
		
        // This query runs only after the bill loop has finished, because its handler checks
        // ordernumMap to leave out numbers that pass already mapped.
        String selectCheckingsql = "SELECT FID,FORDERNUM,FORDERTYPE,FTRAVELERNAME FROM T_ER_HOTELCHECKINGBILL WHERE FSERVER = 'DIDI'";
        Map<String, Map<String, Object>> checkingOrdernumResultMapHotel = new HashMap<String, Map<String, Object>>();
        DB.query(DBRoute.of("er"), selectCheckingsql, new ResultSetHandler<Object>() {
			
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					
					// FID is neither read nor stored in this pass, since the hotel number is built
					// without any companion-table lookup.
					Map<String, Object> map = new HashMap<>(8);
					String ftravelername = resultSet.getString("FTRAVELERNAME");
					String fordernum = resultSet.getString("FORDERNUM");
					String fordertype = resultSet.getString("FORDERTYPE");
					
					map.put("FTRAVELERNAME", ftravelername);
					map.put("FORDERTYPE", fordertype);
					map.put("FORDERNUM", fordernum);
					// Checking rows sharing a number collapse to the last one read, and numbers
					// already mapped by the bill pass are not recomputed.
					if (null==ordernumMap.get(fordernum)) {
						checkingOrdernumResultMapHotel.put(fordernum, map);
					}
				}
				return null;
			}
		});
                
        Iterator<Entry<String, Map<String, Object>>> checkingIteratorHotel = checkingOrdernumResultMapHotel.entrySet().iterator();
		while(checkingIteratorHotel.hasNext()) {
			Entry<String, Map<String, Object>> next = checkingIteratorHotel.next();
			Map<String, Object> resultSet = next.getValue();
			try {
				String ftravelername = (String)resultSet.get("FTRAVELERNAME");
				String fordernum = (String)resultSet.get("FORDERNUM");
				String fordertype = (String)resultSet.get("FORDERTYPE");
				if (null!=fordernum) {
					ftravelername = ftravelername==null?"":ftravelername;
					String[] split = fordernum.split("-");
					//新编号：原单号前两段 + "-" + 出行人 + "-" + 订单类型
					String newfordernum = split[0] + "-" + split[1] + "-" + ftravelername + "-" + (fordertype==null?"":fordertype);
					if (!fordernum.equals(newfordernum)) {
						ordernumMap.put(fordernum, newfordernum);
					}
				}
			} catch (Exception e) {
				logger.error("ordernum upgradle error2",e);
			}
		}
	}

}

/*
 * Pushes a Ctrip request-bill detail query through the base push flow. The only added step records
 * the "billno" parameter on the sync log before the base query criteria are built; the other
 * overrides just delegate.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * 携程用准确的申请单号获取申请单详情
 **/
public class CtripReqInvoke extends PushInvoke {

	private static Log logger = LogFactory.getLog(CtripReqInvoke.class);

	@Override
	public Object execute(Map<String, Object> params) {
		Object execute = super.execute(params);
		return execute;
	}

	@Override
	public Object fieldmapping(Object data) {
			return super.fieldmapping(data);
	}

	@Override
	protected void setQueryMap(Map query) {
		super.setQueryMap(query);
	}

	@Override
		public Object querycriteria() {
			// When params is null or has no "billno", the log gets no bill number.
			if(null != params && null != params.get("billno")){
				tripSyncLogParam.setBillno(params.get("billno").toString());
			}
			return super.querycriteria();
	}
}

/*
 * Signs each batch push for Supplier.TONGCHENG before handing it to PushInvoke. It digests the
 * request body and combines that digest with reservedfield3 from the supplier's er_biz_info
 * record. The result goes into the fieldmap URL as a sign query parameter, and that URL is also
 * recorded as the request URL.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.common.utils.MD5;

/**
 * 同程通用切面
 *
 */
public class DTGCommonInvoke extends PushInvoke {

    private static final Log logger = LogFactory.getLog(DTGCommonInvoke.class);

    @Override
    public Object batpush (Object object) {
        if (object == null) {
            return object;
        }
        JSONObject result = (JSONObject) object;
        // The sign is the lower-cased digest of this lower-cased body digest followed by
        // reservedfield3; the body text is trimmed first.
        String bodyDigest = MD5.md5crypt(result.toString().trim()).toLowerCase();

        DynamicObject bizInfo = QueryServiceHelper.queryOne("er_biz_info", "reservedfield3",
            new QFilter[] {new QFilter("number", "=", Supplier.TONGCHENG.name())});
        String sign = MD5.md5crypt(bodyDigest + bizInfo.getString("reservedfield3")).toLowerCase();

        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        String url=fieldmap.getString("url");
        // Any existing query string is dropped so the new sign replaces the old one; e.g.
        // base?sign=abc becomes base?sign=<new>.
        if(url.contains("?")){
            url=url.substring(0,url.indexOf("?"));
        }
        url= url+"?sign="+ sign;
        fieldmap.set("url", url);
        tripSyncLogParam.setRequesturl(fieldmap.getString("url"));
        return super.batpush(object);
    }
}

/*
 * Output-side base for org sync that stamps the time of the last full successful sync.
 */
package kd.fi.er.business.trip.service.function;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public abstract class AbstractOrgInvoke<T> extends OutPutFunctionTemp {

    protected DynamicObject bizInfoObject = null;

    protected String lastSyncOrgTamp;

    @Override
    public String execute() {
        String code = super.execute();
        // Runs that name specific orgs or users return the code without moving the timestamp.
        if (params != null && (null != params.get("orgList") || null != params.get("userList"))) {
            return code;
        }
        // Only code "200" writes the current local time, as yyyy-MM-dd HH:mm:ss, to
        // lastsyncorgtamp and saves it, so bizInfoObject must be set before execute.
        if ("200".equals(code)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(new Date());
            bizInfoObject.set("lastsyncorgtamp", currentTime);
            SaveServiceHelper.save(new DynamicObject[]{bizInfoObject});
        }
        return code;
    }

    @Override
    protected Object getInnerData() {
        return null;
    }


    @Override
    protected String function() {
        return "orgInvoke";
    }


}

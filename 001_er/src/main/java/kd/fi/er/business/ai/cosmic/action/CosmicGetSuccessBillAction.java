/*
 * Releases the "modify" lock on bill billid of entityName and picks the final bill. The choice is
 * billid2 if given, else billid1, else billid itself. The chosen bill's lock is also released, and
 * the bills it replaces are deleted. billid and billIFrameUrl in the result describe the chosen
 * bill. A blank billid or entityName returns only errorMsg, with no lock released.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 释放单据的修改锁并返回最终单据，删除被替代的单据
 */
public class CosmicGetSuccessBillAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicGetSuccessBillAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(16);
        String billId = params.get("billid");
        if (StringUtils.isBlank(billId)){
            returnParams.put("errorMsg","billid is null");
            return returnParams;
        }
        String entityName = params.get("entityName");
        if (StringUtils.isBlank(entityName)){
            returnParams.put("errorMsg","entityName is null");
            return returnParams;
        }
        //释放单据的修改锁
        MutexHelper.release(entityName, "modify", billId);
        String billId1 = params.get("billid1");
        String billId2 = params.get("billid2");
        // billid2 takes priority over billid1. The iframe URL is read from the parameter with the
        // same suffix as the chosen id.
        if (StringUtils.isNotBlank(billId2)){
            returnParams.put("billid",billId2);
            returnParams.put("billIFrameUrl",params.get("billIFrameUrl2"));
            MutexHelper.release(entityName, "modify", billId2);
            //返回billId2对应的单据，删除billId与billId1对应的单据
            List<Long> ids = new ArrayList<>();
            // Both earlier bills are deleted in one call. Their ids must parse as longs, or
            // Long.valueOf throws before anything is deleted.
            ids.add(Long.valueOf(billId));
            ids.add(Long.valueOf(billId1));
            DeleteServiceHelper.delete(entityName,new QFilter[]{new QFilter("id","in",ids)});
        }else if (StringUtils.isNotBlank(billId1)){
            logger.info("CosmicGetSuccessReqBillAction billid{},billid1{}",billId,billId1);
            returnParams.put("billid",billId1);
            returnParams.put("billIFrameUrl",params.get("billIFrameUrl1"));
            MutexHelper.release(entityName, "modify", billId1);
            // Only the original bill is replaced here, so only billid is deleted.
            DeleteServiceHelper.delete(entityName,new QFilter[]{new QFilter("id","=",Long.valueOf(billId))});
        }else {
            // No replacement was given: the original bill is returned with the plain
            // billIFrameUrl, and nothing is deleted.
            returnParams.put("billid",billId);
            returnParams.put("billIFrameUrl",params.get("billIFrameUrl"));
        }
        return returnParams;
    }

}

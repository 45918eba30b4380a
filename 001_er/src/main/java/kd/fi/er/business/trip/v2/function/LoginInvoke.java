/*
 * Opens a third-party page after logging in: it checks for a stop, queries, maps the result, and
 * asks the subclass for a URL through buildUrl. The URL is opened in the form view passed under
 * "view", but only when both the URL and the view are non-null. Any exception is logged and
 * recorded with setErrorMsg. This path takes no lock, and the shared concurrentHashMap is cleared
 * on every exit.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke;
import kd.fi.er.common.utils.ThrowableHelper;

public abstract class LoginInvoke extends AbstractPushInvoke{

    private static Log logger = LogFactory.getLog(LoginInvoke.class);


    public void execute(Map<String, Object> params) {
        setParams(params);
        initSyncLogParamList();
        initSyncLogParam();
        try {
            if (discontinue())
                return;
            Object result=querycriteria();
            Object mresult=fieldmapping(result);
            String url=buildUrl(mresult);
            if(!(null==url)){
                if(!(null==params.get("view"))) {
                    IFormView view = (IFormView) params.get("view");
                    view.openUrl(url);
                }
            }
        } catch (Exception e) {
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            setErrorMsg(e);
            return;
        } finally {
            // The entry is saved only when its status ends as "B", which includes the error
            // recorded by setErrorMsg. A failed save is logged and not rethrown, so the map below
            // is still cleared.
            if( "B".equals(tripSyncLogParam.getStatus())){
                try {
                    tripSyncLogParamList.add(tripSyncLogParam);
                    handleErrorLog();
                }catch(KDBizException e){
                    logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e));
                }
            }
            concurrentHashMap.clear();
        }
    }

    /**
     * 返回需要打开的url
     */
    public abstract String buildUrl(Object objmsg);


    @Override
    protected void setQueryMap(Map query) {

    }

}

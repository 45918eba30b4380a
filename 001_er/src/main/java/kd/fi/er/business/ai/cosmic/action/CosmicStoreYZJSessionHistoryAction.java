/*
 * Stores a YZJ session history and returns an entry URL that lets the mobile assistant page read
 * it back. The history is cached under a key built from the request trace id. That id is also
 * appended to the mobile page URL, which is then placed into the caller's YZJ URL template.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 *注册yzj入口 存储yzj记录
 */
public class CosmicStoreYZJSessionHistoryAction implements IGPTAction {

    /**
     * 300 * 60 = 18000, the lifetime passed to the cache put.
     */
    private static final int TIMEOUT = 300 * 60;
    private final static Log logger = LogFactory.getLog(CosmicStoreYZJSessionHistoryAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String,String> returnParams = new HashMap<>(16);
        String history = params.get("sessionHistory");
        // A non-blank configured history replaces the one from the request parameters.
        String configHistory = ErStdConfig.get("YZJSessionHistory");
        if(StringUtils.isNotBlank(configHistory)){
            history = configHistory;
        }
        if (StringUtils.isBlank(history)){
            returnParams.put("errorMsg", "history is null");
            return returnParams;
        }
        String traceId = RequestContext.get().getTraceId();
        // The cache key "ErAI" plus the trace id matches the YZJCacheKey query value added to the
        // URL below, which lets the page find the history.
        AppCache.get("er").put("ErAI"+traceId, history, TIMEOUT);

        //构造url
        String domainContextUrl = UrlService.getDomainContextUrl();
        // A trailing slash is added if missing, so the page name is not glued onto the context
        // path.
        if(!domainContextUrl.endsWith("/")){
            domainContextUrl = domainContextUrl + "/";
        }
        domainContextUrl = domainContextUrl + "mobile.html?form=er_aiinteract&Source=YZJ&YZJCacheKey="+traceId;
        String yzjUrl = params.get("YZJUrl");
        // The YZJUrl parameter is a format template; both of its placeholders receive the same
        // page URL.
        String url = String.format(yzjUrl,domainContextUrl,domainContextUrl);
        returnParams.put("url", url);
        logger.info("returnParams :{}", returnParams);
        return returnParams;
    }
}

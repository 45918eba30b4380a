package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * @Description AI返回事件处理接口
 * @Package kd.fi.er.business.ai.callback
 */
public interface AICallbackMsgHandler {

    /**
     * 处理消息
     */
    String handleMsg(Map<String, Object> data);
}

/*
 * Maps an AI event type to a new callback handler, which turns the event's data map into the
 * string meant for the front end.
 */
package kd.fi.er.business.ai.callback;

/**
 * @Description AI返回事件分发工厂
 * @Package kd.fi.er.business.ai.callback
 */
public class AICallbackMsgHandlerFactory {

    public static AICallbackMsgHandler getHandler(String eventType) {

        // Switching on a String throws NullPointerException for a null event type, and every call
        // builds a fresh handler instance.
        switch (eventType){
            case "multiMsg":
                return new MultiMsgDataHandler();
            case "chat":
                return new ChatDataHandler();
            case "streamDone":
                return new StreamDoneDataHandler();
            case "waitingDone":
                return new WaitingDoneDataHandler();
            case "waiting":
                return new WaitingDataHandler();
            case "error":
                return new ErrorDataHandler();
            default:
                return new ReturnBlankDataHandler();
        }
    }
}

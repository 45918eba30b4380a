package kd.fi.er.mservice.ai;

/**
 * Its only method returns nothing, so callers get no result back.
 */
public interface ErAIGaiService {

    /**
     * 回调
     * @param changeText 回调内容
     */
    void callBack(String changeText);


}

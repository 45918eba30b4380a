/*
 * Marks detail rows as pending by writing "..." into both standard description fields, and
 * registers a client callback whose key names the changed scope. The level field records whether
 * the walk began at the header (100) or at a trip row (10). Only the outermost call adds a
 * callback, and the nested calls skip theirs. Level is never set back to 0 in this class.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;

/**
 * 功能描述： 增加前端用于触发刷新用户标准的回调事件key。
 */
@SuppressWarnings("unused")
public class FireRefreshTripStandFormPluginContext extends AbstractTripBillStructTemplateContext {

    private int level = 0;

    public FireRefreshTripStandFormPluginContext(IFormView view) {
        super(view);
    }

    @Override
    public void headerFieldChange() {
        level = 100;
        // The header scope uses -1 for both indices, which gives the key "Re:{d:-1,t:-1}".
        addClientCallBack(-1, -1);
        super.headerFieldChange();
    }

    @Override
    public void tripEntryFieldChange(int tripEntryIndex) {
        if (level != 100) {
            level = 10;
            addClientCallBack(-1, tripEntryIndex);
        }
        super.tripEntryFieldChange(tripEntryIndex);
    }

    @Override
    public void detailEntryFieldChange(int detailEntryIndex, int tripEntryIndex) {
        if (level != 10 && level != 100) {
            addClientCallBack(detailEntryIndex, tripEntryIndex);
        }
        super.detailEntryFieldChange(detailEntryIndex, tripEntryIndex);
    }

    @Override
    protected void doExecute(int detailEntryIndex, int tripEntryIndex) {
        // 刷新前的占位显示
        getModel().setValue("tripstanddesc", "...", detailEntryIndex, tripEntryIndex);
        getModel().setValue("tripstanddesc_tag", "...", detailEntryIndex, tripEntryIndex);
    }

    private void addClientCallBack(int detailEntryIndex, int tripEntryIndex) {
        String callBackKey = callBackKey(detailEntryIndex, tripEntryIndex);
        if (!hasFiredRefreshEvent(callBackKey, detailEntryIndex, tripEntryIndex)) {
            getView().addClientCallBack(callBackKey);
        }
    }

    /**
     * @return true - 已经触发单据刷新事件, false - 本次首次触发
     */
    private boolean hasFiredRefreshEvent(String cacheKey, int detailEntryIndex, int tripEntryIndex) {
        // A key already present in ThreadCache means this callback was added earlier, so each key
        // reaches the view at most once while the cache entry lasts.
        if (ThreadCache.exists(cacheKey)){
            return true;
        }
        ThreadCache.put(cacheKey, 1);
        return false;
    }

    private static String callBackKey(int detailEntryIndex, int tripEntryIndex) {
        return String.format("Re:{d:%s,t:%s}", detailEntryIndex, tripEntryIndex);
    }

}

/*
 * Links an expense bill to the electronic bank receipts of its downstream cashier bills. The
 * deprecated viewReceipt traces target bills through the business-flow tracker and keeps those of
 * the three cashier bill types. It collects their non-empty bankcheckflag_tag values and asks the
 * tmc bei viewreceipt service getElec for receipt results. It then acts on each JSON result:
 * opening a URL, passing form parameters, or gathering messages that are shown together at the
 * end. The four-argument viewReceipt only checks that a cashier target bill exists; otherwise it
 * shows a tip and cancels the click event.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
* 联查电子回单
**/
public class ViewReceiptUtils {
    
    private static Log logger = LogFactory.getLog(ViewReceiptUtils.class);

    /**  目标单据 */
    private static String[] billtypes = {"cas_recbill", "cas_paybill", "cas_agentpaybill"};

    /**
     * 联查电子回单
     *
     * @Param:view 界面视图
     * @Param:id 当前单据id
     * @Param:formId 当前单据FormId
     **/
    @Deprecated
    public static void viewReceipt(IFormView view, Long id, String formId) {

        logger.info("进入viewReceipt");
        // 获取展示电子回单需要的参数
        Set<String> casBankCheckFlags = new HashSet<>();

        // 根据提交单据id获取下游单据
        Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(formId, new Long[]{id});
        // A null or empty tracker result means no downstream bills, so the tip is shown and
        // nothing is queried.
        if (null == findTargetBills || findTargetBills.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有对应的电子回单。", "ViewReceiptUtils_1", "fi-er-business"));
            return;
        }
        for (Map.Entry<String, HashSet<Long>> entry : findTargetBills.entrySet()) {
            // Target bills of any other form are ignored.
            if (!Arrays.stream(billtypes).filter(s -> s.equals(entry.getKey())).findAny().isPresent()) {
                continue;
            }
            HashSet<Long> ids = findTargetBills.get(entry.getKey());
            QFilter idFilter = new QFilter("id", "in", ids);

            // Only each target's bank check flag is read. Blank flags are skipped, and the set
            // merges a flag shared by several bills into one.
            DynamicObjectCollection billList = QueryServiceHelper.query(entry.getKey(), "bankcheckflag_tag", new QFilter[]{idFilter});

            if (null != billList && billList.size() > 0) {
                for (DynamicObject dynamicObject : billList) {
                    if (StringUtils.isEmpty(dynamicObject.getString("bankcheckflag_tag"))) {
                        continue;
                    }
                    casBankCheckFlags.add(dynamicObject.getString("bankcheckflag_tag"));
                }
            }
        }
        if (casBankCheckFlags.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("没有对应的电子回单。", "ViewReceiptUtils_1", "fi-er-business"));
            return;
        }
        // The flags are joined with commas and split back into an array for the service call. The
        // check below returns with the same tip if the array ends up empty.
        String bankCheckFlag = StringUtils.join(casBankCheckFlags, ",");
        String[] bankCheckFlagArray = null;
        if (bankCheckFlag != null) {
            bankCheckFlagArray = bankCheckFlag.split(",");
        }
        if (bankCheckFlagArray == null || bankCheckFlagArray.length == 0) {
            view.showTipNotification(ResManager.loadKDString("没有对应的电子回单。", "ViewReceiptUtils_1", "fi-er-business"));
            return;
        }

        logger.info("开始调用getElec微服务接口，传入的对账标识码为：" + Arrays.toString(bankCheckFlagArray));
        // 通过跨界调用对应单据的获取回单信息的微服务接口
        List<String> list = new ArrayList<>();
        // Only KDBizException is caught; it is logged and shown to the user as a tip. The list then
        // stays empty and the method returns below. Other exceptions propagate.
        try {
            // Arguments are the page id and the flag array. The result is cast to a list of
            // strings, each parsed as a JSON object below.
            list = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getElec",
                    new Object[]{view.getPageId(), bankCheckFlagArray});
        } catch (KDBizException e) {
            logger.info(ResManager.loadKDString("出纳服务不可用，获取电子回单失败，请稍后再试。", "ViewReceiptUtils_2",
                    "fi-er-business"));
            view.showTipNotification(ResManager.loadKDString("出纳服务不可用，获取电子回单失败，请稍后再试。", "ViewReceiptUtils_2",
                    "fi-er-business"));
        }

        if (null == list || list.size() == 0) {
            return;
        }

        // Messages from openType 2 results are gathered here and shown once, after all results are
        // handled.
        List<String> errResult = new ArrayList<>(list.size());
        for (String viewreceipt : list) {
            JSONObject resultRpc = JSON.parseObject(viewreceipt);
            dealReceiptResult(resultRpc, errResult, view);
        }

        if (errResult.size() == 0) {
            return;
        }

        //显示结果提示信息代码
        showErrorResult(errResult, view);
    }

    /**
     * 联查电子回单
     *
     * @Param:view 界面视图
     * @Param:id 当前单据id
     * @Param:formId 当前单据FormId
     * @Param:evt BeforeItemClickEvent 事件
     **/
    public static void viewReceipt(IFormView view, Long id, String formId, BeforeItemClickEvent evt) {

        logger.info("进入viewReceipt");
        // 根据提交单据id获取下游单据
        Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(formId, new Long[]{id});
        // Besides the tip, the click event is cancelled so that the item's action does not
        // proceed.
        if (null == findTargetBills || findTargetBills.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有对应的电子回单。", "ViewReceiptUtils_1", "fi-er-business"));
            evt.setCancel(true);
            return;
        }

        // 下游没有出纳目标单据时提示并取消操作
        boolean showFlag = true;
        for (Map.Entry<String, HashSet<Long>> entry : findTargetBills.entrySet()) {
            if (!Arrays.stream(billtypes).filter(s -> s.equals(entry.getKey())).findAny().isPresent()) {
                continue;
            }
            // Any target of a cashier bill type clears the flag. The method then returns without
            // cancelling, so the click goes on.
            showFlag = false;
        }
        if (!showFlag) {
            return;
        }
        // Reached only when every target belongs to another form.
        view.showTipNotification(ResManager.loadKDString("没有对应的电子回单。", "ViewReceiptUtils_1", "fi-er-business"));
        evt.setCancel(true);
    }

    /**
     * 按表单参数打开电子回单（空实现）
     */
    private static void openFormWithFormParam(FormShowParameter param) {
    }

    /**
     * 处理电子回单结果
     */
    private static void dealReceiptResult(JSONObject resultRpc, List<String> result, IFormView view) {

        // A null result is skipped silently.
        if (resultRpc == null) {
            return;
        }

        // openType selects the action. 0 opens the url, 1 passes spStr deserialized as a
        // FormShowParameter, and 2 keeps msg for the summary. Any other value shows the
        // service-unavailable tip at once.
        int openType = resultRpc.getInteger("openType");
        switch (openType) {
            case 0:
                // 根据返回url打开电子回单
                openForm(resultRpc.getString("url"), view);
                break;
            case 1:
                openFormWithFormParam(resultRpc.getObject("spStr", FormShowParameter.class));
                break;
            case 2:
                result.add(resultRpc.getString("msg"));
                break;
            // 未获取到电子回单
            default:
                view.showTipNotification(
                        ResManager.loadKDString("出纳服务不可用，获取电子回单失败，请稍后再试。", "ViewReceiptUtils_3", "fi-er-business"));
                break;
        }
    }

    /**
     * 打开页面
     */
    private static void openForm(String url, IFormView view) {
        // Without a main view the url is opened directly. With one, it is shown in the print
        // preview form on a new main tab.
        IFormView mainview = view.getMainView();
        if (mainview == null) {
            view.openUrl(url);
        } else {
            view.showForm(buildParameter(url));
        }
    }

    /**
     * The receipt address reaches bos_printpreview through its src custom parameter.
     */
    private static FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        para.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptUtils_5", "fi-er-business"));
        return para;
    }

    /**
     * 处理错误结果
     */
    private static void showErrorResult(List<String> result, IFormView view) {
        // A single message is shown as a tip. Several messages give a dialog whose title states
        // their count and whose details list each message on its own line; for example, three
        // messages give the count 3 and three lines. An empty list shows nothing.
        if (result.size() == 1) {
            view.showTipNotification(result.get(0));
        } else if (result.size() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("该凭证的上游单据联查不到的回单数据共有:%s条。",
                    "ViewReceiptUtils_6", "fi-er-business"), result.size()));
            StringBuilder errorSb = new StringBuilder();
            for (String msg : result) {
                errorSb.append(msg);
                errorSb.append('\n');
            }
            view.showMessage(sb.toString(), errorSb.toString(), MessageTypes.Default);
        }
    }
}

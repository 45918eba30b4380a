/*
 * Builds a panel of sync buttons, one for each pairing of a travel supplier code with a push or
 * pull data category, and opens a floating selection form when a button is clicked.
 * registerListener wires every supplier-plus-category button key. afterCreateNewData hides the
 * panels of suppliers that TripCommonUtil reports as not enabled. click splits the clicked key
 * back into supplier and category, turns the supplier code into a supplier number through
 * Supplier.getSupplierKeyMap, and passes both to either the push form or the pull form.
 */
package kd.fi.er.business.trip.iscadmin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 商旅同步工具表单插件
 */
public class TripSyncToolsPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(TripSyncToolsPlugin.class);

    /**
     * 商旅推送数据类别编码
     */
    private static final List<String> PUSH_OP_CODE = Collections.unmodifiableList(
            Lists.newArrayList("user", "org", "req", "dailyvehicle", "mealapply", "dailyapply", "reqinter", "accountentity"));

    /**
     * 商旅拉取数据类别编码
     */
    private static final List<String> PULL_OP_CODE =
            Collections.unmodifiableList(Lists.newArrayList("order", "orderupdate", "checking"));

    /**
     * 商旅同步工具，操作编码
     */
    private static List<String> OP_CODE = new ArrayList<>();

    static {
        // Order matters here: click scans OP_CODE front to back and keeps the last match, so a
        // longer code such as "orderupdate" or "reqinter" must come after the shorter "order" or
        // "req" that it contains.
        OP_CODE.addAll(PUSH_OP_CODE);
        OP_CODE.addAll(PULL_OP_CODE);
    }
    /**
     * 服务商类别编码
     */
    private static List<String> TROP_CODE = Collections.unmodifiableList(Lists
            .newArrayList("bee", "corp", "travelnoone", "didi", "meituan", "gaode", "dtg", "ali", "qicheng", "meiya","mt","qym","fj"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Button keys are the supplier code followed by the category code, e.g. "bee" + "user"
        // gives "beeuser"; 13 supplier codes times 11 categories register 143 keys.
        for (String op_code : OP_CODE) {
            for (String trip_code : TROP_CODE) {
                this.addClickListeners(trip_code + op_code);
            }
        }
    }

    /**
     * 打开表单页面设置展示信息
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // 根据配置信息展示数据
        Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
        // Starts at the number of configured suppliers and drops by one for each disabled
        // supplier, so it reaches zero only when none is enabled.
        int showTip = supplierKeyMap.size();
        for (Map.Entry<String,String> entry:supplierKeyMap.entrySet()){
            String supplierKey = entry.getKey();
            String supplierValue = entry.getValue();
            Boolean isExistsServer = TripCommonUtil.isEnbleServer(supplierValue);
            if (isExistsServer){
                continue;
            }else {
                // The two Meituan entries use the panel keys "mttrip" and "mtnewtrip" instead of
                // the map key plus "trip"; for MEITUAN the else branch below also hides the map
                // key plus "trip".
                if (Supplier.MEITUAN.getValue().equals(supplierValue)){
                    this.getView().setVisible(false,"mttrip");
                }
                if (Supplier.MEITUAN_NEW.getValue().equals(supplierValue)){
                    this.getView().setVisible(false,"mtnewtrip");
                }else {
                    this.getView().setVisible(false,supplierKey+"trip");
                }
                showTip--;
            }
        }
        // 若都不存在，提示客户没没有开通服务商
        if (showTip == 0){
            // Shown only after every configured supplier has been found disabled and its panel
            // hidden.
            this.getView().showTipNotification(ResManager.loadKDString("服务商设置全部为禁用状态，请先启用服务商。","TripSyncToolsPlugin_0", "fi-er-business"));
        }
    }

    /**
     * 监听同步工具点击事件，展示对应同步页面
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 根据类别编码判断点击按钮后各自的动态ID
        final Control control = (Control) evt.getSource();
        String key = control.getKey();
        String tripcode = "";
        String opcode = "";
        // Each category found in the key is stripped out, and the last match wins:
        // "beeorderupdate" first yields "beeupdate" from "order", then "bee" from "orderupdate".
        for (String op_code : OP_CODE) {
            if (key.indexOf(op_code) != -1){
                tripcode = key.replace(op_code, "");
            } else {
                continue;
            }
        }
        // The same scan runs the other way: removing the matching supplier code leaves the
        // category, e.g. "beeorderupdate" minus "bee" gives "orderupdate".
        for (String trop_code : TROP_CODE) {
            if (key.indexOf(trop_code) != -1){
                opcode = key.replace(trop_code, "");
            } else {
                continue;
            }
        }
        // 根据服务商类别编码获取服务商编号
        String number = Supplier.getSupplierKeyMap().get(tripcode);
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("number", number);
        customParams.put("opcode", opcode);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Floating);
        // Push categories open er_tripsync_pushsel. Captions are set only for the six push
        // categories checked below, so no caption is set here for reqinter or accountentity.
        if (PUSH_OP_CODE.contains(opcode)) {
            param.setFormId("er_tripsync_pushsel");
            if (opcode.equals("user")) {
                param.setCaption(ResManager.loadKDString("同步人员","TripSyncToolsPlugin_1", "fi-er-business"));
            }
            if (opcode.equals("org")) {
                param.setCaption(ResManager.loadKDString("同步组织","TripSyncToolsPlugin_2", "fi-er-business"));
            }
            if (opcode.equals("req")) {
                param.setCaption(ResManager.loadKDString("同步出差申请单","TripSyncToolsPlugin_3", "fi-er-business"));
            }
            if (opcode.equals("dailyvehicle")) {
                param.setCaption(ResManager.loadKDString("同步用车申请单","TripSyncToolsPlugin_4", "fi-er-business"));
            }
            if (opcode.equals("mealapply")) {
                param.setCaption(ResManager.loadKDString("同步用餐申请单","TripSyncToolsPlugin_9", "fi-er-business"));
            }
            if (opcode.equals("dailyapply")) {
                param.setCaption(ResManager.loadKDString("同步会议费、招待费申请单","TripSyncToolsPlugin_10", "fi-er-business"));
            }
            logger.info("商旅集成，商旅推送选择，参数customParams为：{}", customParams);
        }

        // Pull categories open er_tripsync_pullsel, with a caption for each of the three pull
        // codes.
        if (PULL_OP_CODE.contains(opcode)) {
            param.setFormId("er_tripsync_pullsel");
            if (opcode.equals("order")) {
                param.setCaption(ResManager.loadKDString("获取订单","TripSyncToolsPlugin_5", "fi-er-business"));
            }
            if (opcode.equals("orderupdate")) {
                param.setCaption(ResManager.loadKDString("获取T+2结算","TripSyncToolsPlugin_8", "fi-er-business"));
            }
            if (opcode.equals("checking")) {
                param.setCaption(ResManager.loadKDString("获取结算单","TripSyncToolsPlugin_7", "fi-er-business"));
            }
            logger.info("商旅集成，商旅拉取选择，参数customParams为：{}", customParams);
        }


        // Opens the chosen selection form as a floating window, carrying number and opcode as its
        // custom parameters.
        this.getView().showForm(param);
    }
}

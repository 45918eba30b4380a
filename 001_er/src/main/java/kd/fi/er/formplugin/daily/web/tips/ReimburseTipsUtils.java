/*
 * Picks one enabled reimbursement-tip record for the current company and bill type, then shows its
 * text on PC or mobile bill forms, inline and as a one-time popup. pageCacheTips builds the lookup
 * key from the form or entity id, adds a "_loan" suffix through checkLoan, and tries a special or
 * reimburse type, then a standard type, then the bill type alone. It stores the record's
 * default-show flag in the page cache, and pageCacheDefaultShow rebuilds the same key to read it
 * back, so pageCacheTips must run first. A per-user, per-page row in bos_devp_firstlogin, read by
 * isFirstLogin and written by updateFirstLoginFlag, makes each popup appear only until the flag is
 * saved.
 */
package kd.fi.er.formplugin.daily.web.tips;

import java.text.SimpleDateFormat;
import java.time.Month;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.enums.BillSettingControlFieldEnum;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description : 报销提醒帮助工具类
 */
public class ReimburseTipsUtils {
    // er_reimbursetips
    public static final String TIPS_ER_REIMBURSETIPS = "er_reimbursetips";
    public static final String TIPS_SHOW_CLOSE_FLEX = "tips_show_close_flex";
    // lbl_showreimburtips : 显示更多
    public static final String TIPS_LBL_SHOW = "lbl_showreimburtips";
    // lbl_closereimburtips : 收缩
    public static final String TIPS_LBL_CLOSE = "lbl_closereimburtips";
    // lbl_reimbursetips_simple : 简单报销提醒
    public static final String TIPS_LBL_REIMBURSETIPS_SIMPLE = "lbl_reimbursetips_simple";
    // lbl_reimbursetips_details : 详细报销提醒
    public static final String TIPS_LBL_REIMBURSETIPS_DETAILS = "lbl_reimbursetips_details";
    // text_tips : 详细报销提醒
    public static final String TIPS_TEXT_TIPS = "text_tips";
    // reimbuesetipsflex : 报销提醒控制条
    public static final String TIPS_REIMBUESETIPSFLEX = "reimbuesetipsflex";
    // er_reimtipsfirstshowpage
    public static final String ER_REIMBURSETIPS = "er_reimtipsfirstshowpage";
    /**
     * Unlike the PC path, the mobile refresh hides this whole container when there is no tip text.
     */
    public static final String TIPS_LBL_TIPS = "lbl_tips";
    public static final String TIPS_ALLTIPSFLEX = "alltipsflex";

    private static final Log log = LogFactory.getLog(ReimburseTipsUtils.class);

    /**
     * Pc端提示
     *
     * @param isSpecialType
     * @param detailTips
     * @param model
     * @param view
     */
    @SdkDeprecated
    public static void refreshPcTips(boolean isSpecialType, String detailTips, IDataModel model, IFormView view) {
        // With blank text the whole PC tips bar is hidden; otherwise the labels are always filled
        // and the popup is added only for bill status A or D.
        if (StringUtils.isNotBlank(detailTips)) {
            String billstatus = (String) model.getValue("billstatus");
            if (StringUtils.equals(billstatus, "A") || StringUtils.equals(billstatus, "D")) {
                showFirstLoginPagePc(view, detailTips);
            }
            setTipsPc(detailTips, view, model);
        } else {
            showTipsAllControl(Boolean.FALSE, view);
        }
    }

    /**
     * Mob端提示
     *
     * @param isSpecialType
     * @param detailTips
     * @param model
     * @param view
     */
    @SdkDeprecated
    public static void refreshMobTips(boolean isSpecialType, String detailTips, IDataModel model, IFormView view) {
        // Same flow as the PC version, but the popup gets a localized header and the full text
        // goes into the single mobile label.
        if (StringUtils.isNotBlank(detailTips)) {
            String billstatus = (String) model.getValue("billstatus");
            if (StringUtils.equals(billstatus, "A") || StringUtils.equals(billstatus, "D")) {
                showFirstLoginPageMob(view, detailTips, ResManager.loadKDString("温馨提示", "ReimburseTipsUtils_0", "fi-er-business", new Object[0]));
            }
            setTipsMob(detailTips, view);
        } else {
            view.setVisible(Boolean.FALSE, TIPS_ALLTIPSFLEX);
        }
    }

    /**
     * 获得开启的报销提示
     *
     * @return
     */
    public static DynamicObject gainReimburseTips(Long companyId, String entityId) {
        // A null company returns before any query, so every lookup in pageCacheTips yields nothing
        // when the form has no company.
        if (companyId == null) {
            return null;
        }
        DynamicObject[] tipsEntry = excute(companyId, entityId);

        if (tipsEntry == null || tipsEntry.length < 1) {
            return null;
        }

        log.info("当前单据可用报销提醒有" + tipsEntry.length + "条");

        // First choice is records created by this very company, and it is kept only when exactly
        // one such record exists.
        List<DynamicObject> tipsEntryList = Arrays.stream(tipsEntry).filter(tips -> {
            return (tips.getDynamicObject("createorg")) != null && Objects.equals(tips.getDynamicObject("createorg").getPkValue(), companyId);
        }).collect(Collectors.toList());

        // Each fallback rescans the full query result, not the own-company subset, trying strategy
        // 7, then 1 or 2, then 6, then 5. Example: two own-company records with strategy 1 and
        // none with 7 both pass the "1 or 2" filter, and the newer one wins below.
        if (tipsEntryList.isEmpty() || tipsEntryList.size() > 1) {
            tipsEntryList = Arrays.stream(tipsEntry).filter(tips -> {
                return StringUtils.equals(tips.getString("ctrlstrategy"), "7");
            }).collect(Collectors.toList());
        }

        if (tipsEntryList.isEmpty()) {
            tipsEntryList = Arrays.stream(tipsEntry).filter(tips -> {
                return StringUtils.equals(tips.getString("ctrlstrategy"), "1") || StringUtils.equals(tips.getString("ctrlstrategy"), "2");
            }).collect(Collectors.toList());
        }

        if (tipsEntryList.isEmpty()) {
            tipsEntryList = Arrays.stream(tipsEntry).filter(tips -> {
                return StringUtils.equals(tips.getString("ctrlstrategy"), "6");
            }).collect(Collectors.toList());
        }

        if (tipsEntryList.isEmpty()) {
            tipsEntryList = Arrays.stream(tipsEntry).filter(tips -> {
                return StringUtils.equals(tips.getString("ctrlstrategy"), "5");
            }).collect(Collectors.toList());
        }

        if (tipsEntryList.isEmpty()) {
            return null;
        }

        // 取最近修改的报销提醒
        Date modifyDate = tipsEntryList.get(0).getDate("modifytime");
        int index = 0;

        // Only a strictly later modifytime replaces the current pick, so on equal times the record
        // earlier in the list is kept.
        for (int i = 1; i < tipsEntryList.size(); i++) {
            DynamicObject tips = tipsEntryList.get(i);
            if (modifyDate.before(tips.getDate("modifytime"))) {
                index = i;
                modifyDate = tips.getDate("modifytime");
            }
        }

        DynamicObjectCollection tipsinfo = tipsEntryList.get(index).getDynamicObjectCollection("tipsinfoentry");

        // A record can carry entries for several bill types, so the entries are narrowed to the
        // requested key; excute selected the record only because one entry has this bill type.
        List<DynamicObject> tipsList = (List) tipsinfo.stream().filter(tips -> {
            return StringUtils.equals(entityId, tips.getString("billtype"));
        }).collect(Collectors.toList());

        DynamicObject tipsNewCache = tipsList.get(0);

        return tipsNewCache;
    }


    /**
     * 获得提醒提示
     *
     * @param detailTips
     * @return
     */
    public static final String gainReimburseSimpleTips(String detailTips) {
        // 10 is the line-feed character, so the short tip is the first line only. Example: "Keep
        // receipts\nSubmit within 30 days" gives "Keep receipts"; text without a line feed is
        // returned whole.
        if (StringUtils.contains(detailTips, 10)) {
            return StringUtils.substring(detailTips, 0, StringUtils.indexOf(detailTips, 10));
        }
        return detailTips;
    }

    /**
     * 不同类型单据标识
     *
     * @param entityId
     * @return
     */
    @Deprecated
    public static final String changeEntity2Enum(String entityId) {
        // Returns an empty string whatever the input.
        return "";
    }

    public static DynamicObject[] excute(Long companyId, String entityId) {
        // Only enabled records are read, and only those with an entry whose bill type equals the
        // given key.
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);
        String selectPropties = "id,createorg,number,name,ctrlstrategy,tipsinfoentry.billtype,tipsinfoentry.tipscontent,"
                + "tipsinfoentry.isdefaultshow,tipsinfoentry.multtipscontent,modifytime";
        queryFilter.and("tipsinfoentry.billtype", "in", entityId);
        Map<Object, DynamicObject> tipsById = BaseDataServiceHelper.queryBaseDataFromCache(TIPS_ER_REIMBURSETIPS, companyId, queryFilter, selectPropties);
        // The cache call returns records keyed by id; only the values go back, in the map's
        // iteration order, which gainReimburseTips then filters.
        return tipsById.values().toArray(new DynamicObject[tipsById.size()]);
    }

    /**
     * 设置label文本
     */
    public static void setTipsPc(String tips, IFormView view, IDataModel model) {
        // The short label gets only the first line, while the full text goes to the text_tips
        // field when the model has one.
        String simpleTips = gainReimburseSimpleTips(tips);
        setLabelText(simpleTips, TIPS_LBL_REIMBURSETIPS_SIMPLE, view);

        if (model.getProperty(TIPS_TEXT_TIPS) != null) {
            // The changed flag is saved and restored so that writing the tip text is not treated
            // as an edit of the bill.
            boolean dataChanged = model.getDataChanged();
            model.setValue(TIPS_TEXT_TIPS, tips);
            model.setDataChanged(dataChanged);
        } else {
            // Forms without a text_tips field cannot expand, so the show-more and collapse links
            // are hidden and only the short label stays.
            view.setVisible(Boolean.FALSE, TIPS_TEXT_TIPS, TIPS_LBL_CLOSE, TIPS_LBL_SHOW);
            view.setVisible(Boolean.TRUE, TIPS_LBL_REIMBURSETIPS_SIMPLE);
        }
    }

    /**
     * 设置label文本
     */
    public static void setTipsMob(String tips, IFormView view) {
        // Mobile puts the whole text, line feeds included, into the short label instead of
        // trimming it to the first line.
        setLabelText(tips, TIPS_LBL_REIMBURSETIPS_SIMPLE, view);

    }

    /**
     * 获取缓存，缓存加载规则和获取提示规则对应
     *
     * @param formPlugin
     * @return
     */
    public static String pageCacheTips(AbstractFormPlugin formPlugin) {
        return pageCacheTips(formPlugin, false);
    }

    public static String pageCacheTips(AbstractFormPlugin formPlugin, boolean isMob) {
        DynamicObject company = (DynamicObject) formPlugin.getView().getModel().getValue("company");
        Long companyId = null;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }

        String normalEntityId = formPlugin.getView().getFormShowParameter().getFormId();
        // Mobile forms use the entity id, except the trip grid mobile form, which maps to the PC
        // trip grid id so both read the same tip configuration.
        if (isMob && !"er_tripreim_grid_mb".equals(normalEntityId)) {
            normalEntityId = formPlugin.getView().getEntityId();
        }

        if ("er_tripreim_grid_mb".equals(normalEntityId)) {
            normalEntityId = "er_tripreimbill_grid";
        }

        String entityId = checkLoan(normalEntityId, formPlugin.getView());

        String tips = null;

        // 专项报销单
        String specialbill = (String) formPlugin.getView().getFormShowParameter().getCustomParam("specialbill");
        // A special bill param wins over a reimbursetype param. When either is present the key is
        // entityId + "_" + value, for example "X_S1", and there is no fallback to the plain bill
        // type.
        if (specialbill == null) {
            String reimbursetype = (String) formPlugin.getView().getFormShowParameter().getCustomParam("reimbursetype");
            specialbill = reimbursetype;
        }

        DynamicObject tipsinfoentry = null;
        if (specialbill != null) {
            tipsinfoentry = gainReimburseTips(companyId, entityId + "_" + specialbill);
        } else {
            IDataModel dataModel = formPlugin.getView().getModel();
            boolean bill = false;
            if (dataModel.getProperty(BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue()) != null) {
                // 标准报销单
                String reimbursetype = (String) dataModel.getValue(BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue());
                // A null reimburse type becomes "", so the key ends in "_" and matches only
                // entries set up with that exact key.
                reimbursetype = reimbursetype == null ? "" : reimbursetype;

                tipsinfoentry = gainReimburseTips(companyId, entityId + "_" + reimbursetype);

                bill = tipsinfoentry == null;
            }
            
            // This block runs only when the reimburse-type lookup found nothing. Otherwise the
            // lookup by bill type alone runs only when no match has been found yet.
            if (tipsinfoentry == null && dataModel.getProperty(BillSettingControlFieldEnum.STANDARD_TYPE.getValue()) != null) {
                // 普通单
                DynamicObject bizitem = (DynamicObject) dataModel.getValue(BillSettingControlFieldEnum.STANDARD_TYPE.getValue());
                // A standard type is keyed by the number of the selected base-data item; an empty
                // selection again gives a trailing "_".
                String reimbursetype = bizitem == null ? "" : bizitem.getString("number");

                tipsinfoentry = gainReimburseTips(companyId, entityId + "_" + reimbursetype);

                bill = tipsinfoentry == null;
            } else {
                bill = tipsinfoentry == null;
            }
            // Last resort: the bill type key on its own, with no type suffix.
            if (bill) {
                // 通过单据类型获取
                tipsinfoentry = gainReimburseTips(companyId, entityId);
            }
        }

        if (tipsinfoentry != null) {
            // 提示内容
            tips = tipsinfoentry.getLocaleString("multtipscontent").toString();
            // 是否默认显示
            Boolean isDefaultShow = tipsinfoentry.getBoolean("isdefaultshow");
            log.info("当前单据报销提醒缓存，tips : " + tips + "，isdefaultshow : " + isDefaultShow);

            // The key is the company id joined directly to the entity id, for example company 100
            // and entity "X" give "100Xisdefaultshow". A record is only found with a non-null
            // company, so this key never starts with "null".
            formPlugin.getPageCache().put(companyId + entityId + "isdefaultshow", isDefaultShow.toString());
        }

        return tips;
    }
    
	/**
	 * 获取开启按钮是否为默认开启
	 * 
	 * @param formPlugin
	 * @return
	 */
    public static Boolean pageCacheDefaultShow(AbstractFormPlugin formPlugin) {
        return pageCacheDefaultShow(formPlugin, false);
    }

    /**
     * The key steps here must match pageCacheTips exactly (mobile entity id, trip grid mapping,
     * checkLoan), or the cached flag is never found.
     */
    public static Boolean pageCacheDefaultShow(AbstractFormPlugin formPlugin, boolean isMob) {
        IPageCache pageCache = formPlugin.getPageCache();
        DynamicObject company = (DynamicObject) formPlugin.getView().getModel().getValue("company");
        Long companyId = null;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }

        String normalEntityId = formPlugin.getView().getFormShowParameter().getFormId();
        if (isMob && !"er_tripreim_grid_mb".equals(normalEntityId)) {
            normalEntityId = formPlugin.getView().getEntityId();
        }

        if ("er_tripreim_grid_mb".equals(normalEntityId)) {
            normalEntityId = "er_tripreimbill_grid";
        }

        String entityId = checkLoan(normalEntityId, formPlugin.getView());

        // A missing cache entry parses as false, so tips are hidden by default when pageCacheTips
        // found nothing or has not run.
        return Boolean.parseBoolean(pageCache.get(companyId + entityId + "isdefaultshow"));
    }

    /**
     * 报销提醒控制显示隐藏
     *
     * @param isShow
     * @param view
     */
    @SdkDeprecated
    public static void showTipsAllControl(Boolean isShow, IFormView view) {
        view.setVisible(isShow, TIPS_REIMBUESETIPSFLEX);
    }

    /**
     * 控制显示更多和收缩
     *
     * @param isShow
     * @param view
     */
    public static void showDetailsControl(Boolean isShow, IFormView view) {
        // The expanded and collapsed sets are always opposites: the full text with the collapse
        // link, or the short label with the show-more link.
        view.setVisible(isShow, TIPS_TEXT_TIPS, TIPS_LBL_CLOSE);
        view.setVisible(!isShow, TIPS_LBL_REIMBURSETIPS_SIMPLE, TIPS_LBL_SHOW);
    }

    public static void setLabelText(String controlContent, String controlName, IFormView view) {
        // A form without this label only logs the control name; no exception is raised.
        Label label = view.getControl(controlName);
        if (label != null) {
            label.setText(controlContent);
        } else {
            log.info("报销提醒赋值：----controlName : " + controlName + ", controlName : " + controlName);
        }
    }

    public static void showFirstLoginPagePc(IFormView view, String tips) {
        // The flag read, the popup and the flag write share one transaction; a failure inside
        // marks it for rollback so the flag is not saved, and the error is rethrown wrapped.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 显示首次看到提示弹窗
                String normalEntityId = view.getFormShowParameter().getFormId();
                String formId = checkLoan(normalEntityId, view);

                RequestContext requestContext = RequestContext.get();
                final Long userId = Long.valueOf(requestContext.getUserId());

                if (isFirstLogin(userId, formId)) {
                    FormModel formModel = new FormModel(ER_REIMBURSETIPS,
                            ResManager.loadKDString("温馨提示", "ReimburseTipsUtils_0", "fi-er-business", new Object[0]), "1", true);
                    formModel.setShowType(ShowType.Modal);
                    Map<String, Object> customParam = new HashMap<>();
                    customParam.put("formid", formId);
                    customParam.put("tips", tips);
                    formModel.setCustomParam(customParam);
                    FormShowParameter formShowParameter = formModel.getFormShowParameter();
                    view.showForm(formShowParameter);

                    // The flag is written after the popup is requested, so the next open of this
                    // page by the same user skips the popup.
                    updateFirstLoginFlag(userId, formId);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取当前登录用户的上次登录时间
     *
     * @return
     */
    public static Date getLastTimeLoginDate() {
        // The result is always the current time, because getLasTimeLoginDate ignores the user id
        // and returns a new Date.
        return getLasTimeLoginDate(CommonServiceHelper.getCurrentUserID());
    }

    public static Date getLasTimeLoginDate(final Long userId) {
        return new Date();
    }

    public static void showFirstLoginPageMob(IFormView view, String tips, String headName) {
        // The "_mob" suffix is stripped again by isFirstLogin and updateFirstLoginFlag, so the
        // flag row is keyed by the entity id, or by the trip grid mobile id. Unlike the PC path,
        // this runs without an explicit transaction.
        String formId = checkLoan(view.getEntityId(), view) + "_mob";
        String normalEntityId = view.getFormShowParameter().getFormId();
        if ("er_tripreim_grid_mb".equals(normalEntityId)) {
            formId = "er_tripreim_grid_mb";
        }

        RequestContext requestContext = RequestContext.get();

        final Long userId = Long.valueOf(requestContext.getUserId());

        if (isFirstLogin(userId, formId)) {

            showDetailsMob(view, tips, headName);

            updateFirstLoginFlag(userId, formId);
        }
    }

    private static String checkLoan(String entityId, IFormView view) {
        // Only trip-request bills with isloan set get the "_loan" suffix, for example "X" becomes
        // "X_loan", so loan variants have their own tips and their own first-popup flag.
        if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            boolean isloan = view.getModel().getDataEntity().getBoolean("isloan");
            if (isloan) {
                entityId += "_loan";
            }
        }
        return entityId;
    }

    /**
     * 专项报销单和费用申请单，首次显示，点击显示
     *
     * @param formPlugin
     */
    @SdkDeprecated
    public static void showSpecialOrTips(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();
        isSpecialType(view, model);

        String tips = "";
        String headName = "";

        // The mobile lookup is always used here, and the popup opens with whatever text it
        // returns, including null when nothing matched.
        tips = pageCacheTips(formPlugin, true);
        headName = ResManager.loadKDString("温馨提示", "ReimburseTipsUtils_0", "fi-er-business", new Object[0]);
        showDetailsMob(view, tips, headName);
    }

    /**
     * 显示Mob的提示信息
     *
     * @param view
     * @param tips
     */
    public static void showDetailsMob(IFormView view, String tips, String headName) {
        // The popup receives the same "_mob" form id the first-popup check uses, together with the
        // text and the header.
        String formId = checkLoan(view.getEntityId(), view) + "_mob";

        FormModel formModel = new FormModel("er_reimbursetips_mb", headName, "1", true);
        formModel.setShowType(ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("formid", formId);
        customParam.put("tips", tips);
        customParam.put("headname", headName);
        formModel.setCustomParam(customParam);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        view.showForm(formShowParameter);
    }

    public static Boolean isFirstLogin(Long userId, String formId) {
        QFilter userFilter = new QFilter("userid", "=", userId);
        // The "_mob" suffix is removed so the flag row is keyed by the form id without its mobile
        // marker.
        if (formId.contains("_mob")) {
            formId = formId.replace("_mob", "");
        }
        QFilter formIdFilter = new QFilter("pageid", "=", formId);
        QFilter[] filters = {userFilter, formIdFilter};

        DynamicObject useInfo = QueryServiceHelper.queryOne("bos_devp_firstlogin", "isfirstlogin",
                filters);

        // Returns true, meaning show the popup, when no row exists or its flag is false; after
        // updateFirstLoginFlag stores "1" it returns false.
        return useInfo == null || !useInfo.getBoolean("isfirstlogin");
    }

    public static void updateFirstLoginFlag(final long userId, String formId) {
        QFilter userFilter = new QFilter("userid", "=", userId);
        if (formId.contains("_mob")) {
            formId = formId.replace("_mob", "");
        }
        QFilter formIdFilter = new QFilter("pageid", "=", formId);
        QFilter[] filters = {userFilter, formIdFilter};

        // The row is loaded as an editable object, not through a read-only query, so it can be
        // changed and saved.
        DynamicObject useInfo = BusinessDataServiceHelper.loadSingle("bos_devp_firstlogin", "isfirstlogin",
                filters);
        if (useInfo == null) {
            // A new row gets a short generated id plus the user and page keys that isFirstLogin
            // filters on.
            useInfo = BusinessDataServiceHelper.newDynamicObject("bos_devp_firstlogin");
            String id = Uuid8.generateShortUuid();
            useInfo.set("id", id);
            useInfo.set("userid", userId);
            useInfo.set("pageid", formId);
        }
        useInfo.set("isfirstlogin", "1");
        SaveServiceHelper.save(new DynamicObject[]{useInfo});
    }

    public static boolean isSpecialType(IFormView view, IDataModel model) {
        boolean isSpecialType = false;
        // Without a specialbill property the bill is never special. With one, the show parameter
        // wins over the model value, and any non-blank value counts.
        if (model.getProperty("specialbill") != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            String specialType = (String) parameter.getCustomParams().get("specialbill");
            specialType = specialType == null ? (String) model.getValue("specialbill") : specialType;
            isSpecialType = StringUtils.isNotBlank(specialType) ? true : false;
        }
        return isSpecialType;
    }

    /**
     * 初始化label显示文本
     *
     * @param model
     * @param view
     */
    @Deprecated
    public static String initLableOfUsefulLife(IDataModel model, IFormView view) {
        //日常报销单判断是否按年度控制
        DynamicObject company = (DynamicObject) model.getValue("company");
        // Without a company no limits can be read, so the bar is hidden and null returned.
        if (company == null) {
            showTipsAllControl(Boolean.FALSE, view);
            return null;
        }
        Long companyId = (Long) company.getPkValue();
        boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        /**
         * 上年费用报销特殊处理，提示报销时长
         */
        int usefulLife = ReimburseControlUtils.reimUsefulLife(companyId);
        // yyyy年平闰年判断
        int years = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
        // Gregorian leap-year rule for the current year, used only to pick February's length.
        boolean isMaxLength = (years % 4 == 0 && years % 100 != 0) || (years % 400 == 0);

        // The month number plus its last day, for example a February deadline gives "2.29" in 2024
        // and "2.28" in 2023.
        String monthAndDay = deadlineMonth.getValue() + "." + deadlineMonth.length(isMaxLength);

        // Only the first expense entry's item decides whether the monthly-limit sentence applies.
        DynamicObjectCollection erItemColl = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");

        DynamicObject erExpItemInfo = null;
        if (erItemColl != null && erItemColl.size() > 0) {
            DynamicObject erItem = erItemColl.get(0);
            if (erItem != null) {
                erExpItemInfo = erItem.getDynamicObject("expenseitem");
            }
        }

        String tipA = String.format(ResManager.loadKDString("上年额度需在本年%s前报销完毕。", "ReimburseTipsUtils_1", "fi-er-business", new Object[0]), monthAndDay);
        String tipB = String.format(ResManager.loadKDString("本年每月额度需在%s个月内报销完毕。", "ReimburseTipsUtils_2", "fi-er-business", new Object[0]), usefulLife);

        Boolean showTipA = true;
        Boolean showTipB = true;

        if (!allowOverYear) {
            showTipA = false;
        } else {
            // 截止月份为十二月，或当前月份已超过截止月份时不提示
            Month currentMonth = ReimburseControlUtils.currentLocalDate().getMonth();
            // The prior-year sentence is dropped when the deadline is December or already past.
            // Example: deadline March, now April gives compareTo < 0, so it is dropped; in March
            // it is kept.
            if ((deadlineMonth.compareTo(Month.DECEMBER) == 0) || (deadlineMonth.compareTo(currentMonth) < 0)) {
                showTipA = false;
            }
        }

        if (erExpItemInfo != null) {
            String ctlMethod = erExpItemInfo.getString("reimburseamountctlmethod");
            // Only control methods D and B show the monthly-limit sentence; any other value, or no
            // item, hides it.
            if ("D".equals(ctlMethod) || "B".equals(ctlMethod)) {
                showTipB = true;
            } else {
                showTipB = false;
            }
        } else {
            showTipB = false;
        }

        // A usable life of 11 months or more suppresses the monthly sentence even when the control
        // method would show it.
        if (usefulLife >= 11) {
            showTipB = false;
        }

        String showTip = "";

        if (showTipA) {
            showTip += tipA;
        }
        if (showTipB) {
            showTip += tipB;
        }

        log.info("专项报销单----showTip : " + showTip + ", showA : " + showTipA + ", showB : " + showTipB);

        // Both sentences are joined with no separator; when neither applies the bar is hidden and
        // null is returned.
        if (showTipB || showTipA) {
            return showTip;
        } else {
            showTipsAllControl(Boolean.FALSE, view);
        }

        return null;
    }

}

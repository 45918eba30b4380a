/*
 * Fills and maintains the applier part of a bill form. The default values for a new bill come from
 * one of three sources. The applier, department, phone and position are shown in labels, along
 * with the applier's credit level. beforeShowApplier narrows the applier picker and sends its
 * result back under action "er_changeapplier". chooseApplierCloseCallBack accepts only that action
 * and rewrites the applier, phone, position, company and departments, with extension plugins able
 * to act before and after.
 */
package kd.fi.er.business.bizinterface.common.user;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.UserEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;

public interface IUserInfoService {

    Log log = LogFactory.getLog(IUserInfoService.class);

    /**
     * Defaults are taken in priority order: a non-blank "userInfo" custom parameter first, then
     * the invoice package import parameter, then currentUserID.
     */
    default void setUserInfo(IFormView view, Long currentUserID){
        Map<String,Object> billMap;
        //获取前端自定义参数 ,判断是否发票夹上传跳转过来的
        if(StringUtils.isNotEmpty((String)view.getFormShowParameter().getCustomParam("package_import_pc"))) {
            billMap = InvoicePackageUtil.createNewData(view.getFormShowParameter().getCustomParams());
        } else {
            billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
        }
        // 如果参数中，设定了userinfo，已该userinfo进行创建信息
        Map<String, Object> custom = view.getFormShowParameter().getCustomParams();
        Object parameterStr = custom.get("userInfo");
        // Example: userInfo JSON holding userId 5 and deptId 9 builds the defaults for user 5 in
        // department 9, replacing whatever map was built above.
        if(parameterStr != null && StringUtils.isNotBlank(parameterStr.toString()) ) {
            UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr.toString(), UserCurrentDeptInfo.class);
            log.info("CoreBaseBillEdit>>>获取到的userInfo为：" + parameterStr.toString());
            billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(userInfo.getUserId()), Long.valueOf(userInfo.getDeptId()));
            log.info("CoreBaseBillEdit>>>根据userInfo生成的billmap为：" + billMap.toString());
        }

        //加载 元素控制扩展参数
        CoreBaseBillServiceHelper.extService(view, billMap);
        //将单据默认值，赋值到视图界面元素
        CoreBaseBillServiceHelper.initObjByMap(view.getModel(), billMap);
    }

    default void setUserLabel(IFormView view) {
        IDataModel model = view.getModel();
        String deptStr = null;
        String positionStr = null;
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject dept = (DynamicObject) model.getValue("org");

        // The position text is the stored applierpositionstr, which chooseApplierCloseCallBack
        // writes when the applier changes.
        positionStr = model.getValue("applierpositionstr").toString();
        String telStr = (String) model.getValue("tel");
        // The department label is set to null when the bill has no org.
        if(dept != null) {
            deptStr = dept.getLocaleString("name").getLocaleValue();
        }
        ((Label) view.getControl("orgv")).setText(deptStr);
        ((Label) view.getControl("telv")).setText(telStr);
        ((Label) view.getControl("applierpositionv")).setText(positionStr);

        //设置用户信用等级
        setUserCreditLevel(view);
    }

    /**
     * 设置用户信用等级
     */
    default void setUserCreditLevel(IFormView view) {
        DynamicObject applier = (DynamicObject) view.getModel().getValue("applier");
        // The credit level is looked up by the applier's key for this view; a null or empty result
        // hides the creditlevel control instead of showing an empty label.
        String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(ErCommonUtils.getPk(applier), view);
        if(StringUtils.isEmpty(creditlevelStr)){
            view.setVisible(false,"creditlevel");
        }
        else {
            view.setVisible(true,"creditlevel");
            Label label = (Label) view.getControl("creditlevel");
            Optional.of(label).ifPresent(m->m.setText(creditlevelStr));
        }
    }

    /**
     * Nothing is filtered until the user opens the picker: the listener computes the department
     * and bill type at that moment.
     */
    default void beforeShowApplier(IFormView view, AbstractFormPlugin callBackPlugin) {
        UserEdit applierF7 = view.getControl("applier");
        // Forms without an applier control get no listener.
        if (applierF7 == null) {
            return;
        }
        IDataModel model = view.getModel();
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // deptId stays 0 when no department is found, and it is passed on that way to the
            // filter helper.
            Long deptId = 0L;
            //获得当前部门
            String billtype = "";
            // Apart from these two trip bill types, the form is shown as a child page, so the
            // department is read from the parent page: org first, then applierdept.
            if (!ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())
                    && !ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {
                //除了行程报销单的其他单据，取主单据主表部门值
                DynamicObject dept = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel()
                        .getDataEntity().getDynamicObject("org");
                if (dept != null) {
                    deptId = (Long) dept.getPkValue();
                } else {//当部门控件未录入，取申请人的部门查询出员工列表
                    dept = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel()
                            .getDataEntity().getDynamicObject("applierdept");
                    if (dept != null) {
                        deptId = (Long) dept.getPkValue();
                    } else {//最后选择申请人，无筛选条件
                        deptId = 0L;
                    }
                }

                billtype = (String) model.getValue("formid");

                // The getProperty check lets forms without an isloan field skip this step. A trip
                // request marked as a loan is filtered as "er_loanbill".
                if (model.getProperty("isloan") != null && (boolean) model.getValue("isloan")
                        && ErEntityTypeUtils.isTripReqBill(billtype)) {
                    billtype = "er_loanbill";
                }

            } else {
                //获得当前费用承担部门的值
                deptId = ErCommonUtils.getPk(model.getValue("org"));
                billtype = (String) model.getValue("formid");
            }

            QFilter qFilterApplierF7 = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);
            // A null filter means the picker list gets no extra restriction.
            if (qFilterApplierF7 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qFilterApplierF7);
                // The nested filters are searched for one whose property names contain "id".
                // Because this is a substring match on the joined names, the last matching nest
                // wins.
                List<QFilter.QFilterNest> nests = qFilterApplierF7.getNests(true);
                if(nests.size()!=0){
                    QFilter idFilter = null;
                    for (QFilter.QFilterNest nest : nests) {
                        if(Arrays.toString(nest.getFilter().getProperties()).contains("id")){
                            idFilter = nest.getFilter();
                        }
                    }

                    if (idFilter != null) {
                        // The cast assumes the id filter's value is the set of allowed user ids.
                        Set<Long> applierIds = (Set<Long>) idFilter.getValue();
                        // Example: allowed users 1 and 2 with postings in departments 10 and 11,
                        // and 11, add the condition entryentity.dpt in [10, 11]. distinct removes
                        // the repeated 11.
                        idFilter.and(new QFilter("entryentity.dpt","in", BusinessDataServiceHelper.loadFromCache("bos_user",
                                new QFilter[]{new QFilter("id","in", applierIds)}).values()
                                .stream()
                                .flatMap(e->e.getDynamicObjectCollection("entryentity").stream())
                                .map(r->ErCommonUtils.getPk(r.get("dpt")))
                                .distinct()
                                .toArray()));
                        listShowParameter.getListFilterParameter().setFilter(idFilter);
                    }
                }

            }
            // The action id set here must match the one checked in chooseApplierCloseCallBack, or
            // the selection is dropped.
            listShowParameter.setCloseCallBack(new CloseCallBack(callBackPlugin, "er_changeapplier"));
            listShowParameter.setCustomParam("ismergerows", false);//是否合并单元格
        });
    }

    /**
     * 变更申请人弹出获取返回值后处理逻辑
     */
    default void chooseApplierCloseCallBack(IFormView view, AbstractFormPlugin plugin,ClosedCallBackEvent e) {
        // Only selections made through the picker set up in beforeShowApplier are handled.
        if (!"er_changeapplier".equals(e.getActionId())) {
            return;
        }

        if (e.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if(returnData.size() < 1){
            return;
        }
        // Only the first selected row is used; any others are ignored.
        ListSelectedRow selectedRow = returnData.get(0);
        Long userId = (Long) selectedRow.getPrimaryKeyValue();
        Long entryPkValue = (Long) selectedRow.getEntryPrimaryKeyValue();

        //获取用户的默认任职经历
        DynamicObject user = CommonServiceHelper.getUser(userId);
        String tel = (String) user.get("phone");
        DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
        DynamicObject deptEntry = null;
        //多任职时，entryPkValue有值，此时根据分录id过滤出正确的用户部门
        if(entryPkValue == null) {
            // The posting is chosen as in the multi-reimburser callback: the picked entry when
            // there is one, otherwise any posting that is not part-time.
            deptEntry = deptEntrys.stream().filter(deptE -> !deptE.getBoolean("ispartjob")).findAny().orElse(null);
        } else {
            deptEntry = deptEntrys.stream().filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue())).findAny().orElse(null);
        }
        // When no posting matches, department 0 and an empty position are still written to the
        // model below.
        Long deptId = 0L;
        String position = "";
        if(deptEntry != null) {
            deptId = ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt"));
            position = deptEntry.getString("position");
        }

        IDataModel model = view.getModel();
        //插件用-变更前回调
        PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class,
                "FI_ER_SUPERCLOSEDCALLBACK",
                null);
        // The flag starts true, so without extensions the default handling runs. The lambda can
        // only report its result through a mutable holder.
        AtomicBoolean b = new AtomicBoolean(true);
        pluginProxy.callReplace(superCallBack -> {
            b.set(superCallBack.beforeClosedCallBack(plugin.getClass(), "er_changeapplier", true,
                    new Object[]{view, e.getReturnData()}));
            return null;
        });

        // An extension returning false from beforeClosedCallBack skips this whole block, yet
        // afterClosedCallBack below is still called.
        if (b.get()) {
            DynamicObject applier = (DynamicObject) model.getValue("applier");
            Object applierId = 0L;
            if (applier != null) {
                applierId = applier.getPkValue();
            }

            IPageCache pageCache = view.getService(IPageCache.class);

            // The applier, phone and consignorId cache entry change only for a different user.
            // Position, company and departments are rewritten even when the same user is picked
            // again, for example with another posting.
            if (applier == null || !applierId.equals(userId)) {
                model.setValue("applier", userId);
                model.setValue("tel", tel);
                if (view.getControl("telv") != null) {
                    ((Label) view.getControl("telv")).setText(tel);
                }

                pageCache.put("consignorId", String.valueOf(userId));
            }

            model.setValue("applierpositionstr", position);
            if (view.getControl("applierpositionv") != null) {
                ((Label) view.getControl("applierpositionv")).setText(position);
            }
            //初始化费用承担公司（费用承担部门）
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            model.setValue("company", companyId);
            model.setValue("org", deptId);
            model.setValue("costdept", deptId);
            //当公司中，费用承担显示为“员工任职经历中的核算组织”时，根据费用承担部门赋值
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
            if (showType == 3) {
                Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
                model.setValue("costcompany", costCompany);
            } else if (2 == showType && model.getEntryRowCount("tripentry") > 0) {
                model.setValue("entrycostdept", deptId, 0);
                model.setValue("entrycostcompany", CoreBaseBillServiceHelper.getAccountOrgId(deptId), 0);
            }
        }
        //插件用-变更后回调
        pluginProxy.callReplace(superCallBack -> {
            superCallBack.afterClosedCallBack(plugin.getClass(), "er_changeapplier", true,
                    new Object[]{view, e.getReturnData()});
            return null;
        });
    }
}

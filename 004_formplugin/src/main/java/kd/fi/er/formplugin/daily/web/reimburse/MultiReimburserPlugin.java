/*
 * Controls the multiple-reimburser mode of an expense bill, in which each expense row carries its
 * own reimburser: "reimburser" on most bills and "pubreimburser" on public reimbursement bills.
 * The reimburser picker is filtered by a company scope parameter read through SystemParamterUtil.
 * Edits to the flag, applier, org, company or a row's reimburser reset rows to the applier, clear
 * the "accountentry" rows, or fill the row's cost department from the reimburser's department
 * entries. A toolbar button rebuilds "accountentry" with one row per reimburser, holding the sum
 * of that reimburser's approved amounts. On submit, rows are checked or filled. The handlers share
 * only the data model; an applier change is deferred through the client callback
 * "updataRowReimburserByMulti", and PC or mobile view type gates most behaviour.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bizinterface.common.reimburse.IMultireimburserService;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.CollectorsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 多报销人
 */
public class MultiReimburserPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, IMultireimburserService {

    /**
     * Only written to when an expense row has no reimburser during the applier-driven row update.
     */
    private static Log logger = LogFactory.getLog(MultiReimburserPlugin.class);

    /**
     * On mobile views only the base registration runs, so neither the toolbar listeners nor the F7
     * listeners below are attached there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        if (!isPCView()) {
            return;
        }
        this.addItemClickListeners(new String[]{"receiveentrytoolbar"});
        // The receive button is wired only for bills that are not public reimbursement bills,
        // which matches deleteMoreReimburserData clearing "accountentry" only for those bills.
        if (!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
            this.addItemClickListeners(new String[]{"multireimburserreceivebtn"});
            this.addClickListeners(new String[]{"receiveentrytoolbar", "multireimburserreceivebtn"});
        }

        if (ErEntityTypeUtils.isDailyLoanBill(getView().getEntityId())) {
            addItemClickListeners("advcontoolbarap2", "multireimburserreceivebtn");
        }

        //多收款人报销单
        BasedataEdit control = (BasedataEdit) this.getControl("reimburser");
        // A form has one or both of the two reimburser fields, so each control is looked up
        // separately and skipped when absent; the same beforeF7Select handler serves both.
        if (null != control) {
            control.addBeforeF7SelectListener(this);
        }

        control = (BasedataEdit) this.getControl("pubreimburser");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Builds the person-list filter from the scope value. 0 or any other value keeps people whose
     * department masterid equals the bill department's. 1 keeps all subordinate orgs of the
     * company's master. 2 applies no filter. 3 keeps the company plus its direct children. 4 keeps
     * the department plus its direct children. Scopes 3 and 4 drop the excluded org patterns.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        if (isMobView()) {
            return;
        }
        if ("reimburser".equals(e.getProperty().getName())
                || "pubreimburser".equals(e.getProperty().getName())) {

            // 报销人范围参数
            int multiReimburser = 0;

            // Without a company the scope stays 0 and the cost-department parameter stays "0", so
            // the default department filter is used and no close callback is set.
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            String multireimandcostdept = "0";
            if (company != null) {
                multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
                // 费用承担部门维度参数
                multireimandcostdept = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),
                        "multireimandcostdept");
            }

            QFilter qFilter;
            Long id = 0L;

            // Each branch that returns early leaves the picker opening with its own default filter
            // and no root org, because nothing below is reached.
            switch (multiReimburser) {
                case 1:
                    // 报销组织所属的集团中的职员都可以进行报销
                    company = (DynamicObject) getModel().getValue("company");
                    if (company == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(company);
                    // The company's masterid, not its id, is the root. The filter then matches on
                    // department masterid, so a person qualifies if any one of their department
                    // entries lies in the returned list.
                    List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                            Collections.singletonList(Long.valueOf(company.get("masterid")
                                    .toString())), true);
                    qFilter = new QFilter("entryentity.dpt.masterid", "in",
                            allOrgList);
                    break;
                case 3:
                    // 当前组织、及下级组织的人员
                    company = (DynamicObject) getModel().getValue("company");
                    if (company == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(company);
                    qFilter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
                    break;
                case 2:
                    // With no filter, id stays 0, so the root org parameters below are not set
                    // either.
                    qFilter = null;
                    break;
                case 4:
                    // 所在部门上下所有组织的人员（我的组织架构中的上下级组织）
                    DynamicObject dept = (DynamicObject) getModel().getValue("org");
                    if (dept == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(dept);
                    //我的组织架构仅包含上下级组织
                    qFilter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
                    break;
                default:
                    // 申请人本部门的人员
                    dept = (DynamicObject) getModel().getValue("org");
                    if (dept == null) {
                        return;
                    }
                    id = ErCommonUtils.getPk(dept);
                    // Matching is on masterid, unlike scopes 3 and 4, which compare department ids
                    // directly.
                    qFilter = QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"));
                    break;
            }

            ListShowParameter cardF7Param = (ListShowParameter) e.getFormShowParameter();
            // 设置组织树的根组织及默认组织
            if ((multiReimburser == 0 || multiReimburser == 1 || multiReimburser == 3 || multiReimburser == 4) &&
                    id != null && id != 0L) {
                // Scopes 0, 1, 3 and 4 only reach here with a loaded company or department, so
                // their id becomes both the tree root and the initially selected org.
                e.getFormShowParameter().setCustomParam("initRootOrgId", id);
                e.getFormShowParameter().setCustomParam("initOrgId", id);
            }
            // A null filter, from scope 2 or from getSubOrgWithExcludePatternFilter given a null
            // or zero id, leaves the list unrestricted.
            cardF7Param.getListFilterParameter().setFilter(qFilter);
            cardF7Param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            // 费用承担部门维度参数
            if (multiReimburser != 2 && "1".equals(multireimandcostdept)) {
                // Used only when the cost-department parameter is "1" and the scope is not 2. Rows
                // are not merged, and closing the list returns with the key "multiReimburser" to
                // closedCallBack.
                cardF7Param.setCustomParam("ismergerows", false);
                cardF7Param.setCloseCallBack(new CloseCallBack(this, "multiReimburser"));
            }
        }
    }

    /**
     * 获取当前组织及其限制层级为1的下级组织（排除指定组织形态）的过滤条件
     */
    private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {
        // A null result means no restriction, and callers pass it straight to the list filter.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        // 我的组织架构需要排除的组织形态
        List<String> excludePattren = Arrays.asList("1", "2");
        // 组织架构中仅包括上下级组织
        List<Long> allOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(
                orgId), 1, true);
        // Loads the sub-org records from cache and keeps those whose orgpattern patterntype is not
        // "1" or "2". For example, for org 100 with returned ids [100, 101, 102], where 102 has
        // pattern "1", the set is {100, 101}.
        Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(),
                MetadataServiceHelper.getDataEntityType("bos_org"));
        Set<Long> allOrgNotInexcludePattern = allOrgMap.values().stream().filter(org ->
                        !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype")))
                .map(ErCommonUtils::getPk).collect(Collectors.toSet());
        // The starting org is always put back, even if its own pattern was filtered out or the
        // level query did not return it.
        allOrgNotInexcludePattern.add(orgId);
        return new QFilter("entryentity.dpt", "in", allOrgNotInexcludePattern);
    }

    /**
     * Migrates the old scope setting when the std config value is "1". It writes scope 1 as the
     * root org's parameter, sets the stored config to 2 and evicts its cache entry, so later loads
     * stop taking this branch.
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        // 旧版报销参数为1时，迁移为新参数并更新旧配置
        if ("1".equals(ErStdConfig.get("scope_of_multi_reimburser"))) {
            ErCommonUtils.saveEMParameter(OrgUnitServiceHelper.getRootOrgId(), "scopeofmultireimburser", 1);
            DynamicObject erStdconfig = BusinessDataServiceHelper.loadSingle("er_stdconfig",
                    "key,value", new QFilter[]{new QFilter("key", "=", "scope_of_multi_reimburser")});
            erStdconfig.set("value", 2);
            SaveServiceHelper.update(erStdconfig);
            ErCacheUtils.remove("er_stdconfig", "scope_of_multi_reimburser");
        }

        IDataModel model = getModel();
        // On a new mobile bill the flag comes from the user's personal setting. It is set inside
        // beginInit/endInit so the change does not run the propertyChanged handling that would
        // reset rows.
        if (isMobView() && isAddNewBill()) {
            Boolean ismultireimburser = getIsMultiReimburser();
            model.beginInit();
            model.setValue("ismultireimburser", ismultireimburser);
            model.endInit();
        }

        if (isPCView()) {
            Boolean multiReimburserFlag = (Boolean) model.getValue("ismultireimburser");
            // On PC the reimburser fields become mandatory whenever a loaded or new bill already
            // has the flag on, matching what propertyChanged does when the flag is switched on.
            if (multiReimburserFlag) {
                UserEdit editor = (UserEdit) this.getView().getControl("reimburser");
                if (null != editor) {
                    editor.setMustInput(true);
                }
                editor = (UserEdit) this.getView().getControl("pubreimburser");
                if (editor != null) {
                    editor.setMustInput(true);
                }
            }
        }
    }

    /**
     * Handles the callback queued when the applier changes. Scopes 1 and 3 keep rows whose
     * reimburser belongs to the bill company. Scope 2 changes nothing. Scope 0, 4 and any other
     * value keep rows whose reimburser has the bill department. Every other row gets the new
     * applier.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        if ("updataRowReimburserByMulti".equals(name)) {
            Long applierId = ErCommonUtils.getPk(getModel().getValue("applier"));
            int multiReimburser = 0;
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            if (company != null) {
                multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
            }
            switch (multiReimburser) {
                // Case 1 has no body and falls through to case 3 on purpose, so both scopes are
                // checked by company.
                case 1:
                // 更新费用明细中非申请人的行为申请人
                case 3:
                    Long companyId = 0L;
                    if (company != null) {
                        companyId = ErCommonUtils.getPk(company);
                    }
                    if (companyId != null && companyId != 0L) {
                        updataRowReimburserByCompanyOrDept("company",
                                companyId, applierId, multiReimburser);
                    }
                    break;
                case 2:
                    break;
                default:
                    // 更新费用明细中非申请人的行为申请人
                    Long deptId = ErCommonUtils.getPk(getModel().getValue("org"));
                    if (deptId != null && deptId != 0L) {
                        // The actual scope is passed along, so for scope 4 the department check
                        // also drops the excluded org patterns.
                        updataRowReimburserByCompanyOrDept("org", deptId, applierId, multiReimburser);
                    }
                    break;
            }
        }
    }

    /**
     * Only the first change entry is read. Its row index is used when a row's cost department is
     * written.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            case "ismultireimburser":
                // Switching the flag on makes the reimburser fields mandatory and resets every
                // expense row to the applier. Switching it off resets the rows and, on non-public
                // bills, also clears the receive account rows.
                if (((Boolean) propValue).booleanValue()) {
                    // 控制多报销人时，报销人为必录
                    UserEdit editor = (UserEdit) this.getView().getControl("reimburser");
                    if (editor != null) {
                        editor.setMustInput(true);
                    }
                    editor = (UserEdit) this.getView().getControl("pubreimburser");
                    if (editor != null) {
                        editor.setMustInput(true);
                    }
                    initMultiReimburseData();
                }
                if (!((Boolean) propValue).booleanValue()) {
                    deleteMoreReimburserData();
                }
                break;
            case "applier": {
                Boolean ismultireimburser = (Boolean) getModel().getValue("ismultireimburser");
                // With the flag on, rows are not reset here. The work is queued and finished in
                // clientCallBack, which keeps the rows that still fit the scope.
                if (ismultireimburser) {
                    getView().addClientCallBack("updataRowReimburserByMulti");
                } else {
                    deleteMoreReimburserData();
                }
                break;
            }
            case "org": {
                Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
                // Scopes 1, 2 and 3 do not depend on the department, so a department change keeps
                // the rows. Scope 0, scope 4 and other values reset them only when the flag is on.
                if (null == propValue ||
                        multiReimburser == 1 || multiReimburser == 3 || multiReimburser == 2) { // 该范围下不清空
                    break;
                }
                Boolean flag = (Boolean) getModel().getValue("ismultireimburser");
                if (flag) {
                    deleteMoreReimburserData();
                }
                break;
            }
            case "company": {
                Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
                // The mirror of the org case. Scopes 0, 2 and 4 ignore the company, while 1, 3 and
                // other values reset the rows on a company change.
                if (null == propValue ||
                        multiReimburser == 0 || multiReimburser == 4 || multiReimburser == 2) { // 该范围下不清空
                    break;
                }
                if ((Boolean) getModel().getValue("ismultireimburser")) {
                    deleteMoreReimburserData();
                }
                break;
            }
            // Sets the changed row's "entrycostdept" from the chosen reimburser. It is skipped
            // when the cost-org head show type is "1", when the value was cleared or when there is
            // no company. It only acts in multiple-reimburser mode.
            case "reimburser":
            case "pubreimburser": {
                String costOrgHeadShow = CommonServiceHelper.getBillCostOrgShowType(getView());
                Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                if (StringUtils.equals("1", costOrgHeadShow) ||
                        null == propValue || companyId == null) {
                    break;
                }

                if ((Boolean) getModel().getValue("ismultireimburser")) {
                    int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(companyId);
                    switch (multiReimburser) {
                        case 0:
                            // Scope 0 ends the whole handler here without touching the cost
                            // department.
                            return;
                        case 2: {
                            DynamicObjectCollection reimburserEntry = ((DynamicObject) propValue).getDynamicObjectCollection("entryentity");
                            // Scope 2 takes the first department entry that is not a part-time
                            // job, in entry order, with no org check. If every entry is part-time,
                            // the cost department is left as it was.
                            Optional<DynamicObject> item = reimburserEntry.stream()
                                    .filter(row -> !row.getBoolean("ispartjob"))
                                    .findFirst();
                            item.ifPresent(dyn -> getModel().setValue("entrycostdept", dyn.getDynamicObject("dpt"),
                                    valueSet[0].getRowIndex()));
                            break;
                        }
                        default: {
                            // 收款人与费用承担部门间的联动逻辑
                            if ("1".equals(ErCommonUtils.getEMParameter(companyId, "multireimandcostdept"))) {
                                // When the cost-department parameter is "1", this linkage is
                                // skipped; in that case beforeF7Select routes the picker's result
                                // through closedCallBack instead.
                                break;
                            }
                            // 按报销范围筛选报销人的有效部门
                            DynamicObjectCollection reimburserEntry = ((DynamicObject) propValue).getDynamicObjectCollection("entryentity");
                            // Keeps the department entries that fall under the company. Scope 3
                            // uses the company's direct children and scope 4 uses the department's
                            // direct children. Other scopes get no list and use the superior-org
                            // check, so a department 205 whose superiors in view "01" include
                            // company 100 is valid for company 100.
                            List<DynamicObject> validDpts = reimburserEntry.stream().filter(row -> {
                                long dptId = row.getDynamicObject("dpt").getLong("id");
                                List<Long> allSubordinateOrgs = null;

                                if (multiReimburser == 3) {
                                    // 当前组织、及下级组织，组织架构中仅包括上下级组织
                                    allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(companyId), 1, true);
                                }

                                if (multiReimburser == 4) {
                                    //所在部门上下所有组织的人员（我的组织架构中的上下级组织）
                                    allSubordinateOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(dptId), 1, true);
                                }

                                // 有下级组织时按下级组织判断，否则按上级组织判断
                                if ((allSubordinateOrgs != null) && (!allSubordinateOrgs.isEmpty())) {
                                    // The excluded patterns "1" and "2" are applied the same way
                                    // as in getSubOrgWithExcludePatternFilter before looking for
                                    // the company id.
                                    Map<Object, DynamicObject> allSubordinateOrgsMap = BusinessDataServiceHelper.loadFromCache(allSubordinateOrgs.toArray(),
                                            MetadataServiceHelper.getDataEntityType("bos_org"));
                                    // 我的组织架构需要排除
                                    List<String> excludePattren = Arrays.asList("1", "2");
                                    return dptId == companyId || allSubordinateOrgsMap.values().stream().filter(org ->
                                                    !excludePattren.contains(org.getDynamicObject("orgpattern")
                                                            .getString("patterntype"))).map(ErCommonUtils::getPk)
                                            .collect(Collectors.toSet()).contains(companyId);
                                } else {
                                    Set<Long> allSupperiorDepts = OrgUnitServiceHelper.getAllSuperiorOrgs("01", dptId).stream().collect(Collectors.toSet());
                                    return dptId == companyId || allSupperiorDepts.contains(companyId);
                                }
                            }).collect(Collectors.toList());
                            // partitioningBy always creates both the true and the false key, so
                            // the get calls below never return null.
                            Map<Boolean, List<DynamicObject>> groupByIspartDeptMap = validDpts.stream().collect(Collectors.partitioningBy(row -> row.getBoolean("ispartjob")));
                            // 主部门不为空则取主部门，否则按部门id的升序取兼部门
                            if (!groupByIspartDeptMap.get(false).isEmpty()) {
                                // A main-job department wins, taking the first valid one in entry
                                // order.
                                getModel().setValue("entrycostdept", groupByIspartDeptMap.get(false).get(0).getDynamicObject("dpt"),
                                        valueSet[0].getRowIndex());
                                return;
                            }
                            if (!groupByIspartDeptMap.get(true).isEmpty()) {
                                // With only part-time departments valid, the one with the smallest
                                // dpt id is chosen; for ids 310 and 305 that is 305. The list was
                                // checked as non-empty, so get() cannot fail.
                                Optional<DynamicObject> dptOp = groupByIspartDeptMap.get(true).stream().sorted(Comparator.comparing(row -> row.getDynamicObject("dpt").getLong("id")))
                                        .findFirst();
                                getModel().setValue("entrycostdept", dptOp.get().getDynamicObject("dpt"),
                                        valueSet[0].getRowIndex());
                                return;
                            }
                            // When no department entry passes the scope check, the row keeps its
                            // existing cost department.
                            break;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only the receive button acts here. Clearing "accountentry" before rebuilding means repeated
     * clicks replace the rows instead of adding copies.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if (!isPCView()) {
            return;
        }

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "multireimburserreceivebtn":
                deleteAccountEntry();
                groupBySumAmount();
                break;
            default:
                break;
        }
    }

    /***
     * 删除多收款人数据
     */
    private void deleteMoreReimburserData() {
        // 1、清空费用明细的报销人，且默认为申请人
        initMultiReimburseData();
        // 2、 清空收款信息数据
        if (!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
            // Rows are reset to the applier first and receive accounts are cleared after. Public
            // bills keep their "accountentry" rows.
            deleteAccountEntry();
        }
    }

    /**
     * Writes the applier into every expense row, from the last row to the first. Each setValue
     * fires propertyChanged for the reimburser field, so the row's cost department may be set
     * again from the applier.
     */
    private void initMultiReimburseData() {
        IDataModel model = getModel();
        int expEntryCount = model.getEntryRowCount("expenseentryentity");
        Long applier = ErCommonUtils.getPk(model.getValue("applier"));
        for (int i = expEntryCount - 1; i >= 0; i--) {
            if (!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                model.setValue("reimburser", applier, i);
            } else {
                model.setValue("pubreimburser", applier, i);
            }
        }
    }

    private void deleteAccountEntry() {
        // A no-op on mobile views, so both the flag-off reset and the receive button leave account
        // rows in place there.
        if (isMobView()) {
            return;
        }
        IDataModel model = getModel();
        model.deleteEntryData("accountentry");
    }

    /***
     * 根据收款人汇总收款信息
     */
    private void groupBySumAmount() {
        // Sums each reimburser's rows and builds one receive row per reimburser. Rows without a
        // reimburser are ignored. With proxytax on and "curproxyamt" on the form, each row's proxy
        // tax is subtracted. For example, A: 100 with proxy 5, A: 50, B: 30 gives A 145 and B 30.
        IDataModel model = getModel();
        Set<Long> buildFailedSet = new HashSet<>();
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        Map<Long, BigDecimal> groupData = expenseEntryDOs.stream()
                .filter(expenseEntryDO -> (expenseEntryDO.getDynamicObject("reimburser")) != null)
                .collect(Collectors.groupingBy(expenseEntryDO -> (Long) expenseEntryDO
                                .getDynamicObject("reimburser").getPkValue(),
                        CollectorsUtil.summingBigDecimal(expenseEntryDO -> {
                            BigDecimal eapprovecurramount = expenseEntryDO.getBigDecimal("expeapprovecurramount"); // 费用明细本位币金额
                            // The property check keeps forms that lack the "curproxyamt" field on
                            // the plain amount.
                            if (model.getProperty("curproxyamt") != null && (Boolean) model.getValue("proxytax")) {
                                return eapprovecurramount.subtract(expenseEntryDO.getBigDecimal("curproxyamt")); // 总金额减代垫税额
                            }
                            return eapprovecurramount;
                        })));
        // 按照收款人的汇总金额生成对应的收款信息（本位币）
        groupData.forEach((reimburserId, approveCurrAmount) -> {
            // groupingBy builds a HashMap, so receive rows follow map order, not expense row
            // order.
            if (!buildMultiAccountEntry(reimburserId, approveCurrAmount)) {
                buildFailedSet.add(reimburserId);
            }
        });
        // 未查询到当前收款人的收款信息，提示需要用户手工添加
        if (buildFailedSet.size() > 0) {
            // Reimbursers with no default account are named together in one confirm. Ids that load
            // no user are left out, and no message is shown if none load.
            Map<Object, DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache(
                    "bos_user", "id,name",
                    new QFilter[]{new QFilter("id", "in", buildFailedSet)});
            List<String> userNameList = new ArrayList<>(userArray.size());
            for (DynamicObject user : userArray.values()) {
                userNameList.add(user.getLocaleString("name").getLocaleValue());
            }
            if (userNameList.size() > 0) {
                getView().showConfirm(String.format(ResManager.loadKDString("%s没有自动产生收款信息，请手工添加。",
                                "MultiReimburserPlugin_0", "fi-er-formplugin", new Object[0]), userNameList),
                        MessageBoxOptions.OK);
            }
        }
    }

    /**
     * 批量生成收款信息
     */
    private boolean buildMultiAccountEntry(Long reimburserId, BigDecimal approveCurrAmount) {
        // Returns false and adds no row when the payee has no default account; otherwise the first
        // account returned is used.
        IDataModel model = getModel();
        List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId, null, false);
        if (null == defaultAccounts || defaultAccounts.size() < 1) {
            return false;
        }
        DynamicObjectCollection expenseEntry = getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // Looks for the cost company on this reimburser's rows. The stream is lazy, so only the
        // first matching row is mapped. If that row has no cost company, KDBizException stops the
        // build before any receive row is created.
        Optional<DynamicObject> costCompanyOp = expenseEntry.stream()
                .filter(row -> {
                    DynamicObject rowReimburse = row.getDynamicObject("reimburser");
                    return rowReimburse != null && rowReimburse.getLong("id") == reimburserId;
                })
                .map(row -> {
                    DynamicObject entryCostCompany = row.getDynamicObject("entrycostcompany");
                    if (entryCostCompany == null) {
                        int seq = row.getInt("seq");
                        LocaleString displayName = expenseEntry.getDynamicObjectType().getDisplayName();
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s第%2$s行“费用承担公司”为空。",
                                "MultiReimburserPlugin_5", "fi-er-formplugin", new Object[0]), displayName, seq));
                    }
                    return entryCostCompany;
                })
                .findFirst();
        // The new row is filled from the account first, because the currency lookup and the quote
        // type read below come from that row.
        int rowIndex = model.createNewEntryRow("accountentry");
        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccounts.get(0));
        Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
        // Converts the local-currency sum into the account's currency using the row's quote type.
        BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(approveCurrAmount, currencyMap,
                (String) model.getValue("accquotetype", rowIndex));
        // 填充币种相关信息
        model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
        model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
        // Receive and unpaid amounts both start at the full sum, in local and in original
        // currency.
        model.setValue("receiveamount", approveCurrAmount, rowIndex);
        model.setValue("orireceiveamount", approveOriAmount, rowIndex);
        model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
        model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
        // The cost company is written only if one was found and the form defines "acccostcompany".
        if (costCompanyOp.isPresent() && model.getProperty("acccostcompany") != null) {
            model.setValue("acccostcompany", costCompanyOp.get(), rowIndex);
        }
        return true;
    }

    /**
     * On submit with the flag on, the first row without a reimburser cancels the operation and
     * shows its row number counted from 1; index 2 is reported as row 3. With the flag off, every
     * row's reimburser id is set to the applier.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) (args.getSource());
        String operateKey = opt.getOperateKey();
        switch (operateKey) {
            case "submit":
                Boolean flag = (Boolean) getModel().getValue("ismultireimburser");
                DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                if (flag) {
                    //校验费用明细的报销人是否为空
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        DynamicObject reimburser = null;
                        // Both public bills and public share bills use "pubreimburser" here, while
                        // the other handlers check only the public reimbursement type.
                        if (!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())
                                && !ErEntityTypeUtils.isPublicReimburseBillShare(getView().getEntityId())) {
                            reimburser = (DynamicObject) entry.get("reimburser");
                        } else {
                            reimburser = (DynamicObject) entry.get("pubreimburser");
                        }
                        if (reimburser == null) {
                            args.setCancel(true);
                            int index = i + 1;
                            getView().showErrorNotification(String.format(ResManager.loadKDString("请填写“费用明细”第%1$d行“报销人”。", "MultiReimburserPlugin_3", "fi-er-formplugin", new Object[0]),
                                    index));
                            break;
                        }
                    }

                }
                if (!flag) {
                    Long applierId = (Long) this.getModel().getDataEntity(true).getDynamicObject("applier").getPkValue();
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        if (!ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())
                                && !ErEntityTypeUtils.isPublicReimburseBillShare(getView().getEntityId())) {
                            // Setting the id field on the data entity directly skips setValue, so
                            // no property-change handling or cost-department linkage runs at
                            // submit.
                            entry.set("reimburser_id", applierId);
                        } else {
                            entry.set("pubreimburser_id", applierId);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否PC端
     */
    private boolean isPCView() {
        // Any view that is not an IMobileView counts as PC.
        boolean isPCView = false;
        IFormView view = this.getView();
        if (!(view instanceof IMobileView)) {
            isPCView = true;
        }
        return isPCView;
    }

    private boolean isMobView() {
        boolean isMobView = false;
        IFormView view = this.getView();
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }

    private boolean isAddNewBill() {
        boolean isAddNewBill = false;
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // True only when the bill was opened with the ADDNEW status.
        if (BillOperationStatus.ADDNEW.equals(billShowParameter.getBillStatus())) {
            isAddNewBill = true;
        }
        return isAddNewBill;
    }

    private static Boolean getIsMultiReimburser() {
        boolean ismultireimburser = false;
        // Reads the current user's trip personal setting. The first record decides, and the result
        // is false when none exist.
        DynamicObject[] personalSettingInfos = CommonServiceHelper.getTripPersonalSetting(Long.parseLong(RequestContext.get()
                .getUserId()));
        if (personalSettingInfos != null && personalSettingInfos.length > 0) {
            ismultireimburser = personalSettingInfos[0].getBoolean("ismultireimburser");
        }
        return ismultireimburser;
    }

    /**
     * 更新行数据的报销人为申请人
     */
    private void updataRowReimburserByCompanyOrDept(String updataFlag, Long newFlagId, Object applier, int multiReimburser) {
        // Resets a row to the applier unless its reimburser has a department that matches
        // newFlagId. In "company" mode each department is mapped to its company, and for scope 3
        // excluded company patterns are skipped. In "org" mode the department id is compared, and
        // for scope 4 excluded patterns are skipped.
        IDataModel model = getModel();
        DynamicObjectCollection expenses = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // rowIndex goes up exactly once per expense row, either on a match or right after
        // setValue, so it tracks the row being visited.
        int rowIndex = 0;
        // 我的组织架构
        List<String> excludePattren = Arrays.asList("1", "2");
        // 遍历费用明细分录
        for (DynamicObject expense : expenses) {
            boolean flag = true;
            DynamicObject reimburser = null;
            if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                reimburser = expense.getDynamicObject("pubreimburser");

            } else {
                reimburser = expense.getDynamicObject("reimburser");
            }
            // 当费用明细中报销人不为空
            if (reimburser != null) {
                // 遍历报销人的部门分录，根据部门判断是否属于该公司或部门
                DynamicObjectCollection reimburserEntrys = reimburser.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : reimburserEntrys) {
                    Long commonID = null;
                    DynamicObject dept = entry.getDynamicObject("dpt");
                    if (dept != null) {
                        Long deptID = (Long) dept.getPkValue();
                        // 按公司判断
                        if (updataFlag.equals("company")) {
                            commonID = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
                            // 当前组织、及下级组织，组织架构中仅包括上下级组织
                            if (multiReimburser == 3 && commonID != null) {
                                // Only a department whose company has an excluded pattern is
                                // skipped; the reimburser's other department entries are still
                                // checked.
                                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(commonID, MetadataServiceHelper.getDataEntityType("bos_org"));
                                // 排除指定组织形态
                                if (excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))) {
                                    continue;
                                }
                            }
                            if (commonID != null && commonID.equals(newFlagId)) {
                                rowIndex++;
                                flag = false;
                                break;
                            }
                            // 按部门判断
                        } else {
                            if (multiReimburser == 4) {
                                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(deptID, MetadataServiceHelper.getDataEntityType("bos_org"));
                                // 排除指定组织形态
                                if (excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"))) {
                                    continue;
                                }
                            }
                            if (deptID.equals(newFlagId)) {
                                rowIndex++;
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                // 当费用明细中报销人为空
            } else {
                // A row with no reimburser keeps flag true and so gets the applier below.
                logger.info("reimburser is null.");
            }
            // The row is reset when no department matched, including when the reimburser has no
            // department entries.
            if (flag) {
                if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                    model.setValue("pubreimburser", applier, rowIndex++);
                } else {
                    model.setValue("reimburser", applier, rowIndex++);

                }
            }
        }
    }

    /**
     * 多报销人自动分摊回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Passes the view, the event and the key "multiReimburser" set in beforeF7Select to
        // multireimClosedCallBackLogic from IMultireimburserService.
        multireimClosedCallBackLogic(this.getView(), e, "multiReimburser");
    }

}

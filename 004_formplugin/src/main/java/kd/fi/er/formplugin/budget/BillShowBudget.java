/*
 * Shows or hides the available-budget fields on expense reimbursement and request bills, and
 * triggers budget queries when the fields that drive a budget lookup change. When data is bound,
 * the plugin reads the company's show-budget setting and the bill status, and hides header,
 * card-entry and grid budget fields if either rules display out. It then stores an "is query
 * budget" flag in the page cache. propertyChanged only calls the BudgetCommonUtil build methods
 * while that flag is true, and a company change recomputes it. Submit and unsubmit re-apply the
 * visibility rules for the new trip bill types.
 */
package kd.fi.er.formplugin.budget;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单和申请单显示预算
 */
public class BillShowBudget extends AbstractBillPlugIn {

    /**
     * Used only to log the showbudgetposition value just before the budget query in afterBindData.
     */
    private static Log logger = LogFactory.getLog(BillShowBudget.class);

    @Override
    public void afterBindData(EventObject e) {
        // Decides budget visibility from the company setting and bill status, then runs the first
        // budget query if both allow it.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 是否查询预算标记
        Long companyId = null;
        // The company falls back to the current request organisation when the bill has none, so
        // the parameter lookups below always get an id.
        DynamicObject company = (DynamicObject) model
            .getValue("company");
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        if (companyId == null) {
            companyId = RequestContext.get().getOrgId();
        }
        String formId = view.getEntityId();
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, companyId);
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");
        setBudgetMsgControl(budgeMsgValue);
        // The status test is a substring check on this list, so statuses A, B, C and D enable
        // budget display; for example "B" gives true and "E" gives false.
        String showBudgetStatus = "A,B,C,D";
        String billStatus = (String) model.getValue("billstatus");
        boolean isBudgetStatus = Boolean.FALSE;
        if (billStatus != null && showBudgetStatus.contains(billStatus)) {
            isBudgetStatus = Boolean.TRUE;
        }
        // 公司没开启显示，表头字段直接隐藏
        if (!isShowBudget) {
            // Unlike the status branch below, this branch also hides the viewbudget button,
            // because the company has budget display turned off entirely.
            view.setVisible(Boolean.FALSE, new String[]{"viewbudget"});
            // 可用预算余额
            view.setVisible(Boolean.FALSE, new String[]{"budgetamount"});
            // 可用预算余额文本
            view.setVisible(Boolean.FALSE, new String[]{"budgetmsg"});
            // 预算挂载点
            view.setVisible(Boolean.FALSE, new String[]{"flex_budget"});
            // 申请单需求： 如果没开申请单预算模块的参数，那么预算余额的图标，也隐藏起来
            view.setVisible(Boolean.FALSE, new String[]{"lab_budgetbalance"});

            // 消费行核心参数
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetamount"});
            // 消费行文本
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetmsg"});
        }

        // 状态不允许查询预算的单据，直接隐藏
        if (!isBudgetStatus) {
            // 可用预算余额
            view.setVisible(Boolean.FALSE, new String[]{"budgetamount"});
            // 可用预算余额文本
            view.setVisible(Boolean.FALSE, new String[]{"budgetmsg"});
            // 预算挂载点
            view.setVisible(Boolean.FALSE, new String[]{"flex_budget"});
            // 申请单需求： 如果没开申请单预算模块的参数，那么预算余额的图标，也隐藏起来
            view.setVisible(Boolean.FALSE, new String[]{"lab_budgetbalance"});

            // 消费行核心参数
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetamount"});
            // 消费行文本参数
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetmsg"});
        }

        // This runs after both hiding branches, so when the EAS query flag is set the budget
        // amount field reappears even if it was just hidden.
        if (BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())) {
            // 可用预算余额
            view.setVisible(Boolean.TRUE, new String[]{"budgetamount"});
        }
        // Hides the per-row budget fields of the new trip bills, which plain header setVisible
        // calls do not reach.
        newTripBudgetDisplay(view,isShowBudget,isBudgetStatus);
        // 是否查询预算标记
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), false);
        if (ErEntityTypeUtils.isRepaymentBill(formId)) {
            return;
        }
        // Stores "true" or "false" so other code on the same page can read whether the budget
        // query and display were enabled.
        this.getPageCache().put("enable_query_budget_and_show_budget", String.valueOf(isShowBudget && isBudgetStatus));
        if (isShowBudget && isBudgetStatus) {
            // The new trip display parameter is passed on so card and grid rows follow the same
            // amount-or-text choice as the header.
            String displyValue = BudgetCommonUtil.getNewTripBudgetDisply(view);
            // 预算余额动态展示，动态切换文本和金额值
            controlBudgeIsVisible(view, budgeMsgValue, displyValue);
            // 标记已查询预算
            BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), true);

            if (BudgetCommonUtil.isTripReimGrid(view)) {

                // For trip reimbursement grids the position comes from the company parameter. "0"
                // hides the header balance icon, and any other value hides the expense-row budget
                // columns.
                model.setValue("showbudgetposition",
                    SystemParamterUtil.getShowBudgetPosition(companyId));
                if ("0".equals(model.getValue("showbudgetposition"))) {
                    // 表头显示
                    view.setVisible(Boolean.FALSE, new String[]{"lab_budgetbalance"});
                } else {
                    // 行程级别显示
                    view.setVisible(Boolean.FALSE, new String[]{"entrybudgetamount"});
                    view.setVisible(Boolean.FALSE, new String[]{"entrybudgetmsg"});
                }
            }
            // 调用预算之前，把这个参数打印出来
            if (model.getProperty("showbudgetposition") != null) {
                logger.info("调用预算接口前showbudgetposition:" + model.getValue("showbudgetposition"));
            }
            // Position "1" on a trip grid, or the er_tripreim_grid_mb form, queries budget at
            // header level; every other bill builds the standard budget fields.
            if ((BudgetCommonUtil.isTripReimGrid(view)
                    && "1".equals(model.getValue("showbudgetposition")))
                    || StringUtils.equals("er_tripreim_grid_mb", view.getFormShowParameter().getFormId())) {
                BudgetCommonUtil.buildBudgetAmountFieldByHead(view);
            } else {
                BudgetCommonUtil.buildBudgetAmountField(view);
            }
        }

    }

    /**
     * 新差旅单未显示预算时，隐藏行程和费用行的预算字段
     *
     * @param view          view
     * @param isShowBudget  isShowBudget
     * @param isBudgetStatus isBudgetStatus
     */
    protected void newTripBudgetDisplay(IFormView view, boolean isShowBudget, boolean isBudgetStatus) {
        // Acts only on PC views of the card-grid trip reimbursement or internal trip request
        // bills, and only when either flag rules display out.
        String formId = this.getView().getEntityId();
        boolean isPc = !(view instanceof IMobileView);
        if ((ErEntityTypeUtils.isCardGridTripReimburseBill(formId)
                || ErEntityTypeUtils.isTripReqBillInter(formId))
                && isPc && (!isShowBudget || !isBudgetStatus)) {
            Control tripentry = view.getControl("tripentry");
            if (tripentry instanceof CardEntry) {
                CardEntry cardEntry = (CardEntry) tripentry;
                // Child visibility is set row by row, so only trip rows present at call time are
                // hidden; for example, with two trip rows, rows 0 and 1 are hidden.
                for (int i = 0; i < getModel().getEntryRowCount("tripentry"); i++) {
                    cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"budgetamount"});
                    cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"budgetmsg"});
                }
            }
            Control entryentity = view.getControl("entryentity");
            if (entryentity instanceof EmbedSubEntryGrid) {
                EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) entryentity;
                // Setting the "vi" column property to false hides the budget columns of the
                // embedded expense grid for all rows at once.
                cardEntry.setColumnProperty("entrybudgetamount", "vi", Boolean.FALSE);
                cardEntry.setColumnProperty("entrybudgetmsg", "vi", Boolean.FALSE);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row and parent row indexes come
        // from that entry when several rows change together.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        // 公司变化时刷新预算查询标记
        if ("company".equalsIgnoreCase(propName)) {
            refreshIsQueryBudget();
            return;
        }
        // 未标记查询预算时不处理
        if (!BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 如果是差旅申请，并且展示行程预算，则属于独立部分，不走下面的公共参数预算
        if ((BudgetCommonUtil.isTripReimGrid(view)
                || StringUtils.equals("er_tripreim_grid_mb", view.getFormShowParameter().getFormId()))
                && "1".equals((String) model.getValue("showbudgetposition"))) {
            // 预算查询，表头汇总字段预算回显
            buildHeadBgLable(propName, view);
            return;
        }

        // 是否单据PC端
        boolean isPc = !(view instanceof IMobileView);
        boolean isDailyBill = Boolean.FALSE;
        // A bill counts as a daily bill when its expenseitem field belongs to the
        // expenseentryentity entry; that decides per-row or whole-bill queries below.
        if (model.getProperty("expenseitem") != null
                && "expenseentryentity".equalsIgnoreCase(model.getProperty("expenseitem").getParent().getName())) {
            isDailyBill = Boolean.TRUE;
        }

        switch (propName) {
            case "bizdate":
            case "signdate":
            case "fiperiod":
            case "costcompany": {
                // On trip grids, header date, period or cost company changes rebuild the budget
                // for each expense row under the first trip row only, using parent index 0.
                if (BudgetCommonUtil.isTripReimGrid(view)) {
                    DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) model.getDataEntity(true)
                            .get("tripentry");
                    // With no trip rows or no expense rows nothing is built, and the method still
                    // returns without a whole-bill build.
                    if (dynamicObjects.size() > 0) {
                        DynamicObject dynamicObject = dynamicObjects.get(0);
                        DynamicObjectCollection expenseEntryEntity = dynamicObject
                                .getDynamicObjectCollection("entryentity");
                        if (expenseEntryEntity.size() > 0) {
                            for (int i = 0; i < expenseEntryEntity.size(); i++) {
                                BudgetCommonUtil.buildBudgetAmountField(view, i, 0);
                            }
                        }
                    }
                    return;
                }
                BudgetCommonUtil.buildBudgetAmountField(view);
            }
            break;
            case "costdept": {
                // 控制费用承担部门参数
                String costDeptShowType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                String costDeptShowTypeV = "1";
                // A cost department change triggers a query only when the bill's cost org show
                // type is "1"; other show types ignore it.
                if (costDeptShowTypeV.equals(costDeptShowType)) {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }
            }
            break;
            case "entrycostdept":
            case "entrycostcompany": {
                DynamicObject entryCostCompany = (DynamicObject) model.getValue("entrycostcompany", rowIndex);
                if (isDailyBill && model.getValue("expenseitem", rowIndex) == null) {
                    break;
                }

                // Skips rows whose entry cost company is empty or has id 0, since there is nothing
                // to query budget against.
                if (entryCostCompany == null || ((Long) entryCostCompany.getPkValue()).compareTo(0L) == 0) {
                    break;
                }

                // 手机端，报销单费用不在分录编辑
                if (isDailyBill && isPc) {
                    BudgetCommonUtil.buildBudgetAmountField(view, rowIndex, parentIndex);
                } else {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }

            }
            break;
            case "expenseitem":
                // 费用项目
            case "std_project":
                // 项目
            case "happendate":
                // 发生日期
            case "std_entrycostcenter":
                // 成本中心
            case "tripexpenseitem": {

                // Clearing the cost centre does not trigger a query; only setting a new value
                // does.
                if ("std_entrycostcenter".equals(propName) && model.getValue(propName, rowIndex) == null) {
                    break;
                }

                // Entry field changes trigger a query only on daily bills and the trip bill types
                // listed; other bills ignore them.
                if (isDailyBill || BudgetCommonUtil.isTripReimGrid(view)
                        || ErEntityTypeUtils.isCardGridTripReimburseBill(
                        view.getEntityId()) || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {

                    if (isPc) {
                        int rowindex = e.getChangeSet()[0].getRowIndex();
                        BudgetCommonUtil.buildBudgetAmountField(view, rowindex, parentIndex);
                    } else {
                        BudgetCommonUtil.buildBudgetAmountField(view);
                    }
                }

            }
            break;
            case "travelexpenseitem":
            case "travelcostdept":
            case "travelcostcompany": {
                // Travel entry changes apply only to trip reimbursement grids and the card-grid
                // trip reimbursement bill.
                if (!BudgetCommonUtil.isTripReimGrid(view)
                        && !ErEntityTypeUtils.isCardGridTripReimburseBill(
                        view.getEntityId())) {
                    break;
                }

                // Whichever of the three fields changed, a row with no travel expense item is
                // skipped, because the query needs the item.
                if (model.getValue("travelexpenseitem", rowIndex) == null) {
                    break;
                }
                int rowindex = e.getChangeSet()[0].getRowIndex();
                BudgetCommonUtil.buildBudgetAmountField(view, rowindex, parentIndex);

            }
            break;
            case "tripcurrency":
            case "entrycurrency": {
                // Currency changes re-query the changed row only on the two new trip bill types.
                if (!ErEntityTypeUtils.isCardGridTripReimburseBill(
                        view.getEntityId()) && !ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {
                    break;
                }
                int rowindex = e.getChangeSet()[0].getRowIndex();
                BudgetCommonUtil.buildBudgetAmountField(view, rowindex, parentIndex);
            }
            break;
            default:
                break;
        }
    }

    /**
     * build 出差申请单表头字段的预算回显
     */
    private void buildHeadBgLable(String propName, IFormView view) {
        // Builds a comma-joined list of the configured extra property and four header fields.
        // Because the check is on the joined string, any property name that appears in that text
        // triggers a header query; for example "bizdate" does.
        String extBudgetProp = ErStdConfig.getBudgetPropExt();
        String splitStr = ",";
        StringBuilder props = new StringBuilder();
        props.append(extBudgetProp)
                .append(splitStr).append("bizdate")
                .append(splitStr).append("costdept")
                .append(splitStr).append("headexpenseitem")
                .append(splitStr).append("headproject");
        if (props.toString().contains(propName)) {
            BudgetCommonUtil.buildBudgetAmountFieldByHead(view);
        }
    }

    /**
     * 公司变化后刷新预算字段显示和预算查询标记
     */
    protected void refreshIsQueryBudget() {
        // Recomputes budget visibility and the query flag after the company changes, without
        // looking at bill status.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 是否查询预算标记
        Long company = 0L;
        if (model.getValue("company") != null) {
            company = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
        }
        if (company == null || company.compareTo(0L) == 0) {
            company = RequestContext.get().getOrgId();
        }
        String formId = this.getView().getEntityId();
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, company);
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company, "budgeMsgControl");
        view.setVisible(isShowBudget, new String[]{"viewbudget"});
        if (!isShowBudget) {
            // 可用预算余额
            view.setVisible(Boolean.FALSE, new String[]{"viewbudget"});
            view.setVisible(Boolean.FALSE, new String[]{"budgetamount"});
            // 可用预算余额文本
            view.setVisible(Boolean.FALSE, new String[]{"budgetmsg"});
            view.setVisible(Boolean.FALSE, new String[]{"flex_budget"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_budgetbalance"});
            // 出差申请单行程费用预算显示
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetamount"});
            view.setVisible(Boolean.FALSE, new String[]{"entrybudgetmsg"});
            // Passes true as the status flag so that only the company setting decides whether
            // trip-row budget fields are hidden.
            newTripBudgetDisplay(view,isShowBudget,true);
        } else {
            // "0" shows amount fields and hides texts, "1" does the reverse, and any other value
            // leaves these four fields as they were before controlBudgeIsVisible runs.
            if ("0".equals(budgeMsgValue)) {
                // 可用预算余额
                view.setVisible(Boolean.TRUE, new String[]{"budgetamount"});
                // 可用预算余额
                view.setVisible(Boolean.TRUE, new String[]{"entrybudgetamount"});
                // 可用预算余额文本
                view.setVisible(Boolean.FALSE, new String[]{"budgetmsg"});
                // 可用预算余额文本
                view.setVisible(Boolean.FALSE, new String[]{"entrybudgetmsg"});
            } else if ("1".equals(budgeMsgValue)) {
                // 可用预算余额文本
                view.setVisible(Boolean.TRUE, new String[]{"budgetmsg"});
                // 可用预算余额文本
                view.setVisible(Boolean.TRUE, new String[]{"entrybudgetmsg"});
                // 可用预算余额
                view.setVisible(Boolean.FALSE, new String[]{"budgetamount"});
                // 可用预算余额
                view.setVisible(Boolean.FALSE, new String[]{"entrybudgetamount"});
            }

            // 新差旅单预算展示参数
            String displyValue = SystemParamterUtil.getNewTripBudgetDisply(company);
            // Unlike afterBindData, the display parameter here is read directly for the company
            // rather than from the view.
            controlBudgeIsVisible(view, budgeMsgValue, displyValue);
        }
        // 预算挂载点
        view.setVisible(isShowBudget, new String[]{"flex_budget"});
        // 申请单需求： 如果没开申请单预算模块的参数，那么预算余额的图标，也隐藏起来
        view.setVisible(isShowBudget, new String[]{"lab_budgetbalance"});
        // Both the page cache flag and the isquerybudget field follow the company setting, so
        // propertyChanged queries again as soon as budget display is on.
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), isShowBudget);
        // The dirty state is saved and restored around the write so that refreshing the flag alone
        // does not mark the bill as changed.
        boolean dataChange = model.getDataChanged();
        model.setValue("isquerybudget", isShowBudget);
        model.setDataChanged(dataChange);
    }

    /**
     * 按预算消息控制参数切换文本和金额值的显示
     *
     * @param view           view
     * @param budgeMsgValue  预算消息控制
     * @param displyValue 新差旅预算展示
     */
    private void controlBudgeIsVisible(IFormView view, String budgeMsgValue, String displyValue) {
        // 未配置参数时，默认显示可用预算余额金额
        if (StringUtils.isEmpty(budgeMsgValue)) {
            dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg", displyValue, Boolean.TRUE, Boolean.FALSE);
            return;
        }
        // 动态显示
        switch (budgeMsgValue) {
            // Shows budgetamount and hides budgetmsg and entrybudgetmsg, then shows trip-card
            // budget panels (true) and hides their text (false).
            case "0":
                // 显示金额，预算文本隐藏
                dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg", displyValue, Boolean.TRUE, Boolean.FALSE);
                break;
            case "1":
                // 金额隐藏，预算文本显示
                view.setVisible(Boolean.TRUE, new String[]{"budgetmsg"});
                dynamicDisplay(view, "entrybudgetmsg", "budgetamount", "entrybudgetamount", displyValue, Boolean.FALSE, Boolean.TRUE);
                break;
            // Any other parameter value leaves visibility unchanged.
            default:
                // do nothing
        }
    }

    /**
     * 差旅单据记录预算消息控制参数
     *
     * @param budgeMsgValue 0/1
     */
    private void setBudgetMsgControl(String budgeMsgValue) {
        // Copies the budget message parameter into the budgetmsgcontrol field, but only on the
        // three trip bill types; a bill with no entity id is skipped.
        IDataModel model = this.getModel();
        String formId = this.getView().getEntityId();
        if (StringUtils.isEmpty(formId)) {
            return;
        }
        if (ErEntityTypeUtils.isTripReimburseBill(formId)
                || ErEntityTypeUtils.isTripReqBill(formId)
                || ErEntityTypeUtils.isCardGridTripReimburseBill(formId)) {
            model.setValue("budgetmsgcontrol", budgeMsgValue);
        }
    }

    /**
     * The first field is shown and the next two hidden. aTrue and aFalse then set the trip-card
     * panels and the grid columns, on PC views of bills that are not trip reimbursement grids.
     */
    private void dynamicDisplay(IFormView view, String budgetAmount, String budgetMsg, String entryBudgetMsg, String displyValue, Boolean aTrue, Boolean aFalse) {
        view.setVisible(Boolean.TRUE, new String[]{budgetAmount});
        view.setVisible(Boolean.FALSE, new String[]{budgetMsg});
        view.setVisible(Boolean.FALSE, new String[]{entryBudgetMsg});
        String formId = this.getView().getEntityId();
        boolean isTripReimburseBillNew = false;
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(
                formId) || ErEntityTypeUtils.isTripReqBillInter(formId)) {
            isTripReimburseBillNew = true;
        }
        boolean isPc = !(view instanceof IMobileView);
        // 非行程表格的PC端单据处理行程明细
        if (!BudgetCommonUtil.isTripReimGrid(view) && isPc) {
            Control tripentry = view.getControl("tripentry");
            if (tripentry instanceof CardEntry) {
                CardEntry cardEntry = (CardEntry) tripentry;
                for (int i = 0; i < getModel().getEntryRowCount("tripentry"); i++) {
                    // 行次的行程信息-》 预算卡
                    cardEntry.setChildVisible(aTrue, i, new String[]{"cardentryflexpanelap4"});
                    cardEntry.setChildVisible(aFalse, i, new String[]{"budgetmsgcardentry"});
                    // 新差旅单按预算展示参数切换，非0时都隐藏
                    if (isTripReimburseBillNew) {
                        // On new trip bills, display value "0" lets the row budget amount and text
                        // follow the flags; any other value hides both in every row.
                        if ("0".equals(displyValue)) {
                            cardEntry.setChildVisible(aTrue, i, new String[]{"budgetamount"});
                            cardEntry.setChildVisible(aFalse, i, new String[]{"budgetmsg"});
                        } else {
                            cardEntry.setChildVisible(false, i, new String[]{"budgetmsg"});
                            cardEntry.setChildVisible(false, i, new String[]{"budgetamount"});
                        }
                    }
                }
            }
            if (isTripReimburseBillNew) {
                // 费用行预算字段控制
                Control entryentity = view.getControl("entryentity");
                if (entryentity instanceof EmbedSubEntryGrid) {
                    EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) entryentity;
                    // When the display value is not "0", each expense grid column gets the integer
                    // 63 if its flag is true and false otherwise; with "0" both columns are
                    // hidden.
                    if (!"0".equals(displyValue)) {
                        cardEntry.setColumnProperty("entrybudgetamount", "vi", aTrue ? (Object) 63 : aTrue);
                        cardEntry.setColumnProperty("entrybudgetmsg", "vi", aFalse ? (Object) 63 : aFalse);
                    } else {
                        cardEntry.setColumnProperty("entrybudgetamount", "vi", Boolean.FALSE);
                        cardEntry.setColumnProperty("entrybudgetmsg", "vi", Boolean.FALSE);
                    }

                }
            }

        }
    }

    /**
     * 表单操作后事件
     *
     * @param args 表单操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After submit or unsubmit on the new trip bill types, budget visibility is applied again
        // using only the company setting, not bill status.
        super.afterDoOperation(args);
        // The source is cast to FormOperate so its operation key can be compared with "submit" and
        // "unsubmit".
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // 提交和撤销后，重新处理新差旅单的预算显示
        if ("submit".equals(key) || "unsubmit".equals(key)) {
            IFormView view = this.getView();
            boolean isNewTrip = ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())
                    || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId());
            if (isNewTrip){
                IDataModel model = this.getModel();
                // 是否查询预算标记
                Long company = 0L;
                // Same company fallback as refreshIsQueryBudget: an empty company or id 0 uses the
                // request organisation.
                if (model.getValue("company") != null) {
                    company = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
                }
                if (company == null || company.compareTo(0L) == 0) {
                    company = RequestContext.get().getOrgId();
                }
                String formId = this.getView().getEntityId();
                boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, company);
                String budgeMsgValue = (String) ErCommonUtils.getEMParameter(company, "budgeMsgControl");
                view.setVisible(isShowBudget, new String[]{"viewbudget"});
                if (!isShowBudget){
                    // Unlike refreshIsQueryBudget, this path changes neither the query flag nor
                    // the header budget fields; it only adjusts viewbudget and the trip-row
                    // fields.
                    newTripBudgetDisplay(view,isShowBudget,true);
                }else {
                    // 新差旅单预算展示参数
                    String displyValue = SystemParamterUtil.getNewTripBudgetDisply(company);
                    controlBudgeIsVisible(view, budgeMsgValue, displyValue);
                }
            }
        }
    }

}

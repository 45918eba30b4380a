/*
 * Checks at submit that the cost center on the bill header and on each expense row is a leaf cost
 * center and passes an ErCostCenterUtil company check against the matching cost-bearing company.
 * validate runs checkCostCenter on the header pair std_costcenter/costcompany, then on each
 * expenseentryentity row's std_entrycostcenter/entrycostcompany, and prefixes any returned message
 * with the header wording or the 1-based row number. checkCostCenter returns null to mean pass, so
 * at most one message comes from the header and at most one from each row.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCostCenterUtil;

/**
 * 成本中心提交校验：单头及费用明细上填写的成本中心必须是叶子节点，且属于对应的费用承担公司。
 */
public class CostCenterSubmitValidator extends AbstractValidator {

    private static final String HEAD_COSTCENTER = "std_costcenter";
    private static final String ENTRY_COSTCENTER = "std_entrycostcenter";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The header field is optional on the bill type; a bill without it goes straight to
            // the row checks.
            if (bill.getDynamicObjectType().getProperty(HEAD_COSTCENTER) != null) {
                String msg = checkCostCenter(bill.get(HEAD_COSTCENTER), bill.get("costcompany"));
                if (msg != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单头%s", "CostCenterSubmitValidator_0",
                            "fi-er-opplugin"), msg));
                }
            }
            if (bill.getDynamicObjectType().getProperty("expenseentryentity") == null) {
                continue;
            }
            DynamicObjectCollection expenseEntries = bill.getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < expenseEntries.size(); i++) {
                DynamicObject entry = expenseEntries.get(i);
                if (entry.getDynamicObjectType().getProperty(ENTRY_COSTCENTER) == null) {
                    // All rows of one collection share one type, so if the first row lacks the
                    // field none has it and the loop can stop.
                    break;
                }
                String msg = checkCostCenter(entry.get(ENTRY_COSTCENTER), entry.get("entrycostcompany"));
                if (msg != null) {
                    // i + 1 turns the 0-based index into the row number users see, e.g. index 0 is
                    // reported as row 1.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细第%1$s行%2$s",
                            "CostCenterSubmitValidator_1", "fi-er-opplugin"), i + 1, msg));
                }
            }
        }
    }

    /**
     * 未填成本中心时不校验；返回错误信息，通过时返回null
     */
    private String checkCostCenter(Object costCenter, Object costCompany) {
        if (costCenter == null) {
            return null;
        }
        // The leaf check runs first and returns at once, so a non-leaf center yields only that
        // message and the company check is not reached.
        if (!ErCostCenterUtil.isLeafCostCenter(costCenter)) {
            return ResManager.loadKDString("“成本中心”须为末级成本中心。", "CostCenterSubmitValidator_2", "fi-er-opplugin");
        }
        if (ErCostCenterUtil.costCenterHasCostCompany(costCenter, costCompany)) {
            return ResManager.loadKDString("“成本中心”不属于“费用承担公司”。", "CostCenterSubmitValidator_3", "fi-er-opplugin");
        }
        return null;
    }
}

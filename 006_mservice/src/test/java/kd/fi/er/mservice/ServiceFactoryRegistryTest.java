/*
 * Checks that ServiceFactory maps each registered service name to exactly the expected
 * implementation class. unresolved looks up every name in a table and compares the class name of
 * the returned object. It gathers every mismatch or lookup error into a list, so one run reports
 * all bad entries. A second test applies the same check to the bill-info service name, whose class
 * lives in another package tree.
 */
package kd.fi.er.mservice;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.fi.er.servicehelper.ServiceFactory;

/**
 * Every name registered in ServiceFactory whose class is in the parts resolves, through the stand-in's TypesContainer,
 * to an instance of that class. Several names differ from their classes' simple names.
 */
public class ServiceFactoryRegistryTest {

    /**
     * Full class names are built from these prefixes. A table entry can also use a literal name,
     * as the last one does.
     */
    private static final String UPGRADE_PACKAGE = "kd.fi.er.mservice.upgrade.";
    private static final String PERMISSION_PACKAGE = "kd.fi.er.mservice.upgrade.permission.";

    /**
     * Each pair is the registry name, then the fully qualified class expected. Some names drop an
     * Impl suffix that the class has, such as UpgradeTripLog.
     */
    private static final String[][] MSERVICE_NAMES = {
            {"ErPayeeDataUpgradeServiceImpl", UPGRADE_PACKAGE + "ErPayeeDataUpgradeServiceImpl"},
            {"UpgradeInvoiceTypeEKServiceImpl", UPGRADE_PACKAGE + "UpgradeInvoiceTypeEKServiceImpl"},
            {"UpgradeBookeddateImpl", UPGRADE_PACKAGE + "UpgradeBookeddateImpl"},
            {"UpgradeReimburseImpl", UPGRADE_PACKAGE + "UpgradeReimburseImpl"},
            {"UpgradeReimctlEntryHistoryServiceImpl", UPGRADE_PACKAGE + "UpgradeReimctlEntryHistoryServiceImpl"},
            {"UpgradeInvoiceOrderServiceImpl", UPGRADE_PACKAGE + "UpgradeInvoiceOrderServiceImpl"},
            {"UpgradeIsInvoiceModifyHistoryData", UPGRADE_PACKAGE + "UpgradeIsInvoiceModifyHistoryData"},
            {"UpgradeCheckingpaybillAmountImpl", UPGRADE_PACKAGE + "UpgradeCheckingpaybillAmountImpl"},
            {"UpgradeErVehicleData", UPGRADE_PACKAGE + "UpgradeErVehicleData"},
            {"ErEntityOrBasedataOperatePermissionUpgrade", PERMISSION_PACKAGE + "ErEntityOrBasedataOperatePermissionUpgrade"},
            {"UpgradeTripareacitys", UPGRADE_PACKAGE + "UpgradeTripareacitys"},
            {"UpgradeSeatsAndEntry", UPGRADE_PACKAGE + "UpgradeSeatsAndEntry"},
            {"UpgradeTripLog", UPGRADE_PACKAGE + "UpgradeTripLogImpl"},
            {"UpgradeFeeStandardExpenseitems", UPGRADE_PACKAGE + "UpgradeFeeStandardExpenseitems"},
            {"UpgradeInvoiceCurrAmountDaily", UPGRADE_PACKAGE + "UpgradeInvoiceCurrAmountDaily"},
            {"UpgradeInvoiceCurrAmountPay", UPGRADE_PACKAGE + "UpgradeInvoiceCurrAmountPay"},
            {"UpgradeInvoiceCurrAmountPub", UPGRADE_PACKAGE + "UpgradeInvoiceCurrAmountPub"},
            {"UpgradeInvoiceCurrAmountTrip", UPGRADE_PACKAGE + "UpgradeInvoiceCurrAmountTrip"},
            {"ErEntityOperatePermissionUpgrade2", PERMISSION_PACKAGE + "ErEntityOperatePermissionUpgrade2"},
            {"UpgradeInvoiceTypeComboBoxList", UPGRADE_PACKAGE + "UpgradeInvoiceTypeComboBoxList"},
            {"UpgradeTripExpenseItemRemark", UPGRADE_PACKAGE + "UpgradeTripExpenseItemRemarkImpl"},
            {"UpgradeDIDIOrdernumService", UPGRADE_PACKAGE + "UpgradeDIDIOrdernumService"},
            {"ErAIGaiService", "kd.fi.er.mservice.ai.ErAIGaiServiceImpl"},
    };

    private static List<String> unresolved(String[][] names) {
        List<String> failed = new ArrayList<>();
        for (String[] n : names) {
            try {
                // A null service makes getClass throw NullPointerException. That is a
                // RuntimeException, so it is listed like a failed lookup instead of stopping the
                // loop.
                Object service = ServiceFactory.getService(n[0]);
                // The match is on the exact runtime class name, so a subclass or proxy of the
                // expected class is reported as a mismatch.
                if (!n[1].equals(service.getClass().getName())) {
                    failed.add(n[0] + " -> " + service.getClass().getName());
                }
            } catch (RuntimeException e) {
                failed.add(n[0] + ": " + e.getMessage());
            }
        }
        return failed;
    }

    @Test
    public void everyMserviceNameResolvesToItsClass() {
        List<String> failed = unresolved(MSERVICE_NAMES);
        // The failure message is the whole list, so every bad name shows at once.
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void bizBillInfoNameResolvesToTheBusinessClassOf001() {
        // The name starts with a lower-case letter and maps to a class outside the mservice
        // package.
        List<String> failed = unresolved(new String[][]{{"erGetBizBillInfoImpl", "kd.fi.er.business.aef.ErGetBizBillInfoImpl"}});
        assertTrue(failed.toString(), failed.isEmpty());
    }
}

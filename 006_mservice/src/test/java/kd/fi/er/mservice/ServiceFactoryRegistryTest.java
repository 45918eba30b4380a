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

    private static final String U = "kd.fi.er.mservice.upgrade.";
    private static final String P = "kd.fi.er.mservice.upgrade.permission.";

    private static final String[][] MSERVICE_NAMES = {
            {"ErPayeeDataUpgradeServiceImpl", U + "ErPayeeDataUpgradeServiceImpl"},
            {"UpgradeInvoiceTypeEKServiceImpl", U + "UpgradeInvoiceTypeEKServiceImpl"},
            {"UpgradeBookeddateImpl", U + "UpgradeBookeddateImpl"},
            {"UpgradeReimburseImpl", U + "UpgradeReimburseImpl"},
            {"UpgradeReimctlEntryHistoryServiceImpl", U + "UpgradeReimctlEntryHistoryServiceImpl"},
            {"UpgradeInvoiceOrderServiceImpl", U + "UpgradeInvoiceOrderServiceImpl"},
            {"UpgradeIsInvoiceModifyHistoryData", U + "UpgradeIsInvoiceModifyHistoryData"},
            {"UpgradeCheckingpaybillAmountImpl", U + "UpgradeCheckingpaybillAmountImpl"},
            {"UpgradeErVehicleData", U + "UpgradeErVehicleData"},
            {"ErEntityOrBasedataOperatePermissionUpgrade", P + "ErEntityOrBasedataOperatePermissionUpgrade"},
            {"UpgradeTripareacitys", U + "UpgradeTripareacitys"},
            {"UpgradeSeatsAndEntry", U + "UpgradeSeatsAndEntry"},
            {"UpgradeTripLog", U + "UpgradeTripLogImpl"},
            {"UpgradeFeeStandardExpenseitems", U + "UpgradeFeeStandardExpenseitems"},
            {"UpgradeInvoiceCurrAmountDaily", U + "UpgradeInvoiceCurrAmountDaily"},
            {"UpgradeInvoiceCurrAmountPay", U + "UpgradeInvoiceCurrAmountPay"},
            {"UpgradeInvoiceCurrAmountPub", U + "UpgradeInvoiceCurrAmountPub"},
            {"UpgradeInvoiceCurrAmountTrip", U + "UpgradeInvoiceCurrAmountTrip"},
            {"ErEntityOperatePermissionUpgrade2", P + "ErEntityOperatePermissionUpgrade2"},
            {"UpgradeInvoiceTypeComboBoxList", U + "UpgradeInvoiceTypeComboBoxList"},
            {"UpgradeTripExpenseItemRemark", U + "UpgradeTripExpenseItemRemarkImpl"},
            {"UpgradeDIDIOrdernumService", U + "UpgradeDIDIOrdernumService"},
            {"ErAIGaiService", "kd.fi.er.mservice.ai.ErAIGaiServiceImpl"},
    };

    private static List<String> unresolved(String[][] names) {
        List<String> failed = new ArrayList<>();
        for (String[] n : names) {
            try {
                Object service = ServiceFactory.getService(n[0]);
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
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void bizBillInfoNameResolvesToTheBusinessClassOf001() {
        List<String> failed = unresolved(new String[][]{{"erGetBizBillInfoImpl", "kd.fi.er.business.aef.ErGetBizBillInfoImpl"}});
        assertTrue(failed.toString(), failed.isEmpty());
    }
}

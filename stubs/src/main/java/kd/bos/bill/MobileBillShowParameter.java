// Stand-in for the host platform: opens a bill on mobile.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}

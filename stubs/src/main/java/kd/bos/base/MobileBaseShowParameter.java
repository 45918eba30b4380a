// Stand-in for the host platform: opens a base data record on mobile.
package kd.bos.base;

import kd.bos.bill.MobileBillShowParameter;

public class MobileBaseShowParameter extends MobileBillShowParameter {
}
